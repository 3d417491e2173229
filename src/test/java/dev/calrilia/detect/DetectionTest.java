/*
 * Runs HostileDetector.detect over hand-built EntityFacts and a record implementing
 * DetectionSettings, checking which rule decides each case. type() sets attributes, and observed()
 * or nonMob() add instance signals. SOURCE just casts the "type" back to facts, so detect receives
 * facts as their own types. decide() turns each Verdict into "in id" or "out id" after asserting
 * it carries a detail and that qualified matches an INCLUDE signal. The nested groups cover modes,
 * list precedence, tags, allMobs, signals and how rule ids map to Tier.
 */
package dev.calrilia.detect;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The rule chain through HostileDetector, as Scanner drives it. Each entity is built the way
 * MinecraftFactSource builds it: attributes from the type, then the signals of an observed
 * instance (or the known non-mob signals of the player and the armour stand).
 */
class DetectionTest {

    // type(id, category, ATTACK_DAMAGE, FOLLOW_RANGE), then enemy, tamable, mob, neutral.
    static final EntityFacts ZOMBIE =
            observed(type("minecraft:zombie", "monster", true, true), true, false, true, false);
    /**
     * Not an enemy but a neutral mob, so neutral-mob refuses it in every mode.
     */
    static final EntityFacts IRON_GOLEM =
            observed(type("minecraft:iron_golem", "misc", true, true), false, false, true, true);
    /**
     * No attack damage and no enemy signal, so no rule claims it and it falls through.
     */
    static final EntityFacts COW =
            observed(type("minecraft:cow", "creature", false, true), false, false, true, false);
    /**
     * Both tamable and neutral; the expected tamable verdict shows the tamable rule decides before
     * neutral-mob.
     */
    static final EntityFacts WOLF =
            observed(type("minecraft:wolf", "creature", true, true), false, true, true, true);
    /**
     * A passive mob with follow range, used to show the follow-range signal turning an "out" into
     * an "in".
     */
    static final EntityFacts VILLAGER =
            observed(type("minecraft:villager", "misc", false, true), false, false, true, false);
    /**
     * A namespace other than minecraft, for the namespace rules.
     */
    static final EntityFacts CRITTER =
            observed(type("somemod:critter", "creature", false, true), false, false, true, false);
    /**
     * Has attack damage, but nonMob clears every signal, so not-a-mob refuses it.
     */
    static final EntityFacts PLAYER = nonMob(type("minecraft:player", "misc", true, false));
    /**
     * Only an id and a category, with no attributes or signals; the not-living rule refuses it.
     */
    static final EntityFacts PAINTING = EntityFacts.builder("minecraft:painting").category("misc").build();

    // The "entity types" handed to HostileDetector here are their own facts.
    static final FactSource SOURCE = type -> (EntityFacts) type;

    /**
     * Max health is always set; only attack damage and follow range vary, and instance signals
     * stay unset until observed() adds them.
     */
    static EntityFacts type(String id, String category, boolean attackDamage, boolean followRange) {
        return EntityFacts.builder(id).category(category).hasMaxHealth(true)
                .hasAttackDamage(attackDamage).hasFollowRange(followRange).build();
    }

    // Any observed Mob counts as class-hostile, as in MinecraftFactSource.factsOfEntity.
    static EntityFacts observed(EntityFacts plain, boolean enemy, boolean tamable, boolean mob,
                                boolean neutral) {
        // The class-hierarchy fact is true for any enemy or mob, so every observed entity here has
        // it, which the deepScan test relies on.
        return plain.withEntitySignals(enemy, tamable, mob, neutral).withClassHierarchy(enemy || mob);
    }

    static EntityFacts nonMob(EntityFacts plain) {
        return observed(plain, false, false, false, false);
    }

    /** "in rule-id" or "out rule-id"; every verdict must also explain itself. */
    static String decide(EntityFacts facts, DetectionSettings settings) {
        Verdict verdict = HostileDetector.detect(facts, settings, SOURCE);
        assertFalse(verdict.detail().isBlank(), verdict.ruleId() + " gave no detail");
        // A verdict qualifies exactly when its signal is INCLUDE.
        assertEquals(verdict.qualified(), verdict.signal() == Signal.INCLUDE);
        return (verdict.qualified() ? "in " : "out ") + verdict.ruleId();
    }

    /**
     * Each component doubles as the DetectionSettings accessor of the same name; the three helpers
     * return changed copies.
     */
    record Settings(Mode mode, List<String> excludedEntities, List<String> includedEntities,
                    List<String> excludedNamespaces, List<String> includedNamespaces,
                    boolean deepScan, boolean useFollowRangeSignal, boolean allMobsAreChampions)
            implements DetectionSettings {

        /**
         * Empty lists and every flag off, so only the mode changes the outcome.
         */
        static Settings of(Mode mode) {
            return new Settings(mode, List.of(), List.of(), List.of(), List.of(), false, false, false);
        }

        Settings entities(List<String> exclude, List<String> include) {
            return new Settings(mode, exclude, include, excludedNamespaces, includedNamespaces,
                    deepScan, useFollowRangeSignal, allMobsAreChampions);
        }

        Settings namespaces(List<String> exclude, List<String> include) {
            return new Settings(mode, excludedEntities, includedEntities, exclude, include,
                    deepScan, useFollowRangeSignal, allMobsAreChampions);
        }

        Settings flags(boolean deep, boolean followRange, boolean allMobs) {
            return new Settings(mode, excludedEntities, includedEntities, excludedNamespaces,
                    includedNamespaces, deep, followRange, allMobs);
        }
    }

    static final Settings BALANCED = Settings.of(Mode.BALANCED);

    @Nested
    class Modes {

        /**
         * The columns are the entity name, then the expected result under STRICT, BALANCED and
         * PERMISSIVE. The zombie is admitted by monster-category under STRICT but by enemy-marker
         * in the other two modes.
         */
        @ParameterizedTest(name = "{0}")
        @CsvSource({
                "zombie,      in monster-category, in enemy-marker, in enemy-marker",
                "iron_golem,  out neutral-mob,     out neutral-mob, out neutral-mob",
                "cow,         out fallthrough,     out fallthrough, out fallthrough",
                "wolf,        out tamable,         out tamable,     out tamable",
                "player,      out not-a-mob,       out not-a-mob,   out not-a-mob"})
        void eachModeOnTheVanillaKinds(String name, String strict, String balanced, String permissive) {
            EntityFacts facts = Map.of("zombie", ZOMBIE, "iron_golem", IRON_GOLEM, "cow", COW,
                    "wolf", WOLF, "player", PLAYER).get(name);
            // assertAll reports every mode's result even when one fails.
            assertAll(
                    () -> assertEquals(strict, decide(facts, Settings.of(Mode.STRICT))),
                    () -> assertEquals(balanced, decide(facts, BALANCED)),
                    () -> assertEquals(permissive, decide(facts, Settings.of(Mode.PERMISSIVE))));
        }
    }

    @Nested
    class Lists {

        @Test
        void entityExclusionBeatsEntityInclusion() {
            List<String> zombie = List.of("minecraft:zombie");
            // The same id sits in both lists, and exclusion wins.
            assertEquals("out excluded-entity", decide(ZOMBIE, BALANCED.entities(zombie, zombie)));
        }

        @Test
        void entityInclusionBeatsNamespaceExclusion() {
            // Cow is included by id while its whole namespace is excluded.
            Settings settings = BALANCED.entities(List.of(), List.of("minecraft:cow"))
                    .namespaces(List.of("minecraft"), List.of());
            assertEquals("in included-entity", decide(COW, settings));
        }

        @Test
        void namespaceExclusionBeatsTheWildcard() {
            // Minecraft is excluded by name while "*" includes every namespace.
            assertEquals("out excluded-namespace",
                    decide(ZOMBIE, BALANCED.namespaces(List.of("minecraft"), List.of("*"))));
        }

        @Test
        void namespaceInclusionMatchesExactlyOrByWildcard() {
            // The critter's namespace matches and is admitted; cow's does not and falls through;
            // "*" then admits cow too.
            Settings somemod = BALANCED.namespaces(List.of(), List.of("somemod"));
            assertEquals("in included-namespace", decide(CRITTER, somemod));
            assertEquals("out fallthrough", decide(COW, somemod));
            assertEquals("in included-namespace", decide(COW, BALANCED.namespaces(List.of(), List.of("*"))));
        }
    }

    @Nested
    class Tags {

        @Test
        void denyBeatsForce() {
            // Both tags are set, and the deny tag decides.
            assertEquals("out deny-tag", decide(COW.withTags(true, true), BALANCED));
        }

        @Test
        void listsBeatTags() {
            Settings settings = BALANCED.entities(List.of(), List.of("minecraft:zombie"));
            assertEquals("in included-entity", decide(ZOMBIE.withTags(true, false), settings));
        }
    }

    @Nested
    class AllMobs {

        /**
         * STRICT with only allMobsAreChampions on.
         */
        final Settings allMobs = Settings.of(Mode.STRICT).flags(false, false, true);

        @Test
        void admitsPassiveExcludedAndUnobservedMobs() {
            // A cow no one has seen spawn (mob unknown), listed in mobExclude as well.
            EntityFacts unobserved = type("minecraft:cow", "creature", false, true);
            // The cow is unobserved and listed in the exclusion list, yet all-mobs admits it.
            assertEquals("in all-mobs", decide(unobserved, allMobs.entities(List.of("minecraft:cow"), List.of())));
        }

        @Test
        void stillRefusesKnownNonMobs() {
            Settings listed = allMobs.entities(List.of(), List.of("minecraft:player"));
            // An inclusion-list entry cannot admit the player, a known non-mob; the painting is
            // already refused earlier, by not-living.
            assertEquals("out all-mobs", decide(PLAYER, listed));
            assertEquals("out not-living", decide(PAINTING, allMobs));
        }
    }

    @Nested
    class Signals {

        @Test
        void followRangeAdmitsAPassiveMobOnlyWhenOn() {
            assertEquals("out fallthrough", decide(VILLAGER, BALANCED));
            // With the follow-range flag on, every mode admits the villager by that signal.
            for (Mode mode : Mode.values()) {
                assertEquals("in follow-range-signal",
                        decide(VILLAGER, Settings.of(mode).flags(false, true, false)), mode.name());
            }
        }

        @Test
        void classHierarchyAdmitsOnlyUnderPermissiveWithDeepScan() {
            Settings permissive = Settings.of(Mode.PERMISSIVE).flags(true, false, false);
            // The observed cow has the class-hierarchy fact, so PERMISSIVE with deepScan admits it
            // while BALANCED with deepScan does not.
            assertEquals("in class-hierarchy", decide(COW, permissive));
            assertEquals("out fallthrough", decide(COW, BALANCED.flags(true, false, false)));
            // Never observed: the hierarchy is unknown, so deepScan has nothing to go on.
            assertEquals("out fallthrough", decide(type("minecraft:cow", "creature", false, true), permissive));
        }
    }

    @Nested
    class Tiers {

        @Test
        void unknownAndFallthroughIdsAreDefault() {
            // Tier.of maps fallthrough, unknown ids and null all to DEFAULT, whose label is
            // "default".
            assertEquals("default", Tier.of("fallthrough").label());
            assertEquals(Tier.DEFAULT, Tier.of("no-such-rule"));
            assertEquals(Tier.DEFAULT, Tier.of(null));
        }

        @Test
        void detectorGuardsAreGuards() {
            // Any lookup through this source throws, to reach the detector's failure guard.
            FactSource failing = type -> {
                throw new IllegalStateException("boom");
            };
            // Null facts and a throwing source both give rule ids that map to GUARD.
            assertEquals(Tier.GUARD, Tier.of(HostileDetector.detect(null, BALANCED, SOURCE).ruleId()));
            assertEquals(Tier.GUARD, Tier.of(HostileDetector.detect(COW, BALANCED, failing).ruleId()));
        }

        @Test
        void tiersFollowTheChainOrder() {
            // In every mode, no standard rule maps to DEFAULT, and tiers never decrease along the
            // chain, starting from GUARD.
            for (Mode mode : Mode.values()) {
                Tier previous = Tier.GUARD;
                for (Detection.Rule rule : Detection.standardRules(mode)) {
                    Tier tier = Tier.of(rule.id());
                    assertTrue(tier != Tier.DEFAULT && tier.compareTo(previous) >= 0,
                            mode + ": " + rule.id());
                    previous = tier;
                }
            }
        }
    }
}
