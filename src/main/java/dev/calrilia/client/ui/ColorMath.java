package dev.calrilia.client.ui;

/**
 * Conversions between packed {@code 0xRRGGBB} colours and hue, saturation and value, for the rank
 * colour picker. Pure and GUI-free.
 */
public final class ColorMath {

    private ColorMath() {}

    /**
     * A colour from hue in degrees (any value, wrapped into 0..360) and saturation and value in
     * 0..1 (clamped). Returns {@code 0xRRGGBB} with no alpha. Example: (210, 0.5, 0.8) gives
     * 0x6699CC.
     */
    public static int hsvToRgb(float hueDegrees, float saturation, float value) {
        float h = hueDegrees % 360f;
        if (h < 0f) h += 360f;
        float s = clamp01(saturation);
        float v = clamp01(value);
        // Each channel is v less a share of v * s that depends on how far the hue sits from it:
        // n = 5 for red, 3 for green, 1 for blue.
        return channel(5, h, s, v) << 16 | channel(3, h, s, v) << 8 | channel(1, h, s, v);
    }

    /**
     * Hue in 0..360 (0 for a grey), saturation and value in 0..1 of a {@code 0xRRGGBB} colour; any
     * alpha bits are ignored. {@link #hsvToRgb} of the result gives the same colour back.
     */
    public static float[] rgbToHsv(int rgb) {
        int r = rgb >> 16 & 0xFF;
        int g = rgb >> 8 & 0xFF;
        int b = rgb & 0xFF;
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        int chroma = max - min;
        float hue = 0f;
        if (chroma > 0) {
            if (max == r) hue = 60f * ((g - b) / (float) chroma);
            else if (max == g) hue = 60f * ((b - r) / (float) chroma + 2f);
            else hue = 60f * ((r - g) / (float) chroma + 4f);
            if (hue < 0f) hue += 360f;
        }
        float saturation = max == 0 ? 0f : chroma / (float) max;
        return new float[] {hue, saturation, max / 255f};
    }

    private static int channel(int n, float h, float s, float v) {
        float k = (n + h / 60f) % 6f;
        float share = Math.max(0f, Math.min(Math.min(k, 4f - k), 1f));
        return Math.round((v - v * s * share) * 255f);
    }

    private static float clamp01(float x) {
        // NaN reads as 0.
        return x > 1f ? 1f : x > 0f ? x : 0f;
    }
}
