package dev.calrilia.client.ui;

/**
 * The single source of truth for the UI's look: spacing, radii, sizes, glass surfaces, specular
 * sheen/edges, depth shadows, and accent colours. Pure and GUI-free (ARGB ints + integer maths).
 */
public final class Theme {
    // ----- Spacing scale (4-px base grid) ----------------------------------------------------
    public static final int SPACE_XS = 2;
    /**
     * Apart from SPACE_XS, every step is a multiple of 4.
     */
    public static final int SPACE_SM = 4;
    public static final int SPACE_MD = 8;
    public static final int SPACE_LG = 12;
    public static final int SPACE_XL = 16;
    public static final int SPACE_2XL = 24;

    // ----- Radii -----------------------------------------------------------------------------
    public static final int RADIUS_WINDOW = 14;
    public static final int RADIUS_CARD = 10;
    public static final int RADIUS_CONTROL = 7;
    public static final int RADIUS_CHIP = 5;

    // ----- Control sizing --------------------------------------------------------------------
    public static final int CONTROL_HEIGHT = 18;
    public static final int ROW_HEIGHT = 22;
    public static final int HEADER_HEIGHT = 30;

    // ----- Backdrop --------------------------------------------------------------------------
    /** The dim behind a modal. */
    public static final int SCRIM = 0xA8000000;

    // ----- Glass: translucent fills (world reads through) ------------------------------------
    public static final int GLASS_BODY = 0x66101018;
    /** The brand-header band, more opaque than the body. */
    public static final int GLASS_HEADER = 0x8A1A1A26;
    /**
     * Same RGB as GLASS_HEADER at zero alpha, so a gradient between the two fades only the opacity
     * and never shifts the hue.
     */
    public static final int GLASS_HEADER_FADE = 0x001A1A26;
    /** The faint divider line. */
    public static final int DIVIDER = 0x1AFFFFFF;
    public static final int GLASS_CARD = 0x1FFFFFFF;
    public static final int GLASS_CARD_BASE = 0x99141A24;
    public static final int GLASS_TOOLTIP = 0xFF1A1A26;
    public static final int GLASS_CONTROL = 0x1AFFFFFF;
    public static final int GLASS_CONTROL_BASE = 0x700E1219;
    public static final int GLASS_CONTROL_HOVER = 0x2EFFFFFF;
    public static final int GLASS_CONTROL_PRESSED = 0x40FFFFFF;
    /** The fill behind a hint chip. */
    public static final int GLASS_HINT = 0x4D0C1219;
    public static final int GLASS_ROW_ALT = 0x0AFFFFFF;
    public static final int GLASS_ROW_SELECTED = 0x2EFFFFFF;
    public static final int GLASS_TRACK = 0x40000000;

    // ----- Gloss + edges ----------------------------------------------------------------------
    public static final int SHEEN_TOP = 0x1FFFFFFF;
    /**
     * SHEEN_TOP at zero alpha, for the same opacity-only fade.
     */
    public static final int SHEEN_BOTTOM = 0x00FFFFFF;
    public static final int EDGE_LIGHT_TOP = 0x66FFFFFF;
    public static final int EDGE_LIGHT_BOTTOM = 0x1AFFFFFF;
    public static final int EDGE_LIGHT_SIDE = 0x33FFFFFF;
    public static final int SHADOW_1 = 0x40000000;
    public static final int SHADOW_2 = 0x28000000;
    public static final int SHADOW_3 = 0x14000000;
    public static final int INNER_HIGHLIGHT = 0x22FFFFFF;

    // ----- Type ------------------------------------------------------------------------------
    public static final int TEXT_PRIMARY = 0xFFF2F4F8;
    public static final int TEXT_SECONDARY = 0xB0C8CCD8;
    public static final int TEXT_DIM = 0x80A0A4B0;
    public static final int TEXT_ON_ACCENT = 0xFFFFFFFF;

    // ----- Accent + status -------------------------------------------------------------------
    public static final int ACCENT = 0xFF5B8DEF;
    /** The accent at low alpha, so it tints a fill without washing out the text on it. */
    public static final int ACCENT_SOFT = 0x405B8DEF;
    public static final int ACCENT_HOVER = 0xFF6E9BF5;
    public static final int SUCCESS = 0xFF4ADE80;
    public static final int WARNING = 0xFFFBBF24;
    public static final int DANGER = 0xFFF87171;

    // ----- Axis-colour sentinels (0 = transparent) -------------------------------------------
    public static final int AXIS_WHITE = 0xFFFFFFFF;
    public static final int AXIS_BLACK = 0xFF000000;
    public static final int AXIS_TRANSPARENT = 0x00000000;

    // ----- Motion ----------------------------------------------------------------------------
    public static final int DURATION_HOVER_MS = 120;
    public static final int DURATION_PRESS_MS = 90;
    public static final int DURATION_PANEL_MS = 180;
    public static final int DURATION_ROW_FLASH_MS = 260;
    public static final int DURATION_SCROLL_MS = 60;
    /**
     * Shared by every animation through progress(). A value of 3 makes the ease cubic.
     */
    public static final float EASE_OUT_EXPONENT = 3f;

    private Theme() {
    }

    /**
     * A 0..1 cubic ease-out progress after {@code elapsedMs} of a {@code durationMs} animation. A
     * non-positive duration is already complete.
     */
    public static float progress(final long elapsedMs, final int durationMs) {
        // Avoids dividing by zero or a negative duration.
        if (durationMs <= 0) {
            return 1f;
        }
        // Negative elapsed time clamps to 0. Example: 60 of 120 ms gives t 0.5 and progress 1 -
        // 0.125 = 0.875.
        final float t = Math.min(1f, Math.max(0f, elapsedMs / (float) durationMs));
        return 1f - (float) Math.pow(1f - t, EASE_OUT_EXPONENT);
    }

    /** Linear lerp between two ARGB colours, {@code t} clamped to 0..1. Each channel is lerped. */
    public static int mix(final int from, final int to, final float t) {
        final float clamped = Math.min(1f, Math.max(0f, t));
        // Each channel is masked to 0..255, so the shift direction does not change the result.
        final int a1 = from >>> 24 & 0xFF;
        final int r1 = from >> 16 & 0xFF;
        final int g1 = from >> 8 & 0xFF;
        final int b1 = from & 0xFF;
        final int a2 = to >>> 24 & 0xFF;
        final int r2 = to >> 16 & 0xFF;
        final int g2 = to >> 8 & 0xFF;
        final int b2 = to & 0xFF;
        // Truncates toward zero. Example: alpha 0 to 255 at t 0.5 gives 127. With t clamped, each
        // channel stays in 0..255 and no bits spill into its neighbour.
        final int a = (int) (a1 + (a2 - a1) * clamped);
        final int r = (int) (r1 + (r2 - r1) * clamped);
        final int g = (int) (g1 + (g2 - g1) * clamped);
        final int b = (int) (b1 + (b2 - b1) * clamped);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /** Replace a colour's alpha byte. */
    public static int withAlpha(final int colour, final int alpha) {
        // Only the low byte of alpha is used, so 256 becomes 0 and -1 becomes 255.
        return (alpha & 0xFF) << 24 | (colour & 0x00FFFFFF);
    }

    /** Multiply a colour's alpha by {@code factor} (0..1), leaving RGB intact. */
    public static int fade(final int colour, final float factor) {
        // Example: alpha 200 with factor 0.35 gives 70. Factors outside 0..1 are clamped.
        final int a = (int) ((colour >>> 24 & 0xFF) * Math.min(1f, Math.max(0f, factor)));
        return a << 24 | (colour & 0x00FFFFFF);
    }
}
