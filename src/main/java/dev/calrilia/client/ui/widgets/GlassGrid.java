package dev.calrilia.client.ui.widgets;

import dev.calrilia.client.ui.Anim;
import dev.calrilia.client.ui.Draw;
import dev.calrilia.client.ui.GridMath;
import dev.calrilia.client.ui.Layout;
import dev.calrilia.client.ui.ScrollMath;
import dev.calrilia.client.ui.Scrollbar;
import dev.calrilia.client.ui.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Scrollable, selectable grid of tiles. The column count is either fixed or
 * derived from the cell size and the viewport width.
 */
public class GlassGrid<T> extends GlassWidget {

    /** Draws one tile into its bounds. */
    public interface TileRenderer<T> {
        /** {@code hover} is the 0..1 hover amount. */
        void renderTile(GuiGraphics graphics, T item, Layout.Rect tile,
                        int index, boolean selected, boolean hovered, float hover);
    }

    /**
     * Track width in pixels. viewport() reserves it plus 4 more, which leaves 2 px on each side of
     * the track.
     */
    private static final int SCROLLBAR_WIDTH = 5;
    /**
     * Rows per wheel notch. A delta of 1 with a 22 px pitch moves the target 44 px.
     */
    private static final float WHEEL_ROWS = 2f;

    private final TileRenderer<T> renderer;
    private final Anim.Transition scroll = new Anim.Transition(0f);

    private List<T> items = new ArrayList<>();

    private int cellWidth = 20;
    private int cellHeight = 20;
    /** When > 0, the grid lays out this many columns, sizing cells from the
     *  viewport width, instead of deriving the column count from {@link #cellWidth}. */
    private int fixedColumns;
    /** Distributes the panel's spare height across the visible rows so cells
     *  cover the panel instead of clustering at the top. */
    private boolean fillHeight;
    private int gap = 2;
    private int selected = -1;
    private int padding = 2;

    // Scroll intent + viewport scrollbar.
    private double scrollTarget;
    private final Scrollbar scrollbar = new Scrollbar();
    // Hover rail: the hovered index; each tile's hover amount falls off with
    // its distance to it.
    private final Anim.Transition hoverRail = new Anim.Transition(-1f);
    // Scrollbar thumb hover highlight.
    private final Anim.Transition scrollbarHover = new Anim.Transition(0f);

    /** Fires on click and on enter/space; arrow navigation only selects. */
    private IntConsumer onPick;

    private Component emptyMessage;

    public GlassGrid(int x, int y, int width, int height, TileRenderer<T> renderer) {
        super(x, y, width, height, Component.m_237119_());
        this.renderer = renderer;
    }

    /** Square tiles {@code n} screen pixels on a side (at least 8). */
    public GlassGrid<T> tileSize(int n) {
        this.cellWidth = Math.max(8, n);
        this.cellHeight = Math.max(8, n);
        return this;
    }

    /** Non-square cells. */
    public GlassGrid<T> cellSize(int width, int height) {
        this.cellWidth = Math.max(8, width);
        this.cellHeight = Math.max(8, height);
        return this;
    }

    /** Lays out exactly {@code n} columns instead of deriving the column count
     *  from the cell width. */
    public GlassGrid<T> columns(int n) {
        this.fixedColumns = Math.max(1, n);
        return this;
    }

    /** Fills the panel's spare height across the visible rows: the cell height
     *  is derived from the viewport rather than the fixed {@link #cellHeight},
     *  so the rows spread to cover the panel instead of clustering at the top. */
    public GlassGrid<T> fillHeight(boolean fill) {
        this.fillHeight = fill;
        return this;
    }

    /** Pixels between adjacent cells in both axes. */
    public GlassGrid<T> gap(int gap) {
        this.gap = Math.max(0, gap);
        return this;
    }

    public GlassGrid<T> emptyMessage(Component message) {
        this.emptyMessage = message;
        return this;
    }

    public GlassGrid<T> onPick(IntConsumer listener) {
        this.onPick = listener;
        return this;
    }

    public void setItems(List<T> newItems) {
        // The list is always copied, so later changes to the caller's list do not reach the grid.
        // A null argument becomes an empty list.
        List<T> replacement = newItems == null ? new ArrayList<>() : new ArrayList<>(newItems);
        boolean sameCount = replacement.size() == this.items.size();
        this.items = replacement;
        // A different count clears the selection and snaps the scroll to the top without easing.
        // An equal count keeps the selection even when the items themselves differ.
        if (!sameCount) {
            this.selected = -1;
            this.scrollTarget = 0;
            scroll.snap(0f);
        } else {
            clampScroll();
            scroll.snap((float) scrollTarget);
        }
    }

    public List<T> items() {
        return items;
    }

    public int selectedIndex() {
        return selected;
    }

    /** Selects without firing {@link #onPick} and scrolls the cell into view. */
    public void select(int index) {
        // -1 clears the selection. Any other out-of-range index is ignored and leaves the
        // selection unchanged.
        if (index < -1 || index >= items.size()) return;
        this.selected = index;
        if (index >= 0) {
            Layout.Rect vp = viewport();
            // Revealing works in rows: index 9 with 4 columns is row 2. The max guards the
            // division when no column fits.
            scrollTarget = ScrollMath.revealOffset(index / Math.max(1, columns()), pitchY(),
                    padding, vp.h(), (float) scrollTarget, maxScroll());
            clampScroll();
        }
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    // ── Layout geometry ──

    /** Stride between cells in x = tile + gap. */
    private int pitchX() {
        return GridMath.pitchX(cellWidth(), gap);
    }

    /** The effective tile width: the fixed size for derived-column grids, or the
     *  viewport-derived size for fixed-column grids (so the cells span the width). */
    private int cellWidth() {
        // Derived-column grids keep the configured width whatever the viewport width is.
        if (fixedColumns <= 0) return cellWidth;
        int usable = viewport().w();
        // Width 100, 4 columns, gap 2 gives (100 - 6) / 4 = 23. Pixels left over from the integer
        // division stay unused on the right. The result is never below 8, so a very narrow
        // viewport can be exceeded.
        return Math.max(8, (usable - (fixedColumns - 1) * gap) / fixedColumns);
    }

    /** The effective tile height: the fixed size, unless {@link #fillHeight} is
     *  on, in which case the rows are stretched to split the viewport's spare
     *  height among the visible row count. */
    private int effectiveCellHeight() {
        if (!fillHeight) return cellHeight;
        // This depends only on m_93694_() and padding, never on the item count, so stretched rows
        // keep their height as items are added.
        int room = Math.max(1, m_93694_() - 2 * padding);
        int rows = GridMath.fittingRows(room, cellHeight, gap);
        return GridMath.fillCellHeight(room, rows, gap);
    }

    /** Stride between cells in y = cell + gap (stretched cell when filling). */
    private int pitchY() {
        return GridMath.pitchY(effectiveCellHeight(), gap);
    }

    private int columns() {
        return fixedColumns > 0 ? fixedColumns
                : GridMath.columns(viewport().w(), cellWidth, gap);
    }

    private int rowCount() {
        return GridMath.rowCount(items.size(), columns());
    }

    private int contentHeight() {
        return ScrollMath.contentHeight(rowCount(), pitchY(), padding);
    }

    private int maxScroll() {
        return ScrollMath.maxScroll(rowCount(), pitchY(), padding, m_93694_());
    }

    private void clampScroll() {
        scrollTarget = ScrollMath.clamp((float) scrollTarget, maxScroll());
    }

    /** The padded viewport interior tile area, leaving room for the scrollbar. */
    private Layout.Rect viewport() {
        // Scrollbar room is reserved even when nothing scrolls, so tiles do not shift sideways
        // when the item count crosses the scroll threshold.
        return new Layout.Rect(m_252754_() + padding, m_252907_() + padding,
                Math.max(1, m_5711_() - 2 * padding - SCROLLBAR_WIDTH - 4),
                Math.max(1, m_93694_() - 2 * padding));
    }

    private Layout.Rect scrollbarTrack(Layout.Rect vp) {
        return new Layout.Rect(vp.right() + 2, vp.y(), SCROLLBAR_WIDTH, vp.h());
    }

    /** Tile bounds for index, translated by the scroll offset. */
    private Layout.Rect cellRect(int index, float offset) {
        Layout.Rect vp = viewport();
        int columns = columns();
        int ch = effectiveCellHeight();
        return new Layout.Rect(
                GridMath.cellX(GridMath.columnOf(index, columns), vp.x(), cellWidth(), gap),
                Math.round(GridMath.cellY(GridMath.rowOf(index, columns), vp.y(), ch, gap, offset)),
                cellWidth(), ch);
    }

    /** Item index under the cursor, or -1 when no tile is there. */
    public int indexAt(double mouseX, double mouseY) {
        Layout.Rect vp = viewport();
        return GridMath.indexAt(mouseX, mouseY, vp.x(), vp.y(), vp.w(), vp.h(),
                cellWidth(), effectiveCellHeight(), gap, scroll.value(), items.size());
    }

    // ─── input ──────────────────────────────────────────────────────────────────

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!this.f_93623_ || !this.f_93624_ || button != 0) return false;
        if (!m_93680_(mouseX, mouseY)) return false;
        m_93692_(true);

        Layout.Rect vp = viewport();
        // The grab zone starts 8 px left of the track, but never inside the tile area, so a click
        // on a tile's rightmost pixels still picks the tile.
        int barX = Math.max(vp.right(), scrollbarTrack(vp).x() - 8);   // click slop
        if (maxScroll() > 0 && mouseX >= barX) {
            scrollTarget = scrollbar.press(mouseY, vp.y(), vp.h(), contentHeight(),
                    maxScroll(), (float) scrollTarget);
            clampScroll();
            return true;
        }

        int index = indexAt(mouseX, mouseY);
        if (index < 0) return false;   // clicks outside tiles are not claimed
        // A click always fires onPick, even on the tile that is already selected. It does not
        // scroll the tile into view.
        selected = index;
        if (onPick != null) onPick.accept(index);
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!this.f_93623_ || !this.f_93624_ || items.isEmpty()) return super.m_7933_(keyCode, scanCode, modifiers);
        int columns = Math.max(1, columns());
        return switch (keyCode) {
            // LEFT with nothing selected, or from index 0, targets -1, which moveSelection clamps
            // to 0.
            case GLFW.GLFW_KEY_LEFT -> moveSelection(selected <= 0 ? -1 : selected - 1);
            case GLFW.GLFW_KEY_RIGHT -> moveSelection(selected < 0 ? 0 : selected + 1);
            // UP in the first row clamps to index 0 instead of staying put. DOWN in the last row
            // clamps to the last item: with 10 items and 4 columns, 7 + 4 = 11 becomes 9.
            case GLFW.GLFW_KEY_UP -> moveSelection(selected < 0 ? 0 : selected - columns);
            case GLFW.GLFW_KEY_DOWN -> moveSelection(selected < 0 ? 0 : selected + columns);
            case GLFW.GLFW_KEY_HOME -> moveSelection(0);
            case GLFW.GLFW_KEY_END -> moveSelection(items.size() - 1);
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_SPACE -> {
                // Without a selection or a listener the key is reported as unhandled.
                if (selected < 0 || onPick == null) yield false;
                m_7435_(Minecraft.m_91087_().m_91106_());
                onPick.accept(selected);
                yield true;
            }
            default -> super.m_7933_(keyCode, scanCode, modifiers);
        };
    }

    private boolean moveSelection(int index) {
        // Out-of-range targets are clamped into the list. A move that lands on the current index
        // reports the key as unhandled.
        int next = Math.max(0, Math.min(items.size() - 1, index));
        if (next == selected) return false;
        select(next);   // select() already scrolls the new cell into view
        return true;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button != 0 || !scrollbar.isDragging()) return false;
        Layout.Rect vp = viewport();
        scrollTarget = scrollbar.drag(mouseY, vp.y(), vp.h(), contentHeight(),
                maxScroll(), (float) scrollTarget);
        clampScroll();
        return true;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button != 0 || !scrollbar.isDragging()) return false;
        scrollbar.release();
        return true;
    }

    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (!this.f_93623_ || !this.f_93624_ || !m_5953_(mouseX, mouseY) || maxScroll() <= 0) return false;
        // A positive delta lowers the target, which moves the view toward the top.
        scrollTarget -= delta * pitchY() * WHEEL_ROWS;
        clampScroll();
        return true;
    }

    // ─── render ─────────────────────────────────────────────────────────────────

    @Override
    protected void draw(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Layout.Rect r = new Layout.Rect(m_252754_(), m_252907_(), m_5711_(), m_93694_());
        long ms = now();
        float en = disabledAmount();
        drawFocusRing(g, r, 10, en);

        // Re-clamped every frame because the item count and the widget size can change between
        // input events.
        clampScroll();
        // During a drag the offset follows the target directly, so the thumb stays under the
        // pointer. Otherwise it eases over 60 ms.
        if (scrollbar.isDragging()) scroll.snap((float) scrollTarget);
        else scroll.to((float) scrollTarget, Theme.DURATION_SCROLL_MS, ms);
        float offset = scroll.at(ms);

        Layout.Rect vp = viewport();

        if (items.isEmpty()) {
            if (emptyMessage != null) {
                g.m_280137_(font(), emptyMessage.getString(), r.centerX(), r.centerY() - 4,
                        Theme.fade(Theme.TEXT_DIM, en));
            }
            // This returns before the clip below is opened, so the clip is never left unbalanced.
            hoverRail.snap(-1f);
            return;
        }

        int hovered = this.f_93623_ ? indexAt(mouseX, mouseY) : -1;
        // The rail is snapped, not eased, and rail is the integer hovered index. Hover is
        // therefore 1 on that tile and 0 on every other tile, neighbours included.
        hoverRail.snap(hovered);
        float rail = hovered;

        // Pairs with m_280618_() below. Tiles drawn in between are cut at the viewport edges, so
        // the thumb is drawn after it.
        g.m_280588_(vp.x(), vp.y(), vp.right(), vp.bottom());

        // Only rows that meet the viewport are drawn.
        int first = ScrollMath.firstVisibleRow(rowCount(), pitchY(), offset, vp.h());
        int last = ScrollMath.lastVisibleRow(rowCount(), pitchY(), offset, vp.h());
        int columns = columns();
        for (int row = first; row <= last; row++) {
            for (int col = 0; col < columns; col++) {
                int index = row * columns + col;
                // The last row may be partly filled.
                if (index >= items.size()) break;
                Layout.Rect cell = cellRect(index, offset);
                float hover = hovered < 0 ? 0f
                        : Math.max(0f, 1f - Math.abs(rail - index));
                renderer.renderTile(g, items.get(index), cell, index,
                        index == selected, hover > 0.5f, hover);
            }
        }

        g.m_280618_();

        int max = maxScroll();
        if (max > 0) {
            Layout.Rect track = scrollbarTrack(vp);
            boolean grabZone = m_5953_(mouseX, mouseY) && mouseX >= track.x() - 4;
            scrollbarHover.to(grabZone || scrollbar.isDragging(), Theme.DURATION_HOVER_MS, ms);
            // The thumb is at least 12 px tall.
            int thumb = ScrollMath.thumbHeight(track.h(), contentHeight(), ScrollMath.MIN_THUMB);
            int thumbY = ScrollMath.thumbTop(track.y(), track.h(), thumb, offset, max);
            // Thumb alpha runs from 0.25 to 0.75 times en as the hover transition goes from 0 to
            // 1.
            Draw.roundedRect(g, track.x(), thumbY, track.w(), thumb, 3,
                    Theme.fade(1728053247, en * (0.25f + 0.5f * scrollbarHover.at(ms))));
        }

        // When f_93623_ is false, a rounded overlay at 0.35 fade is drawn over the whole widget,
        // tiles included.
        if (!this.f_93623_) {
            Draw.roundedRect(g, r.x(), r.y(), r.w(), r.h(), 10, Theme.fade(Theme.GLASS_BODY, 0.35f));
        }
    }
}
