/*
 * Checks LootDropCodec against single lootDrops lines. parse splits a list of lines into drops and
 * rejected lines, weightTotalReason reports a problem with a tier's weight sum, and rollsFor gives
 * the number of rolls for a tier. Each test feeds literal lines and compares whole Drop records,
 * so field order and defaults are pinned.
 */
package dev.calrilia.loot;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The rules of Champions' {@code lootDrops} lines: what is read, what is rejected, what a rank rolls.
 */
class LootDropCodecTest {

    /**
     * Parses one line and insists it is neither rejected nor split. A line that is refused, or
     * yields anything but one drop, fails the calling test before any field is compared.
     */
    private static LootDropCodec.Drop only(String line) {
        LootDropCodec.Parsed parsed = LootDropCodec.parse(List.of(line));
        assertEquals(List.of(), parsed.rejected(), "rejected: " + line);
        assertEquals(1, parsed.drops().size());
        return parsed.drops().get(0);
    }

    @Test
    void omittedFieldsTakeTheirDefaults() {
        // Omitted fields default to amount 1, the boolean false and weight 1. Each later field
        // given leaves only the ones after it defaulted, so "3;minecraft:stone;4" keeps amount 4.
        assertAll(
                () -> assertEquals(new LootDropCodec.Drop(2, "minecraft:diamond", 1, false, 1),
                        only("2;minecraft:diamond")),
                () -> assertEquals(new LootDropCodec.Drop(3, "minecraft:stone", 4, false, 1),
                        only("3;minecraft:stone;4")),
                () -> assertEquals(new LootDropCodec.Drop(1, "minecraft:bow", 1, true, 1),
                        only("1;minecraft:bow;1;true")));
    }

    @ParameterizedTest
    @ValueSource(strings = {
            "2",                                  // too few parts
            "2;minecraft:diamond;a few",          // amount not an integer
            "2;minecraft:diamond;1;false;heavy",  // weight not an integer
            "2;minecraft:dia mond"})              // item not a valid resource id
    void anUnreadableLineIsRejectedUnchangedAndTheOthersKept(String bad) {
        // The bad line sits between two good ones, which shows rejection is per line: the rejected
        // list holds the exact input string, and its neighbours still parse in their order.
        LootDropCodec.Parsed parsed =
                LootDropCodec.parse(List.of("1;minecraft:apple", bad, "3;minecraft:bread"));
        assertEquals(List.of(bad), parsed.rejected());
        assertEquals(List.of(new LootDropCodec.Drop(1, "minecraft:apple", 1, false, 1),
                new LootDropCodec.Drop(3, "minecraft:bread", 1, false, 1)), parsed.drops());
    }

    @Test
    void weightTotalsAreCheckedPerTier() {
        // With Integer.MAX_VALUE, any second positive weight in the same tier makes a total that
        // no int can hold. So only the second case, where both lines are tier 1, must give a
        // reason.
        String max = String.valueOf(Integer.MAX_VALUE);
        assertAll(
                // Each tier is a table of its own, so two full tiers are fine.
                () -> assertNull(LootDropCodec.weightTotalReason(List.of(
                        "1;minecraft:apple;1;false;" + max, "2;minecraft:apple;1;false;" + max))),
                () -> assertNotNull(LootDropCodec.weightTotalReason(List.of(
                        "1;minecraft:apple;1;false;" + max, "1;minecraft:bread;1;false;1"))));
    }

    @Test
    void rollsFollowTheTierOnlyWithLootScaling() {
        // With loot scaling off, tier 0 still gets one roll. With it on, the roll count equals the
        // tier, so tier 0 rolls nothing and tier 4 rolls four.
        assertAll(
                () -> assertEquals(1, LootDropCodec.rollsFor(0, false)),
                () -> assertEquals(0, LootDropCodec.rollsFor(0, true)),
                () -> assertEquals(4, LootDropCodec.rollsFor(4, true)));
    }
}
