/*
 * Checks RankSchema's validators and converters. A negative value in any of the four rank numbers
 * gives a reason. A weight total that is empty, holds a negative or passes Integer.MAX_VALUE is
 * refused. Colours are normalised to upper-case #RRGGBB or null. Weights become fractions of their
 * sum.
 */
package dev.calrilia.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class RankSchemaTest {

    @Test
    void ranksChampionsWouldRefuseAreNamed() {
        assertNotNull(RankSchema.rejectionReason(-1, 1, 1, 1));
        assertNotNull(RankSchema.rejectionReason(1, -1, 1, 1));
        assertNotNull(RankSchema.rejectionReason(1, 1, -1, 1));
        assertNotNull(RankSchema.rejectionReason(1, 1, 1, -1));
    }

    @Test
    void weightTotalMustBePositiveAndFitAnInt() {
        assertNotNull(RankSchema.weightTotalReason(List.of()));
        assertNotNull(RankSchema.weightTotalReason(List.of(3, -1)));
        // These two sum to one past Integer.MAX_VALUE, so the total must be refused rather than
        // overflow to a negative int.
        assertNotNull(RankSchema.weightTotalReason(List.of(Integer.MAX_VALUE, 1)));
    }

    @Test
    void colourFormsNormaliseToHashRrggbb() {
        // Whitespace is trimmed, the hash is added and the letters are upper-cased.
        assertEquals("#5B8DEF", RankSchema.normaliseColor(" 5b8def "));
        assertNull(RankSchema.normaliseColor(null));
        assertNull(RankSchema.normaliseColor("#12345"));
        assertNull(RankSchema.normaliseColor("#12345G"));

        assertEquals(0x5B8DEF, RankSchema.colorToLegacyInt("#5b8def"));
        assertNull(RankSchema.colorToLegacyInt("nope"));
    }

    @Test
    void weightsBecomeSharesOfTheTotal() {
        // 1 + 0 + 3 = 4 gives 1/4, 0 and 3/4; a total of zero gives zeros instead of a division by
        // zero.
        assertEquals(List.of(0.25, 0.0, 0.75), RankSchema.weightsToChances(List.of(1, 0, 3)));
        assertEquals(List.of(0.0, 0.0), RankSchema.weightsToChances(List.of(0, 0)));
    }
}
