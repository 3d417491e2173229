package dev.calrilia.client.ui.widgets;

import dev.calrilia.client.ui.Anim;
import dev.calrilia.client.ui.Draw;
import dev.calrilia.client.ui.Layout;
import dev.calrilia.client.ui.ScrollMath;
import dev.calrilia.client.ui.Scrollbar;
import dev.calrilia.client.ui.Theme;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * A scroll pane: the widgets added to it are laid out top-to-bottom with whatever
 * gaps you gave their positions, clipped to a glass viewport, and scrolled by the
 * mouse wheel, the scrollbar, or the page/home/end keys. It is one focus stop;
 * the child you last clicked owns the keyboard. A child that is not visible is
 * simply not drawn.
 */
public class GlassScrollPane extends GlassWidget {
    /** The track's own width; the reserve holds room for it so content never sits underneath. */
    private static final int SCROLLBAR_WIDTH = 5;
    /** Pixels scrolled per wheel click. */
    private static final double WHEEL_STEP = 24;
    /** What a panel with a scrollbar reserves on the right so its child does not sit under the track. */
    public static final int SCROLLBAR_RESERVE = 9;

    /** One child and the stack-relative y it was added at, kept so scrolling can be undone. */
    private record Child(AbstractWidget widget, int baseY) {}

    /**
     * Optional painting behind the scrolled children, in the pane's actual
     * on-screen coordinates. Passed the scroll offset the children are drawn
     * with this frame, so geometry derived from a child's position comes out
     * consistent with where that child is drawn. Drawn before the children and
     * clipped to the pane.
     */
    public interface Decorator {
        void draw(GuiGraphics g, float scrollOffset);
    }

    private final List<Child> children = new ArrayList<>();
    private final Anim.Transition scroll = new Anim.Transition(0);
    private final Anim.Transition scrollbarHover = new Anim.Transition(0);
    private int contentHeight;
    private double scrollTarget;
    private final Scrollbar scrollbar = new Scrollbar();
    private AbstractWidget focusedChild;
    private Decorator decorator;

    public GlassScrollPane(int x, int y, int width, int height) {
        super(x, y, width, height, Component.m_237119_());
    }

    /** Painting drawn behind the children, in their scrolled frame. */
    public GlassScrollPane decorator(Decorator value) {
        this.decorator = value;
        return this;
    }

    /** Add a child at the y it already has; only valid while the pane is not scrolled. */
    public GlassScrollPane add(AbstractWidget widget) {
        children.add(new Child(widget, widget.m_252907_()));
        return this;
    }

    /** The height of all the children stacked; set it once the layout is done. */
    public GlassScrollPane contentHeight(int value) {
        // A negative height is clamped to 0, which leaves the pane unscrollable.
        this.contentHeight = Math.max(0, value);
        return this;
    }

    public boolean isEmpty() {
        return children.isEmpty();
    }

    private int maxScroll() {
        // Scroll range past the end of the content, never negative: content 300 tall in a pane 120
        // tall gives 180, and content that fits gives 0, which hides the scrollbar.
        return Math.max(0, contentHeight - m_93694_());
    }

    private void clampScroll() {
        scrollTarget = ScrollMath.clamp((float) scrollTarget, maxScroll());
    }

    /** Where the children live once the scrollbar's share has been taken out. */
    private Layout.Rect viewport() {
        // The strip is only taken when there is something to scroll. The width stays at least 1 so
        // a very narrow pane still has a non-empty clip.
        int reserve = maxScroll() > 0 ? SCROLLBAR_RESERVE : 0;
        return new Layout.Rect(m_252754_(), m_252907_(), Math.max(1, m_5711_() - reserve), m_93694_());
    }

    /** Shift every child by this much, from where it was added. */
    private void applyOffset(float offset) {
        // Rounding once means every child moves by the same whole pixel count, so the gaps between
        // them stay exact.
        int rounded = Math.round(offset);
        for (Child child : children) {
            child.widget().m_253211_(child.baseY() - rounded);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!f_93624_ || !f_93623_ || !m_93680_(mouseX, mouseY)) return false;
        // A click that lands on the track means the bar, not whatever it is drawn over.
        Layout.Rect vp = viewport();
        // The track is drawn 2 px in from the right edge. Any click from its left edge rightwards,
        // including that margin, counts as a click on the bar.
        int barX = m_252754_() + m_5711_() - SCROLLBAR_WIDTH - 2;
        // Only the primary button presses the bar, as only it drags and releases it.
        if (button == 0 && maxScroll() > 0 && mouseX >= barX) {
            scrollTarget = scrollbar.press(mouseY, vp.y(), vp.h(), contentHeight,
                maxScroll(), (float) scrollTarget);
            clampScroll();
            return true;
        }
        // A click in the strip reserved for the scrollbar belongs to the pane, never to a
        // child stretched into it; and a child squeezed below the clip is not really there.
        if (mouseY < vp.y() || mouseY >= vp.bottom()
            || mouseX < vp.x() || mouseX >= vp.right()) return false;
        // The last-added child is drawn last and so sits on top. It gets first claim on the click.
        for (int i = children.size() - 1; i >= 0; i--) {
            AbstractWidget child = children.get(i).widget();
            if (child.m_6375_(mouseX, mouseY, button)) {
                // Only a child that accepted the click takes the keyboard. A click on empty space
                // leaves the current focus as it is.
                setFocusedChild(child);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Only the primary button drags, whether on the bar or on a child.
        if (button != 0) return false;
        if (scrollbar.isDragging()) {
            Layout.Rect vp = viewport();
            scrollTarget = scrollbar.drag(mouseY, vp.y(), vp.h(), contentHeight,
                maxScroll(), (float) scrollTarget);
            clampScroll();
            return true;
        }
        // A drag goes first to whatever took the click, then to any child that wants it.
        if (focusedChild != null && focusedChild.m_7979_(mouseX, mouseY, button, dragX, dragY)) {
            return true;
        }
        for (int i = children.size() - 1; i >= 0; i--) {
            if (children.get(i).widget().m_7979_(mouseX, mouseY, button, dragX, dragY)) return true;
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button != 0) return false;
        // The release counts as handled if it ends a bar drag, even when no child wants it.
        boolean handled = scrollbar.isDragging();
        scrollbar.release();
        // Give every child a turn rather than only the one under the cursor: a drag
        // continued off its owner still has to end there.
        for (Child child : children) {
            handled |= child.widget().m_6348_(mouseX, mouseY, button);
        }
        return handled;
    }

    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // When nothing scrolls, the wheel is left unanswered so an enclosing widget can use it.
        if (!f_93624_ || !f_93623_ || !m_5953_(mouseX, mouseY) || maxScroll() <= 0) return false;
        // Subtract: wheel up (positive) scrolls up, toward the content that was above.
        scrollTarget -= delta * WHEEL_STEP;
        clampScroll();
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // A focused child gets keys first, so a key it uses never scrolls the pane.
        if (focusedChild != null && focusedChild.m_7933_(keyCode, scanCode, modifiers)) return true;
        if (maxScroll() <= 0) return super.m_7933_(keyCode, scanCode, modifiers);
        switch (keyCode) {
            // One page is one pane height; the result is clamped below, so paging past either end
            // stops there.
            case GLFW.GLFW_KEY_PAGE_UP -> scrollTarget -= m_93694_();
            case GLFW.GLFW_KEY_PAGE_DOWN -> scrollTarget += m_93694_();
            case GLFW.GLFW_KEY_HOME -> scrollTarget = 0;
            case GLFW.GLFW_KEY_END -> scrollTarget = maxScroll();
            default -> {
                return super.m_7933_(keyCode, scanCode, modifiers);
            }
        }
        clampScroll();
        return true;
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        return focusedChild != null && focusedChild.m_5534_(codePoint, modifiers);
    }

    @Override
    public void m_93692_(boolean focused) {
        super.m_93692_(focused);
        // Losing focus also unfocuses the child, so no child keeps the keyboard while the pane is
        // unfocused.
        if (!focused) setFocusedChild(null);
    }

    private void setFocusedChild(AbstractWidget child) {
        // Re-selecting the same child changes nothing, so its focus is not toggled off and on.
        if (focusedChild == child) return;
        if (focusedChild != null) focusedChild.m_93692_(false);
        focusedChild = child;
        if (child != null) child.m_93692_(true);
    }

    @Override
    protected void draw(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Layout.Rect r = new Layout.Rect(m_252754_(), m_252907_(), m_5711_(), m_93694_());
        long t = now();
        // Re-clamped every frame because the content height may have shrunk since the last input.
        clampScroll();
        // While the scrollbar is held the content must not chase the thumb by a
        // fraction of a second, or the click never lands where it was aimed.
        if (scrollbar.isDragging()) scroll.snap((float) scrollTarget);
        else scroll.to((float) scrollTarget, Theme.DURATION_SCROLL_MS, t);
        float offset = scroll.at(t);
        // Child positions are rewritten each frame. Between frames they hold the last drawn
        // offset, which is what the hit tests see.
        applyOffset(offset);
        Layout.Rect vp = viewport();
        // Clipping is to the viewport, not the whole pane, so neither the decorator nor a child
        // paints under the scrollbar.
        g.m_280588_(vp.x(), vp.y(), vp.right(), vp.bottom());
        if (decorator != null) decorator.draw(g, offset);
        for (Child child : children) {
            AbstractWidget widget = child.widget();
            // Hidden children are skipped, as are those wholly outside the viewport. The bounds
            // are inclusive, so a child touching an edge is still drawn.
            if (widget.f_93624_ && widget.m_252907_() + widget.m_93694_() >= vp.y()
                && widget.m_252907_() <= vp.bottom()) {
                widget.m_88315_(g, mouseX, mouseY, partialTick);
            }
        }
        g.m_280618_();
        int max = maxScroll();
        if (max > 0) {
            boolean overBar = m_5953_(mouseX, mouseY)
                && mouseX >= r.right() - SCROLLBAR_WIDTH - 6;
            scrollbarHover.to(overBar || scrollbar.isDragging(), Theme.DURATION_HOVER_MS, t);
            int barX = r.right() - SCROLLBAR_WIDTH - 2;
            // Reached only when content is taller than the pane, so the divisor is never 0. For
            // example, 120 / 300 gives a thumb 0.4 of the track.
            float thumbSize = Math.min(1, m_93694_() / (float) contentHeight);
            Draw.scrollbar(g, barX, r.y(), r.h(), SCROLLBAR_WIDTH,
                offset / (float) max, thumbSize, scrollbarHover.at(t));
        }
    }

}
