package dev.calrilia.client.ui;

/**
 * The drag state and math for a scrollbar thumb. Press on the rail to jump there and start a drag;
 * press on the thumb to start a drag without jumping; while held, the offset follows the cursor
 * preserving the grab offset; releasing ends it. A fitting list (no range) never scrolls. The y-maths
 * stay in {@link ScrollMath} so this holds only the cursor logic.
 */
public final class Scrollbar {
    /**
     * True from press until release, even for a list with nothing to scroll.
     */
    private boolean dragging;
    /**
     * Distance from the thumb top to the cursor at press time, kept so the thumb does not jump
     * while dragging.
     */
    private double grabOffset;

    public boolean isDragging() {
        return this.dragging;
    }

    public void release() {
        this.dragging = false;
    }

    /** Start a drag at {@code cursorY} and return the resulting offset: jump the thumb to the cursor on the rail, keep the offset under the thumb. */
    public float press(final double cursorY, final int trackTop, final int trackHeight, final int contentHeight, final int maxScroll, final float scrollOffset) {
        this.dragging = true;
        // The drag still counts as started, so drag() keeps returning 0 until release.
        if (maxScroll <= 0) {
            this.grabOffset = 0;
            return 0f;
        }
        final int thumbHeight = ScrollMath.thumbHeight(trackHeight, contentHeight, ScrollMath.MIN_THUMB);
        final int top = ScrollMath.thumbTop(trackTop, trackHeight, thumbHeight, scrollOffset, maxScroll);
        // Example: thumb top 40, cursor 45 gives grabOffset 5. Dragging to 65 then puts the thumb
        // top at 60.
        if (cursorY >= top && cursorY < top + thumbHeight) {
            this.grabOffset = cursorY - top;
            return scrollOffset;
        }
        // A press on the rail centres the thumb under the cursor before following it.
        this.grabOffset = thumbHeight / 2.0;
        return offsetFor(cursorY, trackTop, trackHeight, thumbHeight, maxScroll);
    }

    /** Follow the cursor while dragging; returns the offset unchanged if not dragging, 0 for a fitting list. */
    public float drag(final double cursorY, final int trackTop, final int trackHeight, final int contentHeight, final int maxScroll, final float scrollOffset) {
        if (!this.dragging) {
            return scrollOffset;
        }
        if (maxScroll <= 0) {
            return 0f;
        }
        final int thumbHeight = ScrollMath.thumbHeight(trackHeight, contentHeight, ScrollMath.MIN_THUMB);
        return offsetFor(cursorY, trackTop, trackHeight, thumbHeight, maxScroll);
    }

    private float offsetFor(final double cursorY, final int trackTop, final int trackHeight, final int thumbHeight, final int maxScroll) {
        // Rounded to a whole pixel before the inverse mapping.
        final int thumbTop = (int) Math.round(cursorY - this.grabOffset);
        return ScrollMath.offsetForThumbTop(thumbTop, trackTop, trackHeight, thumbHeight, maxScroll);
    }
}
