package dev.calrilia.detect;

import java.util.Map;

/**
 * The precedence tier a verdict's rule belongs to, in chain order: a rule of an earlier tier always
 * runs before the rules of a later one.
 */
public enum Tier {

    /** Refuses what cannot be a Champion at all, before any setting is read. */
    GUARD("guard"),

    /** allMobs, which overrides the mode, the lists and the tags. */
    ESCAPE_HATCH("escape hatch"),

    /** The entity and namespace include and exclude lists. */
    LIST("list"),

    /** The deny and force tags. */
    TAG("tag"),

    /** The class and attribute signals the modes choose from. */
    HEURISTIC("heuristic"),

    /** The observed class hierarchy, PERMISSIVE with deepScan only. */
    DEEP_SCAN("deep scan"),

    /** FOLLOW_RANGE, off unless useFollowRangeSignal is on. */
    OPT_IN_SIGNAL("opt-in signal"),

    /** No rule decided. */
    DEFAULT("default");

    /**
     * Every rule id, plus the ids Detection and HostileDetector make themselves when no rule
     * decided.
     */
    private static final Map<String, Tier> BY_RULE_ID = Map.ofEntries(
            Map.entry("null-entity-type", GUARD),
            Map.entry("unreadable-entity-type", GUARD),
            Map.entry("null-entity", GUARD),
            Map.entry("unreadable-entity", GUARD),
            Map.entry(Rules.NOT_LIVING.id(), GUARD),
            Map.entry(Rules.ALL_MOBS.id(), ESCAPE_HATCH),
            Map.entry(Rules.EXCLUDED_ENTITY.id(), LIST),
            Map.entry(Rules.INCLUDED_ENTITY.id(), LIST),
            Map.entry(Rules.EXCLUDED_NAMESPACE.id(), LIST),
            Map.entry(Rules.INCLUDED_NAMESPACE.id(), LIST),
            Map.entry(Rules.DENY_TAG.id(), TAG),
            Map.entry(Rules.FORCE_TAG.id(), TAG),
            Map.entry(Rules.TAMABLE.id(), HEURISTIC),
            Map.entry(Rules.NOT_A_MOB.id(), HEURISTIC),
            Map.entry(Rules.ENEMY_MARKER.id(), HEURISTIC),
            Map.entry(Rules.MONSTER_CATEGORY.id(), HEURISTIC),
            Map.entry(Rules.NEUTRAL_MOB.id(), HEURISTIC),
            Map.entry(Rules.ATTACK_DAMAGE.id(), HEURISTIC),
            Map.entry(Rules.CLASS_HIERARCHY.id(), DEEP_SCAN),
            Map.entry(Rules.FOLLOW_RANGE_SIGNAL.id(), OPT_IN_SIGNAL),
            Map.entry("fallthrough", DEFAULT));

    private final String label;

    Tier(String label) {
        this.label = label;
    }

    /**
     * Never null. An unknown or null id, such as that of a custom rule list's rule, counts as
     * DEFAULT.
     */
    public static Tier of(String ruleId) {
        return ruleId == null ? DEFAULT : BY_RULE_ID.getOrDefault(ruleId, DEFAULT);
    }

    public String label() {
        return label;
    }
}
