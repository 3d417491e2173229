package dev.calrilia.client.ui.widgets;

import dev.calrilia.client.ui.Draw;
import dev.calrilia.client.ui.Layout;
import dev.calrilia.client.ui.Theme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * A glass tooltip: it measures and word-wraps its lines to fit the screen, draws a soft drop shadow
 * and the glass body, and places itself beside the cursor via {@link Layout#placeBeside}.
 */
public final class GlassTooltip {
    private static final int PADDING = 6;
    private static final int LINE_HEIGHT = 10;
    private static final int CURSOR_GAP = 16;
    private static final int EDGE_MARGIN = 4;
    private static final int MAX_WIDTH = 220;

    private GlassTooltip() {
    }

    /**
     * Draws a glass tooltip for the given lines near the cursor, placed to stay on-screen. The first
     * line is drawn in the bright text colour; later lines dim.
     */
    public static void render(GuiGraphics g, Font font, List<Component> lines, int mouseX, int mouseY, int screenW, int screenH) {
        if (lines == null || lines.isEmpty()) {
            return;
        }
        // The width is capped at 220 and never below 40. A 100-px screen gives 80; any screen
        // narrower than 60 still gives 40.
        int limit = Math.max(40, Math.min(MAX_WIDTH, screenW - 20));
        List<Component> wrapped = new ArrayList<>();
        for (Component line : lines) {
            // Lines that fit keep their styling. Wrapped lines are rebuilt as plain text by
            // flatten.
            if (font.m_92852_(line) <= limit) {
                wrapped.add(line);
            } else {
                wrapped.addAll(wrap(font, line, limit));
            }
        }
        int width = 0;
        for (Component line : wrapped) {
            width = Math.max(width, font.m_92852_(line));
        }
        width += PADDING * 2;
        // Example: 3 lines give 3×10 + 12 = 42 px high.
        int height = wrapped.size() * LINE_HEIGHT + PADDING * 2;
        // The tooltip draws at whatever box placeBeside returns for the cursor and screen.
        Layout.Rect box = Layout.placeBeside(width, height, mouseX, mouseY, screenW, screenH, CURSOR_GAP, EDGE_MARGIN);
        renderAt(g, font, wrapped, box.x(), box.y(), box.w(), box.h());
    }

    /** Draws the tooltip body at an already-resolved, already-wrapped box. */
    public static void renderAt(GuiGraphics g, Font font, List<Component> lines, int x, int y, int width, int height) {
        Layout.Rect r = new Layout.Rect(x, y, width, height);
        g.m_280262_();
        // Soft two-layer shadow under the body.
        Draw.roundedRect(g, r.x() - 2, r.y() + 1, r.w() + 4, r.h() + 3, 12, Theme.SHADOW_3);
        Draw.roundedRect(g, r.x() - 1, r.y() + 1, r.w() + 2, r.h() + 2, 11, Theme.SHADOW_2);
        Draw.roundedRect(g, r.x(), r.y(), r.w(), r.h(), 10, Theme.GLASS_TOOLTIP);
        Draw.roundedRectVerticalGradient(g, r.x(), r.y(), r.w(), r.h(), 10, Theme.SHEEN_TOP, Theme.SHEEN_BOTTOM);
        Draw.roundedRect(g, r.x(), r.y(), r.w(), 1, 0, Theme.EDGE_LIGHT_TOP);
        Draw.roundedOutline(g, r.x(), r.y(), r.w(), r.h(), 10, Theme.EDGE_LIGHT_SIDE);
        int lineY = r.y() + PADDING;
        for (int i = 0; i < lines.size(); i++) {
            Component line = lines.get(i);
            // The first line draws brighter and later lines dimmer, so a wrapped first line dims
            // from its second row.
            int colour = i == 0 ? Theme.TEXT_PRIMARY : Theme.TEXT_SECONDARY;
            g.m_280614_(font, line, r.x() + PADDING, lineY, colour, false);
            lineY += LINE_HEIGHT;
        }
        g.m_280262_();
    }

    /** Word-wraps a single component to the given pixel width. */
    public static List<Component> wrap(Font font, Component text, int maxWidth) {
        List<Component> out = new ArrayList<>();
        for (FormattedCharSequence sequence : font.m_92923_(text, maxWidth)) {
            out.add(Component.m_237113_(flatten(sequence)));
        }
        return out;
    }

    private static String flatten(FormattedCharSequence sequence) {
        StringBuilder sb = new StringBuilder();
        // Returning true keeps the walk going. The style is dropped and only the code points are
        // kept.
        sequence.m_13731_((index, style, codePoint) -> {
            sb.appendCodePoint(codePoint);
            return true;
        });
        return sb.toString();
    }

    /** Draws a fixed set of lines. */
    public static void render(GuiGraphics g, Font font, int mouseX, int mouseY, int screenW, int screenH, Component... lines) {
        render(g, font, Arrays.asList(lines), mouseX, mouseY, screenW, screenH);
    }
}
