/*
 * Shows one row per item in a vertically scrolling list, and turns clicks, drags, wheel turns and
 * keys into selection, activation and scroll changes. The input handlers only change scrollTarget
 * and the selected index. draw() then re-clamps the target, eases the displayed offset toward it
 * (or snaps it while the scrollbar is dragged), and paints the hover rail, the row backgrounds,
 * the caller's row content and the thumb from that offset. Geometry is recomputed from rowHeight,
 * padding and the widget bounds on every call, so layout follows a resize with nothing cached.
 */
package dev.calrilia.client.ui.widgets;

import dev.calrilia.client.ui.Anim;
import dev.calrilia.client.ui.Draw;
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
 * Scrollable, selectable row list:
 * <ul>
 *   <li>eased scrolling with the intent clamped to the valid range and a
 *       draggable scrollbar;</li>
 *   <li>rows clipped to the viewport interior;</li>
 *   <li>select-on-click, second-click activation routed to a callback;</li>
 *   <li>keyboard: up/down/home/end with select-into-view.</li>
 * </ul>
 */
public class GlassList<T> extends GlassWidget {

    /** Draws one row's content over the common row chrome. */
    public interface RowRenderer<T> {
        /** {@code hover} is the eased 0..1 hover amount. */
        void renderRow(GuiGraphics graphics, T item, Layout.Rect row,
                       int index, boolean selected, boolean hovered, float hover);
    }

    private static final int SCROLLBAR_WIDTH = 5;
    /**
     * Each wheel notch moves delta * rowHeight * 2 pixels; with rowHeight 20 and delta 1 the
     * target drops by 40, which scrolls up.
     */
    private static final float WHEEL_ROWS = 2.0f;

    private final RowRenderer<T> renderer;
    /**
     * Displayed offset. indexAt reads scroll.value() rather than scrollTarget, so hit testing uses
     * the transition's value, not the intended position.
     */
    private final Anim.Transition scroll = new Anim.Transition(0f);
    /**
     * Fractional row index where the hover highlight sits; -1 means none, and draw() checks rail >
     * -1 before painting it.
     */
    private final Anim.Transition hoverRail = new Anim.Transition(-1f);
    /**
     * Hover strength from 0 to 1. It scales both the rail's opacity and each row's hover amount.
     */
    private final Anim.Transition hoverFade = new Anim.Transition(0f);
    // Last row under the pointer; the rail holds it while the hover fades out.
    private int lastHovered = -1;
    /**
     * Scales the thumb alpha as 0.25 + 0.5 * value, so the thumb goes from 0.25 when idle to 0.75
     * when hovered or dragged.
     */
    private final Anim.Transition scrollbarHover = new Anim.Transition(0f);

    private List<T> items = new ArrayList<>();

    /**
     * Also the scroll unit for reveal and the wheel; rowHeight() keeps it at least 8.
     */
    private int rowHeight = Theme.ROW_HEIGHT;
    /**
     * -1 means no selection; select() accepts only -1 through size - 1.
     */
    private int selected = -1;
    private int padding = 2;
    /**
     * Intended offset in pixels. clampScroll() runs after every input change and again in draw().
     */
    private double scrollTarget;
    private final Scrollbar scrollbar = new Scrollbar();

    /** Set false for a display-only list: no selection, hover or keyboard input. */
    private boolean interactive = true;

    private IntConsumer onSelect;
    /**
     * Fires on a click on the row that is already selected, and on Enter, keypad Enter or Space,
     * but only while a row is selected.
     */
    private IntConsumer onActivate;
    /** Fires when keyboard navigation (up/down/home/end) moves the selection —
     *  distinct from {@link #onSelect}, which is mouse-click selection. */
    private IntConsumer onHighlight;

    private Component emptyMessage;

    public GlassList(int x, int y, int width, int height, RowRenderer<T> renderer) {
        super(x, y, width, height, Component.m_237119_());
        this.renderer = renderer;
    }

    public GlassList<T> interactive(boolean interactive) {
        this.interactive = interactive;
        return this;
    }

    public boolean isInteractive() {
        return interactive;
    }

    public GlassList<T> rowHeight(int rowHeight) {
        this.rowHeight = Math.max(8, rowHeight);
        return this;
    }

    public GlassList<T> padding(int padding) {
        this.padding = Math.max(0, padding);
        return this;
    }

    public GlassList<T> emptyMessage(Component message) {
        this.emptyMessage = message;
        return this;
    }

    public GlassList<T> onSelect(IntConsumer listener) {
        this.onSelect = listener;
        return this;
    }

    public GlassList<T> onActivate(IntConsumer listener) {
        this.onActivate = listener;
        return this;
    }

    public GlassList<T> onHighlight(IntConsumer listener) {
        this.onHighlight = listener;
        return this;
    }

    public void setItems(List<T> newItems) {
        // Copies the given list, so later edits to the caller's list do not reach the widget; null
        // becomes an empty list.
        List<T> replacement = newItems == null ? new ArrayList<>() : new ArrayList<>(newItems);
        boolean sameCount = replacement.size() == this.items.size();
        this.items = replacement;
        if (!sameCount) {
            // A new list invalidates the old indices — selection and scroll
            // would otherwise point at whatever row slides into their place.
            this.selected = -1;
            this.scrollTarget = 0;
            scroll.snap(0f);
        } else {
            // Same shape: keep the reading position and the selection, but
            // re-clamp and snap the scroll to the target.
            clampScroll();
            scroll.snap((float) scrollTarget);
        }
    }

    /** Replaces one row in place. */
    public void update(int index, T item) {
        // An out-of-range index is ignored. The count never changes here, so selection and scroll
        // stay as they are.
        if (index < 0 || index >= items.size()) return;
        items.set(index, item);
    }

    /**
     * Returns the internal copy itself; edits made through it skip the resets that setItems()
     * does.
     */
    public List<T> items() {
        return items;
    }

    public int selectedIndex() {
        return selected;
    }

    public T selectedItem() {
        // Null both when nothing is selected and when the index is past the end of the list.
        return selected >= 0 && selected < items.size() ? items.get(selected) : null;
    }

    public void select(int index) {
        // Sets the index only: no scrolling and no callbacks. -1 clears the selection.
        if (index < -1 || index >= items.size()) return;
        this.selected = index;
    }

    /** Select and bring into view. */
    public void selectAndReveal(int index) {
        select(index);
        // Clearing the selection leaves the scroll position where it is.
        if (index < 0) return;
        // The visible height passed is m_93694_() minus both paddings, which matches vp.h() apart
        // from its floor of 1.
        scrollTarget = ScrollMath.revealOffset(index, rowHeight, padding,
                m_93694_() - 2 * padding, (float) scrollTarget, maxScroll());
        clampScroll();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    private int contentHeight() {
        return ScrollMath.contentHeight(items.size(), rowHeight, padding);
    }

    private int maxScroll() {
        // Uses the full m_93694_(), not the padded height. It does not depend on width, so
        // viewport() can call it without a cycle.
        return ScrollMath.maxScroll(items.size(), rowHeight, padding, m_93694_());
    }

    private void clampScroll() {
        scrollTarget = ScrollMath.clamp((float) scrollTarget, maxScroll());
    }

    /** The padded viewport interior; narrows when the scrollbar claims space. */
    private Layout.Rect viewport() {
        // Reserves 9 px (a 5 px track plus 4 px of space) only when content overflows. For
        // example, width 200 with padding 2 gives rows 196 px wide, or 187 px when the scrollbar
        // shows.
        int scrollbarWidth = maxScroll() > 0 ? SCROLLBAR_WIDTH + 4 : 0;
        return new Layout.Rect(
                m_252754_() + padding,
                m_252907_() + padding,
                Math.max(1, m_5711_() - 2 * padding - scrollbarWidth),
                Math.max(1, m_93694_() - 2 * padding));
    }

    /**
     * Measures from m_252907_() + padding, the same origin as vp.y(). A fractional index lets the
     * hover rail sit between two rows.
     */
    private float rowTop(float index, float offset) {
        return ScrollMath.rowTop(index, rowHeight, m_252907_() + padding, offset);
    }

    /** Row index under the cursor, or -1. */
    public int indexAt(double mouseX, double mouseY) {
        Layout.Rect vp = viewport();
        // Points beside the rows, including the scrollbar strip, hit no row.
        if (mouseX < vp.x() || mouseX >= vp.right()) return -1;
        return ScrollMath.indexAt(mouseY, m_252907_() + padding, rowHeight,
                scroll.value(), items.size(), vp.y(), vp.bottom());
    }

    private Layout.Rect scrollbarTrack(Layout.Rect vp) {
        // The track runs from 2 px to 7 px past vp.right(), inside the 9 px that viewport()
        // reserves.
        return new Layout.Rect(vp.right() + 2, vp.y(), SCROLLBAR_WIDTH, vp.h());
    }

    // ─── input ──────────────────────────────────────────────────────────────────

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Display-only lists and every button except button 0 leave clicks unclaimed.
        if (!this.interactive || !this.f_93623_ || !this.f_93624_ || button != 0) return false;
        if (!m_93680_(mouseX, mouseY)) return false;
        // Runs for any left click inside the widget, even one that lands between rows.
        m_93692_(true);

        Layout.Rect vp = viewport();
        // Scrollbar grab zone: the track plus a lateral slop, which stops at the rows' edge.
        int barX = Math.max(vp.right(), scrollbarTrack(vp).x() - 8);
        // Example: if vp.right() is 187, the track starts at 189, and 189 - 8 = 181; the max keeps
        // the zone at 187, so clicks on the rows' own pixels still reach the rows.
        if (maxScroll() > 0 && mouseX >= barX) {
            scrollTarget = scrollbar.press(mouseY, vp.y(), vp.h(), contentHeight(),
                    maxScroll(), (float) scrollTarget);
            clampScroll();
            return true;
        }

        int index = indexAt(mouseX, mouseY);
        // Clicks below the last row or outside the rows return false so other widgets can take
        // them.
        if (index < 0) return false;

        // Has to be read before selected is overwritten, or every click would count as a second
        // click.
        boolean wasSelected = index == selected;
        selected = index;
        if (onSelect != null) onSelect.accept(index);
        // The second click on an already-selected row activates it (double-click).
        if (wasSelected && onActivate != null) onActivate.accept(index);
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Non-interactive or empty lists, or f_93623_/f_93624_ being false, pass every key to the
        // superclass.
        if (!this.interactive || !this.f_93623_ || !this.f_93624_ || items.isEmpty()) return super.m_7933_(keyCode, scanCode, modifiers);
        return switch (keyCode) {
            // Up from row 0 or from no selection passes -1, which moveSelection rejects, so the
            // key is not consumed. Down from no selection goes to row 0.
            case GLFW.GLFW_KEY_UP -> moveSelection(selected <= 0 ? -1 : selected - 1);
            case GLFW.GLFW_KEY_DOWN -> moveSelection(selected < 0 ? 0 : selected + 1);
            case GLFW.GLFW_KEY_HOME -> moveSelection(0);
            case GLFW.GLFW_KEY_END -> moveSelection(items.size() - 1);
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_SPACE -> {
                // Without a selection or a listener the key is left unconsumed.
                if (selected < 0 || onActivate == null) yield false;
                m_7435_(Minecraft.m_91087_().m_91106_());
                onActivate.accept(selected);
                yield true;
            }
            default -> super.m_7933_(keyCode, scanCode, modifiers);
        };
    }

    private boolean moveSelection(int index) {
        // Rejects out-of-range targets instead of clamping them, so Down or End on the last row
        // returns false and onHighlight does not fire.
        if (index < 0 || index >= items.size() || index == selected) return false;
        selectAndReveal(index);
        // Keyboard moves fire onHighlight but never onSelect.
        if (onHighlight != null) onHighlight.accept(index);
        return true;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Only drags of the scrollbar are handled; drags that start on rows are ignored.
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
        // Does not check interactive, so display-only lists still scroll with the wheel.
        if (!this.f_93623_ || !this.f_93624_ || !m_5953_(mouseX, mouseY) || maxScroll() <= 0) return false;
        scrollTarget -= delta * rowHeight * WHEEL_ROWS;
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

        // maxScroll can change between input events, for example when m_93694_() changes, so the
        // target is clamped again before easing.
        clampScroll();
        // While dragging, the offset snaps so the thumb stays under the pointer without easing
        // lag.
        if (scrollbar.isDragging()) scroll.snap((float) scrollTarget);
        else scroll.to((float) scrollTarget, Theme.DURATION_SCROLL_MS, ms);
        float offset = scroll.at(ms);

        Layout.Rect vp = viewport();

        if (items.isEmpty()) {
            if (emptyMessage != null) {
                g.m_280137_(font(), emptyMessage.getString(), r.centerX(), r.centerY() - 4,
                        Theme.fade(Theme.TEXT_DIM, en));
            }
            // Reset so that, when items return, the rail does not ease in from a stale row.
            hoverRail.snap(-1f);
            hoverFade.snap(0f);
            lastHovered = -1;
            return;
        }

        // Hover is tracked only when f_93623_ is true and the list is interactive.
        int hovered = this.f_93623_ && this.interactive ? indexAt(mouseX, mouseY) : -1;
        if (hovered >= 0) lastHovered = hovered;
        // The rail keeps the last row under the pointer as its target, so the
        // highlight fades out in place instead of snapping to -1.
        if (hovered >= 0) hoverRail.to(hovered, Theme.DURATION_HOVER_MS, ms);
        else hoverRail.snap(lastHovered);
        // The fade eases separately from the rail's position, so leaving the list dims the
        // highlight where it last was.
        hoverFade.to(hovered >= 0 ? 1f : 0f, Theme.DURATION_HOVER_MS, ms);
        float rail = hoverRail.at(ms);
        float railAmount = hoverFade.at(ms);

        // Clip rows to the viewport.
        g.m_280588_(vp.x(), vp.y(), vp.right(), vp.bottom());

        // Hover rail first (eased between rows), then each row's selection or
        // alternate-row shading under its content.
        if (rail > -1f && railAmount > 0.01f) {
            // Painted before the rows, so the selection and alternate-row fills and the row
            // content draw over it.
            Draw.roundedRect(g, vp.x(), Math.round(rowTop(rail, offset)),
                    vp.w(), rowHeight, 7, Theme.fade(452984831, en * 0.7f * railAmount));
        }

        // Only rows that meet the viewport are visited; the scissor trims any row that is partly
        // out of view.
        int first = ScrollMath.firstVisibleRow(items.size(), rowHeight, offset, vp.h());
        int last = ScrollMath.lastVisibleRow(items.size(), rowHeight, offset, vp.h());
        for (int i = first; i <= last; i++) {
            Layout.Rect row = new Layout.Rect(vp.x(), Math.round(rowTop(i, offset)), vp.w(), rowHeight);
            T item = items.get(i);
            boolean isSelected = (i == selected);
            // Example: rail 3.4 with railAmount 1 gives row 3 a hover of 0.6 (hovered) and row 4 a
            // hover of 0.4 (not hovered); rows a full index or more from the rail get 0.
            float hover = Math.max(0f, 1f - Math.abs(rail - i)) * railAmount;
            // The selected row gets a fill plus an accent outline, other odd rows get alternate
            // shading, and even rows get no background.
            if (isSelected) {
                Draw.roundedRect(g, row.x(), row.y(), row.w(), row.h(), 7, Theme.fade(Theme.GLASS_ROW_SELECTED, en));
                Draw.roundedOutline(g, row.x(), row.y(), row.w(), row.h(), 7,
                        Theme.fade(Theme.ACCENT, en * 0.8f));
            } else if (i % 2 == 1) {
                Draw.roundedRect(g, row.x(), row.y(), row.w(), row.h(), 7,
                        Theme.fade(Theme.GLASS_ROW_ALT, en));
            }
            renderer.renderRow(g, item, row, i, isSelected, hover > 0.5f, hover);
        }

        // Ends the clip opened by m_280588_, so the thumb and the overlay can draw outside the row
        // area.
        g.m_280618_();

        // Draggable scrollbar thumb.
        int max = maxScroll();
        if (max > 0) {
            Layout.Rect track = scrollbarTrack(viewport());
            // The hover zone starts 4 px left of the track, narrower than the 8 px click slop in
            // m_6375_.
            boolean grabZone = m_5953_(mouseX, mouseY) && mouseX >= track.x() - 4;
            scrollbarHover.to(grabZone || scrollbar.isDragging(), Theme.DURATION_HOVER_MS, ms);
            int thumb = ScrollMath.thumbHeight(track.h(), contentHeight(), ScrollMath.MIN_THUMB);
            int thumbY = ScrollMath.thumbTop(track.y(), track.h(), thumb, offset, max);
            Draw.roundedRect(g, track.x(), thumbY, track.w(), thumb, 3,
                    Theme.fade(1728053247, en * (0.25f + 0.5f * scrollbarHover.at(ms))));
        }

        // Painted last so it covers the rows and the thumb whenever f_93623_ is false.
        if (!this.f_93623_) {
            Draw.roundedRect(g, r.x(), r.y(), r.w(), r.h(), 10, Theme.fade(Theme.GLASS_BODY, 0.35f));
        }
    }
}
