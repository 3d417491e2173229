/*
 * Decides whether an entity qualifies by running an ordered list of rules over its EntityFacts and
 * DetectionSettings. The first rule that includes or excludes settles the verdict, and abstaining
 * rules pass control to the next one. One unmodifiable rule list per Mode is built at class load
 * and returned by standardRules, so every call to the two-argument detect shares it. A rule that
 * throws, or a list where every rule abstains, ends in an excluded verdict rather than an
 * exception.
 */
package dev.calrilia.detect;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public final class Detection {

    private Detection() {
    }

    /**
     * A single check. id() names it in the resulting Verdict, and evaluate may return ABSTAIN to
     * leave the decision to later rules.
     */
    public interface Rule {

        String id();

        Outcome evaluate(EntityFacts facts, DetectionSettings settings);
    }

    public record Outcome(Signal signal, String detail) {
        /**
         * signal is required, while a null detail is stored as "", so outcome details are never
         * null.
         */
        public Outcome {
            Objects.requireNonNull(signal, "signal");
            detail = detail == null ? "" : detail;
        }

        public static Outcome include(String detail) {
            return new Outcome(Signal.INCLUDE, detail);
        }

        public static Outcome exclude(String detail) {
            return new Outcome(Signal.EXCLUDE, detail);
        }

        public static Outcome abstain() {
            return new Outcome(Signal.ABSTAIN, "");
        }
    }

    public static List<Rule> standardRules(Mode mode) {
        Objects.requireNonNull(mode, "mode");
        return STANDARD.get(mode);
    }

    /**
     * Must stay above the static block: static initializers run in textual order, so moving this
     * field below the block would leave the map null when the block fills it.
     */
    private static final Map<Mode, List<Rule>> STANDARD = new ConcurrentHashMap<>();

    static {
        for (Mode mode : Mode.values()) {
            // Each mode gets an unmodifiable copy, so callers of standardRules cannot change the
            // shared lists.
            STANDARD.put(mode, List.copyOf(buildRules(mode)));
        }
    }

    /**
     * Order is priority: the ten shared rules come first, then the mode's extras, then
     * FOLLOW_RANGE_SIGNAL. STRICT yields 13 rules, BALANCED 15 and PERMISSIVE 16.
     */
    private static List<Rule> buildRules(Mode mode) {
        List<Rule> rules = new ArrayList<>(10);

        rules.add(Rules.NOT_LIVING);
        rules.add(Rules.ALL_MOBS);
        rules.add(Rules.EXCLUDED_ENTITY);
        rules.add(Rules.INCLUDED_ENTITY);
        rules.add(Rules.EXCLUDED_NAMESPACE);
        rules.add(Rules.INCLUDED_NAMESPACE);
        rules.add(Rules.DENY_TAG);
        rules.add(Rules.FORCE_TAG);
        rules.add(Rules.TAMABLE);
        rules.add(Rules.NOT_A_MOB);

        switch (mode) {
            case STRICT -> {
                rules.add(Rules.MONSTER_CATEGORY);
                rules.add(Rules.NEUTRAL_MOB);
            }
            case BALANCED -> {
                rules.add(Rules.ENEMY_MARKER);
                rules.add(Rules.MONSTER_CATEGORY);
                rules.add(Rules.NEUTRAL_MOB);
                rules.add(Rules.ATTACK_DAMAGE);
            }
            case PERMISSIVE -> {
                rules.add(Rules.ENEMY_MARKER);
                rules.add(Rules.MONSTER_CATEGORY);
                rules.add(Rules.NEUTRAL_MOB);
                rules.add(Rules.ATTACK_DAMAGE);
                rules.add(Rules.CLASS_HIERARCHY);
            }
        }

        rules.add(Rules.FOLLOW_RANGE_SIGNAL);
        return rules;
    }

    public static Verdict detect(EntityFacts facts, DetectionSettings settings, List<Rule> rules) {
        Objects.requireNonNull(facts, "facts");
        Objects.requireNonNull(settings, "settings");
        Objects.requireNonNull(rules, "rules");
        // Example: if NOT_LIVING abstains and ALL_MOBS returns include("x"), the loop stops there
        // and the verdict is qualified with rule id ALL_MOBS and detail "x"; later rules are never
        // evaluated.
        for (Rule rule : rules) {
            Outcome outcome;
            try {
                outcome = rule.evaluate(facts, settings);
            } catch (RuntimeException e) {
                return new Verdict(false, Signal.EXCLUDE, rule.id(),
                        "rule threw " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
            // A null outcome is treated the same as an abstention.
            if (outcome == null || outcome.signal() == Signal.ABSTAIN) {
                continue;
            }
            return new Verdict(outcome.signal() == Signal.INCLUDE, outcome.signal(),
                    rule.id(), outcome.detail());
        }
        // Reached when the list is empty or every rule abstained.
        return new Verdict(false, Signal.EXCLUDE, "fallthrough",
                "no rule matched (mode " + settings.mode() + "); defaulting to not eligible");
    }

    /**
     * settings must be non-null, because mode() is read here before the three-argument overload
     * checks it.
     */
    public static Verdict detect(EntityFacts facts, DetectionSettings settings) {
        return detect(facts, settings, standardRules(settings.mode()));
    }
}
