/*
 * Integer geometry for rounded corners: how far each pixel row near a corner must be indented so a
 * stack of one-pixel strips traces a circular arc.
 */
package dev.calrilia.client.ui;

public final class CornerMath {

    private CornerMath() {}

    public static int clampRadius(int radius, int w, int h) {
        if (radius < 0) return 0;
        return Math.min(radius, Math.min(w, h) / 2);
    }

    /**
     * Row 0 is the outermost, and dy is measured from the pixel's centre. For radius 4 and row 0:
     * dy = 3.5, inside = 16 - 12.25 = 3.75, sqrt ≈ 1.94, inset = round(2.06) = 2.
     */
    public static int insetForRow(int row, int radius) {
        if (radius <= 0) return 0;
        double dy = radius - row - 0.5;
        double inside = (double) radius * radius - dy * dy;
        if (inside <= 0.0) return radius;
        return (int) Math.round(radius - Math.sqrt(inside));
    }

    /**
     * Mirrors bottom rows onto the matching top rows and caps the radius at half the height. Rows
     * in the middle get 0.
     */
    public static int insetAtRow(int row, int height, int radius) {
        if (radius <= 0 || height <= 0) return 0;
        int r = Math.min(radius, height / 2);
        if (row < r) return insetForRow(row, r);
        if (row >= height - r) return insetForRow(height - 1 - row, r);
        return 0;
    }
}
