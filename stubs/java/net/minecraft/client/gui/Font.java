// Stand-in for Minecraft's Font (1.20.1, SRG names): measures, trims and word-wraps text, 9 units a line.
package net.minecraft.client.gui;

import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.FormattedCharSink;

/**
 * Widths come from a java.awt sans-serif font, sized so that an average printable ASCII char is
 * {@value #AVERAGE_ADVANCE} GUI units wide, like the game's pixel font. A bold char is one unit
 * wider. A text's width is the ceiling of the sum of its chars' advances; chars the font cannot
 * show are zero wide.
 */
public class Font {

    private static final float AVERAGE_ADVANCE = 6f;
    /** Where a line's baseline sits below its top, in GUI units. */
    static final float BASELINE = 7f;

    /** lineHeight. */
    public final int f_92710_ = 9;

    private final java.awt.Font plain;
    private final java.awt.Font bold;
    private final FontRenderContext context = new FontRenderContext(null, true, true);
    private final Map<Integer, Float> advances = new ConcurrentHashMap<>();

    public Font() {
        java.awt.Font probe = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 10);
        float total = 0;
        int count = 0;
        for (char c = '!'; c <= '~'; c++) {
            total += (float) probe.getStringBounds(String.valueOf(c), context).getWidth();
            count++;
        }
        this.plain = probe.deriveFont(10f * AVERAGE_ADVANCE * count / total);
        this.bold = plain.deriveFont(java.awt.Font.BOLD);
    }

    /** width of a plain string. */
    public int m_92895_(String text) {
        return m_92852_(Component.m_237113_(text));
    }

    /** width of styled text. */
    public int m_92852_(Component text) {
        float[] width = {0};
        forEachChar(text, (index, style, cp) -> {
            width[0] += advance(cp, style);
            return true;
        });
        return (int) Math.ceil(width[0]);
    }

    /** plainSubstrByWidth: the longest prefix of {@code text} no wider than {@code maxWidth}. */
    public String m_92834_(String text, int maxWidth) {
        float width = 0;
        int i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            width += advance(cp, Style.EMPTY);
            if (width > maxWidth) break;
            i += Character.charCount(cp);
        }
        return text.substring(0, i);
    }

    /**
     * split: word-wraps the text into lines no wider than {@code maxWidth}, keeping each char's
     * style. Lines break at spaces (the space at a break is dropped), inside a word only when the
     * word alone is too wide, and at every newline.
     */
    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) {
        List<Integer> cps = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        forEachChar(text, (index, style, cp) -> {
            cps.add(cp);
            styles.add(style);
            return true;
        });
        List<FormattedCharSequence> lines = new ArrayList<>();
        int paragraph = 0;
        for (int i = 0; i <= cps.size(); i++) {
            if (i == cps.size() || cps.get(i) == '\n') {
                wrap(cps.subList(paragraph, i), styles.subList(paragraph, i), maxWidth, lines);
                paragraph = i + 1;
            }
        }
        return lines;
    }

    private void wrap(List<Integer> cps, List<Style> styles, int maxWidth, List<FormattedCharSequence> out) {
        if (cps.isEmpty()) {
            out.add(line(cps, styles));
            return;
        }
        int start = 0;
        while (start < cps.size()) {
            float width = 0;
            int end = start;
            int lastSpace = -1;
            while (end < cps.size()) {
                float w = advance(cps.get(end), styles.get(end));
                if (width + w > maxWidth) break;
                if (cps.get(end) == ' ') lastSpace = end;
                width += w;
                end++;
            }
            int next;
            if (end >= cps.size()) {
                next = end;
            } else if (cps.get(end) == ' ') {
                next = end + 1;
            } else if (lastSpace > start) {
                end = lastSpace;
                next = lastSpace + 1;
            } else {
                // A word wider than the line is cut; a single char wider than it still takes a line.
                end = Math.max(end, start + 1);
                next = end;
            }
            out.add(line(cps.subList(start, end), styles.subList(start, end)));
            start = next;
        }
    }

    private static FormattedCharSequence line(List<Integer> cps, List<Style> styles) {
        int[] codePoints = cps.stream().mapToInt(Integer::intValue).toArray();
        Style[] charStyles = styles.toArray(new Style[0]);
        return sink -> {
            int index = 0;
            for (int i = 0; i < codePoints.length; i++) {
                if (!sink.accept(index, charStyles[i], codePoints[i])) return false;
                index += Character.charCount(codePoints[i]);
            }
            return true;
        };
    }

    /** Walks every code point of the text with its resolved style. */
    void forEachChar(Component text, FormattedCharSink sink) {
        int[] index = {0};
        text.visit(Style.EMPTY, (style, run) -> {
            for (int i = 0; i < run.length(); ) {
                int cp = run.codePointAt(i);
                sink.accept(index[0] + i, style, cp);
                i += Character.charCount(cp);
            }
            index[0] += run.length();
        });
    }

    /** The advance of one code point in a style, in GUI units; zero for control chars and chars the font lacks. */
    float advance(int codePoint, Style style) {
        float advance = advances.computeIfAbsent(codePoint, cp -> {
            int type = Character.getType(cp);
            if (type == Character.CONTROL || type == Character.FORMAT || !plain.canDisplay(cp)) {
                return 0f;
            }
            return (float) plain.getStringBounds(new String(Character.toChars(cp)), context).getWidth();
        });
        return advance > 0 && style.isBold() ? advance + 1 : advance;
    }

    /** The java.awt font that draws text of this style at one GUI unit per pixel. */
    java.awt.Font awtFont(Style style) {
        return style.isBold() ? bold : plain;
    }
}
