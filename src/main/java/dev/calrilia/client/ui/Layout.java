/*
 * Integer rectangle layout. Rect is a value box whose helpers return new boxes; columns and rows
 * split an area into near-equal parts; Flow stacks bands downward with a moving cursor. Sizes
 * shrunk by insets or padding stop at 0 instead of going negative. Other helpers put a label
 * beside its control, place items in a fixed-size grid, and keep a popup beside the cursor within
 * the screen margins.
 */
package dev.calrilia.client.ui;

public final class Layout {

    private Layout() {}

    /**
     * right() and bottom() are exclusive edges, matching contains(), which includes x and y but
     * not x + w or y + h.
     */
    public record Rect(int x, int y, int w, int h) {

        public int right()   { return x + w; }
        public int bottom()  { return y + h; }
        public int centerX() { return x + w / 2; }
        public int centerY() { return y + h / 2; }
        public Rect inset(int amount) { return inset(amount, amount); }
        /**
         * Shrinks both sides, so inset(4) on a rect 100 wide moves x by 4 and leaves width 92.
         */
        public Rect inset(int dx, int dy) {
            return new Rect(x + dx, y + dy,
                    Math.max(0, w - 2 * dx), Math.max(0, h - 2 * dy));
        }
        public Rect pad(int left, int top, int right, int bottom) {
            return new Rect(x + left, y + top,
                    Math.max(0, w - left - right), Math.max(0, h - top - bottom));
        }
        public Rect withHeight(int newHeight) { return new Rect(x, y, w, newHeight); }

        public Rect withWidth(int newWidth) { return new Rect(x, y, newWidth, h); }

        public Rect move(int dx, int dy) { return new Rect(x + dx, y + dy, w, h); }

        public Rect below(int gap, int height) { return new Rect(x, y + h + gap, w, height); }

        public Rect beside(int gap, int width) { return new Rect(x + w + gap, y, width, h); }

        public Rect alignRight(int width) { return new Rect(x + w - width, y, width, h); }

        public Rect alignBottom(int height) { return new Rect(x, y + h - height, w, height); }

        public boolean contains(double px, double py) {
            return px >= x && px < x + w && py >= y && py < y + h;
        }
        /**
         * Builds the whole split and returns one entry, so index must be in 0..count-1 or the
         * array access throws.
         */
        public Rect column(int index, int count, int gap) {
            return Layout.columns(this, count, gap)[index];
        }

        public Rect row(int index, int count, int gap) {
            return Layout.rows(this, count, gap)[index];
        }
        /**
         * Width and height are not clamped, so a box larger than this rect gets a negative offset
         * and extends past both sides.
         */
        public Rect center(int width, int height) {
            return new Rect(x + (w - width) / 2, y + (h - height) / 2, width, height);
        }
    }

    /**
     * Gaps are taken out first and the rest is shared. Width 100, 3 columns and gap 5 leave 90
     * usable, giving 30, 30, 30; width 101 gives 31, 30, 30. A single column returns the area
     * itself.
     */
    public static Rect[] columns(Rect area, int count, int gap) {
        if (count <= 0) return new Rect[0];
        if (count == 1) return new Rect[] { area };
        int totalGap = gap * (count - 1);
        int usable = Math.max(0, area.w() - totalGap);
        Rect[] out = new Rect[count];
        int cursor = area.x();
        for (int i = 0; i < count; i++) {
            int width = distribute(usable, count, i);
            out[i] = new Rect(cursor, area.y(), width, area.h());
            cursor += width + gap;
        }
        return out;
    }

    public static Rect[] rows(Rect area, int count, int gap) {
        if (count <= 0) return new Rect[0];
        if (count == 1) return new Rect[] { area };
        int totalGap = gap * (count - 1);
        int usable = Math.max(0, area.h() - totalGap);
        Rect[] out = new Rect[count];
        int cursor = area.y();
        for (int i = 0; i < count; i++) {
            int height = distribute(usable, count, i);
            out[i] = new Rect(area.x(), cursor, area.w(), height);
            cursor += height + gap;
        }
        return out;
    }

    /**
     * The first total % count parts get one extra pixel, so 10 split 3 ways gives 4, 3, 3.
     */
    private static int distribute(int total, int count, int index) {
        int base = total / count;
        int remainder = total % count;
        return base + (index < remainder ? 1 : 0);
    }
    /**
     * The cursor starts at the area's top and only moves down. Each band reserves its height plus
     * the gap.
     */
    public static final class Flow {
        private final Rect area;
        private final int  gap;
        private int cursor;

        public Flow(Rect area, int gap) {
            this.area = area;
            this.gap  = gap;
            this.cursor = area.y();
        }

        public Rect area() { return area; }

        /**
         * The band's height is clipped to the space left and becomes 0 once the cursor passes the
         * bottom. The cursor still advances by the full height.
         */
        public Rect next(int height) {
            int y = cursor;
            int available = Math.max(0, area.bottom() - y);
            cursor += height + gap;
            return new Rect(area.x(), y, area.w(), Math.min(height, available));
        }

        public Rect next() { return next(Theme.CONTROL_HEIGHT); }

        public Rect[] nextRow(int height, int count, int columnGap) {
            return Layout.columns(next(height), count, columnGap);
        }

        /**
         * The right width is met first, and the left gets what remains after the gap. Band 200,
         * gap 10, left 120, right 80 gives right 80 and left min(120, 110) = 110.
         */
        public Rect[] nextPair(int height, int leftWidth, int rightWidth, int columnGap) {
            Rect band = next(height);
            int right = Math.max(0, Math.min(rightWidth, band.w() - columnGap));
            int left  = Math.max(0, Math.min(leftWidth, band.w() - columnGap - right));
            return new Rect[] {
                    new Rect(band.x(), band.y(), left, band.h()),
                    new Rect(band.x() + left + columnGap, band.y(), right, band.h())
            };
        }

        public Rect[] nextStacked(int height, int count, int innerGap) {
            return Layout.rows(next(height), count, innerGap);
        }

        public void skip(int amount) { cursor += amount; }

        public int used() { return cursor - area.y(); }

        public int remaining() { return Math.max(0, area.bottom() - cursor); }

        /**
         * Measured from the area's bottom rather than the cursor, and never placed above the
         * area's top. The cursor does not move.
         */
        public Rect bandAtBottom(int distance, int height) {
            int y = Math.max(area.y(), area.bottom() - distance - height);
            return new Rect(area.x(), y, area.w(), height);
        }
    }
    /**
     * The label takes two fifths of the band but never less than 40, so a band 200 wide gives 80.
     * labelAndControl gives the control the rest after the gap, floored at 0.
     */
    public static int labelWidth(Rect band) {
        return Math.max(40, band.w() * 2 / 5);
    }

    public static Rect[] labelAndControl(Rect band, int gap) {
        int label = labelWidth(band);
        return new Rect[] {
                new Rect(band.x(), band.y(), label, band.h()),
                new Rect(band.x() + label + gap, band.y(),
                        Math.max(0, band.w() - label - gap), band.h())
        };
    }
    /**
     * Position comes from the row-major index and the fixed cell size, not from the area's width.
     * A perRow below 1 is treated as 1.
     */
    public static Rect cell(Rect area, int count, int perRow, int index,
                            int cellWidth, int cellHeight, int gapX, int gapY) {
        if (perRow <= 0) perRow = 1;
        int column = index % perRow;
        int row    = index / perRow;
        return new Rect(area.x() + column * (cellWidth + gapX),
                area.y() + row * (cellHeight + gapY),
                cellWidth, cellHeight);
    }

    /**
     * A perRow of zero or less returns count, as if each item had its own row.
     */
    public static int rowsNeeded(int count, int perRow) {
        if (perRow <= 0) return count;
        return (count + perRow - 1) / perRow;
    }
    /**
     * Prefers the right of the cursor and flips to the left if the box would pass the right
     * margin. It centres the box vertically on the cursor, then clamps both axes into the margins.
     * With screen width 300, margin 4, gap 8, box width 100 and cursor x 250: 258 + 100 > 296, so
     * x = 142.
     */
    public static Rect placeBeside(int boxW, int boxH, int cursorX, int cursorY,
                                   int screenW, int screenH, int gap, int margin) {
        int x = cursorX + gap;
        if (x + boxW > screenW - margin) x = cursorX - boxW - gap;
        int y = cursorY - boxH / 2;
        x = Math.max(margin, Math.min(x, screenW - boxW - margin));
        y = Math.max(margin, Math.min(y, screenH - boxH - margin));
        return new Rect(x, y, boxW, boxH);
    }
}
