/*
 * Draws rounded shapes out of one-pixel rows or columns passed to GuiGraphics, with CornerMath
 * supplying each row's indent. Fills, gradients and outlines each draw a straight middle section
 * and then narrowed rows in the corner bands. The glass panel, control and card stack several of
 * these in a fixed order, so later layers cover earlier ones. Colours are packed ARGB ints, and a
 * zero alpha byte skips the draw.
 */
package dev.calrilia.client.ui;

import net.minecraft.client.gui.GuiGraphics;

public final class Draw {

    private Draw() {}

    /**
     * An empty size or a fully transparent colour draws nothing.
     */
    public static void roundedRect(GuiGraphics g, int x, int y, int w, int h, int radius, int argb) {
        if (w <= 0 || h <= 0 || (argb >>> 24) == 0) return;

        int r = clampRadius(radius, w, h);

        // The middle block covers rows r to h - r; the corner bands above and below it are filled
        // one row at a time in the loop.
        if (h > 2 * r) {
            g.m_280509_(x, y + r, x + w, y + h - r, argb);
        }

        for (int i = 0; i < r; i++) {
            int inset = insetForRow(i, r);

            int topY = y + i;
            if (topY < y + h) {
                g.m_280509_(x + inset, topY, x + w - inset, topY + 1, argb);
            }

            // A bottom row is skipped if it would fall inside the top band or at or above its
            // matching top row, so no row is filled twice.
            int bottomY = y + h - 1 - i;
            if (bottomY >= y + r && bottomY > topY) {
                g.m_280509_(x + inset, bottomY, x + w - inset, bottomY + 1, argb);
            }
        }
    }

    static int insetForRow(int row, int radius) {
        return CornerMath.insetForRow(row, radius);
    }

    static int clampRadius(int radius, int w, int h) {
        return CornerMath.clampRadius(radius, w, h);
    }

    /**
     * The middle block is one gradient call using the colours mixed at rows r and h - r, so it
     * meets the corner rows without a seam. Corner rows are filled one at a time, each mixed at
     * its own fraction; for h = 11, row 5 uses t = 0.5.
     */
    public static void roundedRectVerticalGradient(GuiGraphics g, int x, int y, int w, int h,
                                                   int radius, int argbTop, int argbBottom) {
        if (w <= 0 || h <= 0) return;

        int r = clampRadius(radius, w, h);

        if (h > 2 * r) {
            int firstRow = r;
            int lastRow  = h - r;
            int colourTop    = Theme.mix(argbTop, argbBottom, gradientAt(firstRow, h));
            int colourBottom = Theme.mix(argbTop, argbBottom, gradientAt(lastRow,  h));
            // Skipped only when both ends of the middle block are fully transparent.
            if ((colourTop >>> 24) != 0 || (colourBottom >>> 24) != 0) {
                g.m_280024_(x, y + firstRow, x + w, y + lastRow, colourTop, colourBottom);
            }
        }

        for (int row = 0; row < h; row++) {
            boolean inTopBand    = row < r;
            boolean inBottomBand = row >= h - r;
            if (!inTopBand && !inBottomBand) continue;

            int inset = inTopBand ? insetForRow(row, r) : insetForRow(h - 1 - row, r);
            int colour = Theme.mix(argbTop, argbBottom, gradientAt(row, h));
            if ((colour >>> 24) == 0) continue;

            g.m_280509_(x + inset, y + row, x + w - inset, y + row + 1, colour);
        }
    }

    /**
     * Row fraction from 0 to 1 over the height. A one-row shape uses 0, which avoids dividing by
     * zero.
     */
    private static float gradientAt(int row, int h) {
        return h <= 1 ? 0.0f : (float) row / (float) (h - 1);
    }

    /**
     * Works column by column. Corner columns reuse the row inset as a vertical indent, and each
     * one-pixel column gets its own mixed colour; for w = 5, column 2 uses t = 0.5.
     */
    public static void roundedRectHorizontalGradient(GuiGraphics g, int x, int y, int w, int h,
                                                     int radius, int argbLeft, int argbRight) {
        if (w <= 0 || h <= 0) return;

        int r = clampRadius(radius, w, h);
        for (int column = 0; column < w; column++) {
            int inset;
            if (column < r)             inset = insetForRow(column, r);
            else if (column >= w - r)   inset = insetForRow(w - 1 - column, r);
            else                        inset = 0;

            float t = w <= 1 ? 0.0f : (float) column / (float) (w - 1);
            int colour = Theme.mix(argbLeft, argbRight, t);

            if ((colour >>> 24) == 0) continue;
            g.m_280509_(x + column, y + inset, x + column + 1, y + h - inset, colour);
        }
    }

    /**
     * Straight side edges span rows r to h - r. In corner rows a single pixel is drawn at the
     * arc's indent on each side, except in the first and last rows, which run the full width
     * between the indents to form the top and bottom edges.
     */
    public static void roundedOutline(GuiGraphics g, int x, int y, int w, int h, int radius, int argb) {
        if (w <= 0 || h <= 0 || (argb >>> 24) == 0) return;

        int r = clampRadius(radius, w, h);

        int vTop    = y + r;
        int vBottom = y + h - r;
        if (vBottom - vTop > 0) {
            g.m_280509_(x, vTop, x + 1, vBottom, argb);
            g.m_280509_(x + w - 1, vTop, x + w, vBottom, argb);
        }

        for (int i = 0; i < r; i++) {
            int inset = insetForRow(i, r);
            int topRow    = y + i;
            int bottomRow = y + h - 1 - i;

            if (i == 0) {
                g.m_280509_(x + inset, topRow, x + w - inset, topRow + 1, argb);
                // When the shape is one row tall, the top and bottom rows coincide and the row is
                // drawn only once.
                if (bottomRow != topRow)
                    g.m_280509_(x + inset, bottomRow, x + w - inset, bottomRow + 1, argb);
            } else {
                g.m_280509_(x + inset, topRow, x + inset + 1, topRow + 1, argb);
                g.m_280509_(x + w - inset - 1, topRow, x + w - inset, topRow + 1, argb);
                if (bottomRow != topRow) {
                    g.m_280509_(x + inset, bottomRow, x + inset + 1, bottomRow + 1, argb);
                    g.m_280509_(x + w - inset - 1, bottomRow, x + w - inset, bottomRow + 1, argb);
                }
            }
        }
    }

    /**
     * opacity is clamped to 0..1 and scales every layer through Theme.fade; 0 draws nothing.
     * Layers go shadow, body, sheen gradient, highlight lines, then outline.
     */
    public static void glassPanel(GuiGraphics g, int x, int y, int w, int h, int radius, float opacity) {
        float o = Math.min(1.0f, Math.max(0.0f, opacity));
        if (o <= 0.0f) return;

        // Three offset dark layers form the shadow. The outermost reaches 3 px past the sides, 2 px
        // above and 4 px below, so the shadow falls downward.
        roundedRect(g, x - 3, y - 2, w + 6, h + 6, radius + 3, Theme.fade(Theme.SHADOW_3, o));
        roundedRect(g, x - 2, y - 1, w + 4, h + 4, radius + 2, Theme.fade(Theme.SHADOW_2, o));
        roundedRect(g, x - 1, y,     w + 2, h + 2, radius + 1, Theme.fade(Theme.SHADOW_1, o));

        roundedRect(g, x, y, w, h, radius, Theme.fade(Theme.GLASS_BODY, o));
        roundedRectVerticalGradient(g, x, y, w, h, radius,
                Theme.fade(Theme.SHEEN_TOP, o), Theme.fade(Theme.SHEEN_BOTTOM, o));

        // The highlight rows keep inside the corner arcs of the rows they are drawn on.
        int r = clampRadius(radius, w, h);
        // second is at least 1, so the inner highlight starts one pixel in from the left edge even
        // where the corner has no indent.
        int edge = CornerMath.insetAtRow(0, h, r);
        int second = Math.max(1, CornerMath.insetAtRow(1, h, r));
        roundedRect(g, x + second, y + 1, w - 2 * second, 1, 0, Theme.fade(Theme.INNER_HIGHLIGHT, o));
        roundedRect(g, x + edge, y, w - 2 * edge, 1, 0, Theme.fade(Theme.EDGE_LIGHT_TOP, o));
        roundedRect(g, x + edge, y + h - 1, w - 2 * edge, 1, 0, Theme.fade(Theme.EDGE_LIGHT_BOTTOM, o));

        roundedOutline(g, x, y, w, h, radius, Theme.fade(Theme.EDGE_LIGHT_SIDE, o));
    }

    /**
     * hover and pressed act as blend weights: the fill mixes toward the hover colour by hover,
     * then toward the pressed colour by pressed. The highlight and outline brighten with hover;
     * hover 0.5 gives the outline a fade factor of 0.75.
     */
    public static void glassControl(GuiGraphics g, int x, int y, int w, int h, int radius,
                                    float hover, float pressed) {
        float hv = Math.min(1.0f, Math.max(0.0f, hover));
        float pv = Math.min(1.0f, Math.max(0.0f, pressed));

        roundedRect(g, x, y, w, h, radius, Theme.GLASS_CONTROL_BASE);

        int fill = Theme.mix(Theme.GLASS_CONTROL, Theme.GLASS_CONTROL_HOVER, hv);
        fill = Theme.mix(fill, Theme.GLASS_CONTROL_PRESSED, pv);
        roundedRect(g, x, y, w, h, radius, fill);

        roundedRect(g, x + 1, y + 1, w - 2, 1, 0,
                Theme.fade(Theme.INNER_HIGHLIGHT, 0.6f + 0.4f * hv));

        roundedOutline(g, x, y, w, h, radius,
                Theme.fade(Theme.EDGE_LIGHT_SIDE, 0.5f + 0.5f * hv));
    }

    /**
     * Selection adds a fixed white wash and a solid green outline. Hover adds a wash scaled by
     * hover * 0.8, which is skipped at or below 0.01.
     */
    public static void glassCard(GuiGraphics g, int x, int y, int w, int h, int radius,
                                 boolean selected, float hover) {
        if (w <= 0 || h <= 0) return;
        float hv = Math.min(1.0f, Math.max(0.0f, hover));

        roundedRect(g, x, y, w, h, radius, Theme.GLASS_CARD_BASE);
        roundedRect(g, x, y, w, h, radius, Theme.GLASS_CARD);

        if (selected)
            roundedRect(g, x, y, w, h, radius, Theme.fade(0x2EFFFFFF, 0.7f));
        if (hv > 0.01f)
            roundedRect(g, x, y, w, h, radius, Theme.fade(0x2EFFFFFF, hv * 0.8f));

        roundedRectVerticalGradient(g, x, y, w, h, radius, Theme.SHEEN_TOP, Theme.SHEEN_BOTTOM);

        roundedOutline(g, x, y, w, h, radius,
                selected ? 0xFF4ADE80 : Theme.fade(Theme.EDGE_LIGHT_SIDE, 0.4f + 0.6f * hv));
    }

    public static void divider(GuiGraphics g, int x, int y, int w, int argb) {
        if (w <= 0 || (argb >>> 24) == 0) return;
        g.m_280509_(x, y, x + w, y + 1, argb);
    }

    public static void chip(GuiGraphics g, int x, int y, int w, int h, int argb) {
        roundedRect(g, x, y, w, h, Theme.RADIUS_CHIP, argb);
    }

    /**
     * thumbStart and thumbSize are fractions of the track. The size is clamped to 0.05..1, and the
     * thumb height is at least ScrollMath.MIN_THUMB. For h = 100, size 0.3 and start 0.5, thumbH =
     * max(MIN_THUMB, 30) and thumbY = y + (100 - thumbH) * 0.5. A radius of width / 2 rounds the
     * ends.
     */
    public static void scrollbar(GuiGraphics g, int x, int y, int h, int width,
                                 float thumbStart, float thumbSize, float hover) {
        roundedRect(g, x, y, width, h, width / 2, Theme.fade(0x1AFFFFFF, 0.5f));

        int thumbH = Math.max(ScrollMath.MIN_THUMB, (int) (h * Math.min(1f, Math.max(0.05f, thumbSize))));
        int thumbY = y + (int) ((h - thumbH) * Math.min(1f, Math.max(0f, thumbStart)));
        int colour = Theme.mix(0x80A0A4B0, 0xB0C8CCD8, hover);
        roundedRect(g, x, thumbY, width, thumbH, width / 2, colour);
    }
}
