package dev.calrilia.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The rules a rank table must follow before it is written, and the two forms of a rank's
 * colour and odds.
 *
 * <p>Champions 2.1.10 and later give each rank a {@code weight} and a {@code "#RRGGBB"}
 * colour; older builds give a {@code chance} and an integer colour. Colours are normalised
 * to {@code #RRGGBB} here and nowhere else.
 */
public final class RankSchema {

    /** The normalised form of a colour with no alpha: {@code #} and six upper-case hex digits. */
    private static final String COLOR_FORMAT = "#%06X";

    private RankSchema() {
    }

    /**
     * A colour in its normalised form {@code #RRGGBB}.
     *
     * <p>A {@link Number} is read as an RGB or ARGB integer, and any alpha is dropped, so
     * {@code 0xB0C8CCD8} gives {@code #C8CCD8}. Anything else is read as text: six hex digits,
     * in either case, with or without a leading {@code #}, surrounding blanks ignored.
     *
     * @return the colour, or null when {@code value} is null or cannot be read as a colour
     */
    public static String normaliseColor(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number n) {
            // longValue keeps the low 32 bits of an oversized Long; the mask drops the alpha.
            return String.format(Locale.ROOT, COLOR_FORMAT, n.longValue() & 0xFFFFFF);
        }
        String text = value.toString().trim();
        if (text.startsWith("#")) {
            text = text.substring(1);
        }
        if (text.length() != 6) {
            return null;
        }
        // Each digit is checked, because Integer.parseInt would also take a sign.
        for (int i = 0; i < text.length(); i++) {
            if (Character.digit(text.charAt(i), 16) < 0) {
                return null;
            }
        }
        return "#" + text.toUpperCase(Locale.ROOT);
    }

    /**
     * The integer the older rank schema stores for a colour: {@code "#RRGGBB"} gives
     * {@code 0xRRGGBB}.
     *
     * @return the colour, or null when it cannot be read (see {@link #normaliseColor})
     */
    public static Integer colorToLegacyInt(String color) {
        String normalised = normaliseColor(color);
        return normalised == null ? null : Integer.parseInt(normalised.substring(1), 16);
    }

    /**
     * Why Champions' rank loader would refuse this rank, or null when it would accept it.
     * None of the four numbers may be negative.
     */
    public static String rejectionReason(int tier, int numAffixes, int growthFactor, int weight) {
        if (tier < 0) {
            return "tier " + tier + " is negative";
        }
        if (numAffixes < 0) {
            return "rank " + tier + " has a negative numAffixes (" + numAffixes + ")";
        }
        if (growthFactor < 0) {
            return "rank " + tier + " has a negative growthFactor (" + growthFactor + ")";
        }
        if (weight < 0) {
            return "rank " + tier + " has a negative weight (" + weight + ")";
        }
        return null;
    }

    /**
     * Why the weights of a whole rank table cannot be used, or null when they can: a rank is
     * drawn in proportion to its weight, so the total must be positive and fit in an int.
     */
    public static String weightTotalReason(List<Integer> weights) {
        if (weights.isEmpty()) {
            return "the rank table is empty";
        }
        long total = 0;
        for (int weight : weights) {
            if (weight < 0) {
                return "a rank has a negative weight (" + weight + ")";
            }
            total += weight;
        }
        if (total <= 0) {
            return "the rank weights add up to 0, so no rank could ever be drawn";
        }
        if (total > Integer.MAX_VALUE) {
            return "the rank weights add up to " + total + ", more than " + Integer.MAX_VALUE;
        }
        return null;
    }

    /**
     * Each rank's share of the total weight, from 0 to 1, in the same order. A negative
     * weight counts as 0, and every share is 0 when the total is not positive.
     */
    public static List<Double> weightsToChances(List<Integer> weights) {
        long total = 0;
        for (int weight : weights) {
            total += Math.max(0, weight);
        }
        List<Double> chances = new ArrayList<>(weights.size());
        for (int weight : weights) {
            chances.add(total <= 0 ? 0.0 : Math.max(0, weight) / (double) total);
        }
        return chances;
    }
}
