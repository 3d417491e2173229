package dev.calrilia.detect;

import dev.calrilia.detect.Detection.Outcome;

import java.util.function.BiFunction;

/**
 * The rules Detection chains together. Each id is what /calrilia rules prints and what a verdict
 * carries. A rule that reads a nullable Boolean signal abstains while that signal is null, since
 * null means unknown rather than false.
 */
public final class Rules {

    private Rules() {
    }

    /** Excludes a type without MAX_HEALTH: paintings, boats, items and other non-living things. */
    public static final Detection.Rule NOT_LIVING = rule("not-living", (facts, settings) ->
            facts.hasMaxHealth() ? Outcome.abstain()
                    : Outcome.exclude("declares no MAX_HEALTH, so it is not a living entity"));

    /**
     * While allMobs is on, includes every living type except the ones known not to be a Mob. Those
     * are excluded here rather than left to later rules, so the lists and tags have no effect. An
     * unobserved type (mob unknown) is included.
     */
    public static final Detection.Rule ALL_MOBS = rule("all-mobs", (facts, settings) -> {
        if (!settings.allMobsAreChampions()) {
            return Outcome.abstain();
        }
        return Boolean.FALSE.equals(facts.mob())
                ? Outcome.exclude("allMobs is on, but this is not a Mob (a player or an armour stand)")
                : Outcome.include("allMobs is on: every living mob is a Champion");
    });

    public static final Detection.Rule EXCLUDED_ENTITY = rule("excluded-entity", (facts, settings) ->
            settings.isEntityExcluded(facts.id())
                    ? Outcome.exclude(facts.id() + " is listed in mobExclude")
                    : Outcome.abstain());

    public static final Detection.Rule INCLUDED_ENTITY = rule("included-entity", (facts, settings) ->
            settings.isEntityIncluded(facts.id())
                    ? Outcome.include(facts.id() + " is listed in mobInclude")
                    : Outcome.abstain());

    public static final Detection.Rule EXCLUDED_NAMESPACE = rule("excluded-namespace", (facts, settings) ->
            settings.isNamespaceExcluded(facts.namespace())
                    ? Outcome.exclude("namespace '" + facts.namespace() + "' is listed in nsExclude")
                    : Outcome.abstain());

    /** A "*" entry in nsInclude matches every namespace. */
    public static final Detection.Rule INCLUDED_NAMESPACE = rule("included-namespace", (facts, settings) ->
            settings.isNamespaceIncluded(facts.namespace())
                    ? Outcome.include("namespace '" + facts.namespace() + "' matches nsInclude")
                    : Outcome.abstain());

    /** The tag flags are only set when useDenyTag is on; the fact source reads the tags. */
    public static final Detection.Rule DENY_TAG = rule("deny-tag", (facts, settings) ->
            facts.denyTagged()
                    ? Outcome.exclude("tagged #calrilia:deny_champions")
                    : Outcome.abstain());

    public static final Detection.Rule FORCE_TAG = rule("force-tag", (facts, settings) ->
            facts.forceTagged()
                    ? Outcome.include("tagged #calrilia:force_champions")
                    : Outcome.abstain());

    public static final Detection.Rule TAMABLE = rule("tamable", (facts, settings) ->
            Boolean.TRUE.equals(facts.tamable())
                    ? Outcome.exclude("tamable (TamableAnimal): a pet is never a Champion")
                    : Outcome.abstain());

    /** Keeps players and armour stands out, which declare MAX_HEALTH but are not a Mob. */
    public static final Detection.Rule NOT_A_MOB = rule("not-a-mob", (facts, settings) ->
            Boolean.FALSE.equals(facts.mob())
                    ? Outcome.exclude("not a Mob (a player or an armour stand)")
                    : Outcome.abstain());

    public static final Detection.Rule MONSTER_CATEGORY = rule("monster-category", (facts, settings) ->
            facts.monsterCategory()
                    ? Outcome.include("spawn category MONSTER")
                    : Outcome.abstain());

    /**
     * Runs after MONSTER_CATEGORY, so neutral monsters (enderman, zombified piglin) are already in
     * and this keeps neutral animals with attack damage (iron golem, bee) out.
     */
    public static final Detection.Rule NEUTRAL_MOB = rule("neutral-mob", (facts, settings) ->
            Boolean.TRUE.equals(facts.neutral())
                    ? Outcome.exclude("NeutralMob outside the MONSTER category")
                    : Outcome.abstain());

    public static final Detection.Rule ENEMY_MARKER = rule("enemy-marker", (facts, settings) ->
            Boolean.TRUE.equals(facts.enemy())
                    ? Outcome.include("implements Enemy")
                    : Outcome.abstain());

    public static final Detection.Rule ATTACK_DAMAGE = rule("attack-damage", (facts, settings) ->
            facts.hasAttackDamage()
                    ? Outcome.include("declares ATTACK_DAMAGE")
                    : Outcome.abstain());

    /**
     * Only with deepScan on, and only once an instance has been observed. Detection puts this rule in
     * the PERMISSIVE chain alone.
     */
    public static final Detection.Rule CLASS_HIERARCHY = rule("class-hierarchy", (facts, settings) ->
            settings.deepScan() && facts.probedClassHierarchy() && facts.classLooksHostile()
                    ? Outcome.include("observed class is an Enemy, a Monster or a Mob (deepScan)")
                    : Outcome.abstain());

    /** Opt-in and last in every chain, so it can only add eligible types. */
    public static final Detection.Rule FOLLOW_RANGE_SIGNAL = rule("follow-range-signal", (facts, settings) ->
            settings.useFollowRangeSignal() && facts.hasFollowRange()
                    ? Outcome.include("declares FOLLOW_RANGE (useFollowRangeSignal)")
                    : Outcome.abstain());

    private static Detection.Rule rule(String id,
                                       BiFunction<EntityFacts, DetectionSettings, Outcome> body) {
        return new Named(id, body);
    }

    private record Named(String id, BiFunction<EntityFacts, DetectionSettings, Outcome> body)
            implements Detection.Rule {

        @Override
        public Outcome evaluate(EntityFacts facts, DetectionSettings settings) {
            return body.apply(facts, settings);
        }
    }
}
