/*
 * Arithmetic for a scrollable grid of cells: how many columns fit, how many rows the items need,
 * where each cell sits and which item lies under the mouse. Index, row and column conversions are
 * row-major. A row's vertical position and the row under the mouse come from ScrollMath, with a
 * pitch of cell height plus gap. Negative sizes and gaps count as 0 and cell sizes as at least 1,
 * so no division sees zero.
 */
package dev.calrilia.client.ui;

public final class GridMath {

    private GridMath() {}

    /**
     * Distance from the start of one cell to the start of the next.
     */
    public static int pitchX(int cellWidth, int gap) {
        return Math.max(1, cellWidth) + Math.max(0, gap);
    }

    public static int pitchY(int cellHeight, int gap) {
        return Math.max(1, cellHeight) + Math.max(0, gap);
    }

    public static int pitch(int cellSize, int gap) {
        return pitchX(cellSize, gap);
    }

    /**
     * The gap is added back because n cells need only n - 1 gaps. Width 100, cell 30 and gap 5
     * give (100 + 5) / 35 = 3 columns. The result is at least 1 even when nothing fits.
     */
    public static int columns(int viewWidth, int cellWidth, int gap) {
        int pitch = pitchX(cellWidth, gap);
        return Math.max(1, (Math.max(0, viewWidth) + Math.max(0, gap)) / pitch);
    }

    /**
     * Ceiling division: 7 items in 3 columns need 3 rows.
     */
    public static int rowCount(int itemCount, int columns) {
        if (itemCount <= 0) return 0;
        return (itemCount + Math.max(1, columns) - 1) / Math.max(1, columns);
    }

    /**
     * Height of the whole rows that fit, without the trailing gap. Available 100, cell 30 and gap
     * 5 give 3 rows and 3 * 35 - 5 = 100.
     */
    public static int rowsHeight(int available, int cellHeight, int gap) {
        return fittingRows(available, cellHeight, gap) * pitchY(cellHeight, gap) - Math.max(0, gap);
    }

    public static int fittingRows(int available, int minCellHeight, int gap) {
        int pitch = pitchY(minCellHeight, gap);
        return Math.max(1, (Math.max(0, available) + Math.max(0, gap)) / pitch);
    }

    /**
     * Shares the height left after the gutters evenly; 100 over 3 rows with gap 5 gives (100 - 10)
     * / 3 = 30.
     */
    public static int fillCellHeight(int available, int rows, int gap) {
        int n = Math.max(1, rows);
        int gutters = (n - 1) * Math.max(0, gap);
        return Math.max(1, (Math.max(0, available) - gutters) / n);
    }

    public static int rowOf(int index, int columns) {
        return index / Math.max(1, columns);
    }

    public static int columnOf(int index, int columns) {
        return index % Math.max(1, columns);
    }

    /**
     * Returns -1 for a position outside the grid or past the last item, such as the empty cells of
     * a partly filled last row.
     */
    public static int indexOf(int row, int column, int columns, int itemCount) {
        if (row < 0 || column < 0 || column >= Math.max(1, columns)) return -1;
        int index = row * Math.max(1, columns) + column;
        return index < itemCount ? index : -1;
    }

    public static int cellX(int column, int viewX, int cellWidth, int gap) {
        return viewX + column * pitchX(cellWidth, gap);
    }

    public static float cellY(int row, int viewY, int cellHeight, int gap, float offset) {
        return ScrollMath.rowTop(row, pitchY(cellHeight, gap), viewY, offset);
    }

    public static int tileX(int column, int viewX, int tileSize, int gap) {
        return cellX(column, viewX, tileSize, gap);
    }

    public static float tileY(int row, int viewY, int tileSize, int gap, float offset) {
        return cellY(row, viewY, tileSize, gap, offset);
    }

    /**
     * Returns -1 when there are no items or the pointer is outside the view horizontally. The row
     * lookup gets the scroll offset, the row count and the view's top and bottom edges, and a
     * negative result rejects the point. The column comes from truncating the horizontal offset by
     * the pitch, so a point in a gap counts as the cell to its left.
     */
    public static int indexAt(double mouseX, double mouseY, int viewX, int viewY,
                              int viewWidth, int viewHeight, int cellWidth, int cellHeight, int gap,
                              float offset, int itemCount) {
        int columns = columns(viewWidth, cellWidth, gap);
        int rows = rowCount(itemCount, columns);
        if (rows == 0) return -1;

        if (mouseX < viewX || mouseX >= viewX + Math.max(0, viewWidth)) return -1;

        int row = ScrollMath.indexAt(
                mouseY, viewY, pitchY(cellHeight, gap), offset, rows,
                viewY, viewY + Math.max(0, viewHeight));
        if (row < 0) return -1;

        int column = (int) ((mouseX - viewX) / pitchX(cellWidth, gap));
        return indexOf(row, column, columns, itemCount);
    }

    public static int indexAt(double mouseX, double mouseY, int viewX, int viewY,
                              int viewWidth, int viewHeight, int cellSize, int gap,
                              float offset, int itemCount) {
        return indexAt(mouseX, mouseY, viewX, viewY, viewWidth, viewHeight,
                cellSize, cellSize, gap, offset, itemCount);
    }
}
