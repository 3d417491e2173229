/*
 * Supplies EntityFacts for an entity type and, optionally, for a live entity.
 */
package dev.calrilia.detect;

@FunctionalInterface
public interface FactSource {

    EntityFacts factsOf(Object entityType);

    /**
     * By default there are no per-entity facts, so HostileDetector.detectEntity returns null.
     */
    default EntityFacts factsOfEntity(Object entity) {
        return null;
    }
}
