package dev.calrilia.client.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

/**
 * Pure, GUI-free text fitting + wrapping. The measure is passed as a function so no font is needed
 * here. Wraps on spaces and slashes (so paths and doc text break naturally) and hard-breaks a single
 * token that is wider than the room.
 */
public final class TextWrap {
    private TextWrap() {
    }

    /** Wrap {@code text} to at most {@code maxWidth} px per line, at most {@code maxLines} lines. */
    public static List<String> wrap(final String text, final ToIntFunction<String> width, final int maxWidth, final int maxLines) {
        final List<String> lines = new ArrayList<>();
        // Null text or a non-positive line limit gives an empty list. Blank text trims to empty
        // and also yields no lines.
        if (text == null || maxLines <= 0) {
            return lines;
        }
        // The width limit is at least 1.
        final int room = Math.max(1, maxWidth);
        String rest = text.trim();
        // Stops at maxLines, so any remaining text is dropped without a marker.
        while (!rest.isEmpty() && lines.size() < maxLines) {
            if (width.applyAsInt(rest) <= room) {
                lines.add(rest);
                break;
            }
            // Largest prefix (>=1 char) that fits the room.
            int fit = rest.length();
            // fit never goes below 1, so each line takes at least one character. This keeps the
            // loop moving even when one character is wider than the room.
            while (fit > 1 && width.applyAsInt(rest.substring(0, fit)) > room) {
                fit--;
            }
            // Prefer breaking after a space or slash; fall back to the hard fit point.
            int cut = Math.max(rest.lastIndexOf(' ', fit), rest.lastIndexOf('/', fit) + 1);
            // A slash right at the fit point puts the break one past it; keep that only if the
            // prefix still fits, otherwise hard-break at 'fit'.
            if (cut > fit && width.applyAsInt(rest.substring(0, cut)) > room) {
                cut = fit;
            }
            // Neither a space nor a slash was found.
            if (cut <= 0) {
                cut = fit;
            }
            // The trims drop the space at the break from both lines.
            lines.add(rest.substring(0, cut).trim());
            rest = rest.substring(cut).trim();
        }
        return lines;
    }

    /** Trim with a trailing ellipsis so {@code text} fits {@code maxWidth} px (a tidy single-line clamp). */
    public static String ellipsize(final String text, final ToIntFunction<String> width, final int maxWidth) {
        // Null, empty or no width all yield the empty string.
        if (text == null || text.isEmpty() || maxWidth <= 0) {
            return "";
        }
        if (width.applyAsInt(text) <= maxWidth) {
            return text;
        }
        final String ellipsis = "...";
        final int ellipsisWidth = width.applyAsInt(ellipsis);
        // When the ellipsis alone does not fit, nothing is shown.
        if (ellipsisWidth > maxWidth) {
            return "";
        }
        int fit = text.length();
        // fit can reach 0, leaving only the ellipsis.
        while (fit > 0 && width.applyAsInt(text.substring(0, fit)) + ellipsisWidth > maxWidth) {
            fit--;
        }
        // Strips trailing spaces so the ellipsis never follows a space.
        return text.substring(0, fit).stripTrailing() + ellipsis;
    }
}
