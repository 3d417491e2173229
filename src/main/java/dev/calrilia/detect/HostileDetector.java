/*
 * Turns an entity type or a live entity into a Verdict. Facts come from the given FactSource and
 * are then judged by Detection with the standard rules for the settings' mode. Missing input and
 * failures while reading facts become excluded verdicts with their own rule ids instead of
 * exceptions.
 */
package dev.calrilia.detect;

import java.util.Objects;

public final class HostileDetector {

    private HostileDetector() {
    }

    public static Verdict detect(Object entityType, DetectionSettings settings, FactSource facts) {
        Objects.requireNonNull(settings, "settings");
        Objects.requireNonNull(facts, "facts");

        // A null type is not an error: it yields an excluded verdict under "null-entity-type".
        if (entityType == null) {
            return new Verdict(false, Signal.EXCLUDE, "null-entity-type", "no entity type supplied");
        }

        EntityFacts entityFacts;
        try {
            entityFacts = facts.factsOf(entityType);
        } catch (RuntimeException e) {
            return new Verdict(false, Signal.EXCLUDE, "unreadable-entity-type",
                    "could not read entity facts: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }

        if (entityFacts == null) {
            return new Verdict(false, Signal.EXCLUDE, "unreadable-entity-type",
                    "fact source returned no facts");
        }

        return Detection.detect(entityFacts, settings);
    }

    public static boolean isEligible(Object entityType, DetectionSettings settings, FactSource facts) {
        return detect(entityType, settings, facts).qualified();
    }

    public static Verdict detectEntity(Object entity, DetectionSettings settings, FactSource facts) {
        Objects.requireNonNull(settings, "settings");
        Objects.requireNonNull(facts, "facts");

        if (entity == null) {
            return new Verdict(false, Signal.EXCLUDE, "null-entity", "no entity supplied");
        }

        EntityFacts entityFacts;
        try {
            entityFacts = facts.factsOfEntity(entity);
        } catch (RuntimeException e) {
            return new Verdict(false, Signal.EXCLUDE, "unreadable-entity",
                    "could not read entity facts: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }

        // Unlike detect, a null from the fact source is returned as a null Verdict, so callers
        // must handle null.
        if (entityFacts == null) {
            return null;
        }

        return Detection.detect(entityFacts, settings);
    }
}
