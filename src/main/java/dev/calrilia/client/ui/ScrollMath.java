package dev.calrilia.client.ui;

/**
 * Pure helpers for a fixed-row-height scrolling list: the math that turns a scroll offset and a row
 * height into what to draw, where to hit-test, and how tall to draw the scrollbar thumb. Every row is
 * assumed to have the same height.
 */
public final class ScrollMath {
    /** The floor for the thumb so it stays grabbable on long lists. */
    public static final int MIN_THUMB = 12;

    /**
     * Static helpers only; never instantiated.
     */
    private ScrollMath() {
    }

    /** The (possibly fractional) screen-space top y of row {@code index}. */
    public static float rowTop(final int index, final int rowHeight, final int contentTop, final float scrollOffset) {
        // Widens the index to float and uses the fractional overload.
        return rowTop((float) index, rowHeight, contentTop, scrollOffset);
    }

    /** The screen-space top y of a fractional row position. */
    public static float rowTop(final float index, final int rowHeight, final int contentTop, final float scrollOffset) {
        // Example: index 3, rowHeight 22, contentTop 40, offset 30 gives 40 + 66 - 30 = 76.
        return contentTop + index * rowHeight - scrollOffset;
    }

    /** The first fully-or-partly visible row, with one row of overscan so a mid-scroll edge never pops. */
    public static int firstVisibleRow(final int rowCount, final int rowHeight, final float scrollOffset, final int viewHeight) {
        // Guards the division below. Returning 0 while lastVisibleRow returns -1 makes a
        // first..last loop run zero times.
        if (rowCount <= 0 || rowHeight <= 0) {
            return 0;
        }
        // Floor rather than truncate so negative offsets round down; max(0,...) turns the -1 of the
        // overscan into 0 and the min keeps it in range.
        final int strict = (int) Math.floor(scrollOffset / rowHeight);
        // Example: offset 50, rowHeight 22 gives strict 2, so the first drawn row is 1.
        return Math.max(0, Math.min(rowCount - 1, strict - 1));
    }

    /** The last visible row inclusive; -1 when there are no rows. */
    public static int lastVisibleRow(final int rowCount, final int rowHeight, final float scrollOffset, final int viewHeight) {
        if (rowCount <= 0 || rowHeight <= 0) {
            return -1;
        }
        final int first = firstVisibleRow(rowCount, rowHeight, scrollOffset, viewHeight);
        // Truncating division can undercount the partly visible rows. Example: viewHeight 100,
        // rowHeight 22 gives 4 + 3 = 7, so first row 1 draws through row 8.
        final int rowsInView = viewHeight / rowHeight + 3;
        // Never below first and never past the last row.
        return Math.max(first, Math.min(rowCount - 1, first + rowsInView));
    }

    /** Hit-test: the row index under {@code mouseY}, or -1 when outside the viewport or past the last row. */
    public static int indexAt(final double mouseY,
            final int contentTop,
            final int rowHeight,
            final float scrollOffset,
            final int rowCount,
            final int viewTop,
            final int viewBottom) {
        // viewTop is inclusive and viewBottom exclusive, so adjacent viewports never both claim a
        // pixel.
        if (rowHeight <= 0 || rowCount <= 0 || mouseY < viewTop || mouseY >= viewBottom) {
            return -1;
        }
        // Floor, not truncation, so a point a little above row 0 gives -1 instead of 0. Example:
        // mouseY 100, contentTop 40, offset 30, rowHeight 22 gives floor(4.09) = row 4.
        final int index = (int) Math.floor((mouseY - contentTop + scrollOffset) / rowHeight);
        return index < 0 || index >= rowCount ? -1 : index;
    }

    /** The farthest the list may scroll; never negative. */
    public static int maxScroll(final int rowCount, final int rowHeight, final int topPadding, final int viewHeight) {
        // Example: 10 rows of 22 with padding 4 is 228 tall, so a 200-high view scrolls 28.
        return Math.max(0, contentHeight(rowCount, rowHeight, topPadding) - viewHeight);
    }

    /** Total inner height: the rows plus leading and trailing breathing room so the bottom row never hugs the edge. */
    public static int contentHeight(final int rowCount, final int rowHeight, final int topPadding) {
        // Negative counts and padding count as zero. Padding is added twice, above and below the
        // rows.
        return Math.max(0, rowCount) * rowHeight + 2 * Math.max(0, topPadding);
    }

    /** Lock an offset into range; tolerates a zero or negative, never scrolls past the ends. */
    public static float clamp(final float target, final int maxScroll) {
        // A negative maxScroll is treated as 0, so the result is always inside 0..max.
        final int max = Math.max(0, maxScroll);
        return Math.min(max, Math.max(0f, target));
    }

    /** The offset that brings {@code index} into view, moving as little as possible, then locked into range. */
    public static float revealOffset(final int index,
            final int rowHeight,
            final int topPadding,
            final int viewHeight,
            final float currentOffset,
            final int maxScroll) {
        // A negative index or bad row height leaves the offset as is, only re-clamped.
        if (rowHeight <= 0 || index < 0) {
            return clamp(currentOffset, maxScroll);
        }
        // Example: index 5, rowHeight 22 is 110. With offset 0 and view 100, the row overhangs, so
        // the target is 110 + 22 - 100 = 32.
        final float rowTopInContent = index * (float) rowHeight;
        float target = currentOffset;
        // Rows above the view align to the top edge and rows below to the bottom edge. A row
        // already in view keeps the current offset.
        if (rowTopInContent < currentOffset) {
            target = rowTopInContent;
        } else if (rowTopInContent + rowHeight > currentOffset + viewHeight) {
            target = rowTopInContent + rowHeight - viewHeight;
        }
        return clamp(target, maxScroll);
    }

    /** Proportional thumb height, never below {@code minThumb} and never above the track; a fitting list fills the track. */
    public static int thumbHeight(final int trackHeight, final int contentHeight, final int minThumb) {
        if (trackHeight <= 0 || contentHeight <= 0) {
            // Without a usable track or content, the result is minThumb, but never below 1.
            return Math.max(1, minThumb);
        }
        if (contentHeight <= trackHeight) {
            return trackHeight;
        }
        // Example: track 100, content 400 gives 100 * 0.25 = 25.
        final int proportional = Math.round(trackHeight * (trackHeight / (float) contentHeight));
        // The lower bound applies first, so a minThumb taller than the track is still capped at
        // the track.
        return Math.min(trackHeight, Math.max(Math.max(1, minThumb), proportional));
    }

    /** The thumb's top y: the track top when there is nothing to scroll or the thumb fills the track, else interpolated on scroll fraction. */
    public static int thumbTop(final int trackTop, final int trackHeight, final int thumbHeight, final float scrollOffset, final int maxScroll) {
        // How far the thumb top can move inside the track.
        final int travel = Math.max(0, trackHeight - thumbHeight);
        if (maxScroll <= 0 || travel == 0) {
            return trackTop;
        }
        // Out-of-range offsets pin the thumb to an end. Example: trackTop 10, travel 75, offset 14
        // of max 28 gives 10 + round(37.5) = 48.
        final float fraction = Math.min(1f, Math.max(0f, scrollOffset / maxScroll));
        return trackTop + Math.round(travel * fraction);
    }

    /** The scroll offset for a thumb top y: 0 when the thumb fills the track, else the inverse of {@link #thumbTop}, locked into range (drag and click-jump). */
    public static float offsetForThumbTop(final int thumbTop, final int trackTop, final int trackHeight, final int thumbHeight, final int maxScroll) {
        final int travel = Math.max(0, trackHeight - thumbHeight);
        // Also guards the division below.
        if (travel == 0) {
            return 0f;
        }
        // Inverse of the thumbTop example: (48 - 10) / 75 * 28 is about 14.2. A cursor past either
        // end gives a fraction outside 0..1, which clamp pulls back.
        final float fraction = (thumbTop - trackTop) / (float) travel;
        return clamp(fraction * Math.max(0, maxScroll), maxScroll);
    }
}
