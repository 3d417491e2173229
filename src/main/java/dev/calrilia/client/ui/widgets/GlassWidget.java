package dev.calrilia.client.ui.widgets;

import dev.calrilia.client.ui.Anim;
import dev.calrilia.client.ui.Draw;
import dev.calrilia.client.ui.Layout;
import dev.calrilia.client.ui.Theme;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * The base every addon widget builds on.
 *
 * <p>The hover, press and focus animation lives once, here. A subclass implements
 * {@link #draw} and reads the animated amounts; it never touches {@link Anim} directly.
 *
 * <h2>What a widget gets for free</h2>
 * <ul>
 *   <li>Hover and focus ramp over 120ms, press over 90ms.</li>
 *   <li>Click plays the vanilla button sound.</li>
 *   <li>Hit-testing that only counts an active, visible widget.</li>
 * </ul>
 */
public abstract class GlassWidget extends AbstractWidget {

    /**
     * Whether keyboard focus should draw a focus ring.
     *
     * <p>Off until set: mouse focus does not show a ring.
     */
    private static volatile boolean keyboardFocusVisible;

    /** Turns the keyboard focus ring on or off for all addon widgets. */
    public static void showKeyboardFocus(boolean visible) {
        keyboardFocusVisible = visible;
    }

    /**
     * Every channel starts at 0, so a new widget draws unhovered, unpressed and unfocused until
     * the first frame drives it.
     */
    private final Anim.Transition hover = new Anim.Transition(0f);
    private final Anim.Transition press = new Anim.Transition(0f);
    private final Anim.Transition focus = new Anim.Transition(0f);

    /**
     * Set only by a left click on an active, visible widget; cleared on left release, or once the
     * cursor leaves while f_93623_ is true.
     */
    private boolean held;

    protected static final int NONE = 0;

    protected GlassWidget(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    /** Use the monotonic clock, never the frame counter. */
    protected static long now() {
        return Util.m_137550_();
    }

    protected static Font font() {
        return Minecraft.m_91087_().f_91062_;
    }

    // --- Animated channels subclasses may read ----------------------------------------------

    /** 0..1 hover amount. */
    protected final float hoverAmount() {
        return hover.value();
    }

    /** 0..1 keyboard focus amount. */
    protected final float focusAmount() {
        return focus.value();
    }

    /** 0..1 press amount. */
    protected final float pressAmount() {
        return press.value();
    }

    /** 1 when enabled, 0.4 when not. */
    protected final float disabledAmount() {
        return f_93623_ ? 1f : 0.4f;
    }

    /**
     * Draw the keyboard focus ring around a widget, if it should show.
     *
     * <p>Gated on {@link #showKeyboardFocus}: a widget that is focused during a mouse
     * click must not draw one.
     */
    protected final void drawFocusRing(GuiGraphics g, Layout.Rect r, int radius, float visible) {
        if (!keyboardFocusVisible) return;

        float amount = focusAmount();
        // Below 0.01 the ring would not be visible, so the draw is skipped.
        if (amount <= 0.01f) return;

        // The ring sits 1px outside the rect, so width and height grow by 2 and the radius by 1 to
        // keep the corners concentric: 10,10 40x20 r4 becomes 9,9 42x22 r5.
        Draw.roundedOutline(g, r.x() - 1, r.y() - 1, r.w() + 2, r.h() + 2, radius + 1,
                Theme.fade(Theme.ACCENT, visible * amount * 0.9f));
    }

    // --- m_87963_ drives the animation; subclasses implement draw(...) instead --------------

    @Override
    protected final void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // One timestamp for all three channels keeps them in step within a frame.
        long t = now();

        // Drive the transitions from the widget's own real state.
        hover.to(f_93623_ && m_274382_(), Theme.DURATION_HOVER_MS, t);
        press.to(f_93623_ && held, Theme.DURATION_PRESS_MS, t);
        // Focus is driven to 0 while m_274382_() is true, so hover and the focus ring do not both
        // show.
        focus.to(f_93623_ && m_93696_() && !m_274382_(), 120, t);

        // Targets are set before sampling, so draw already sees this frame's state.
        hover.at(t);
        press.at(t);
        focus.at(t);

        draw(g, mouseX, mouseY, partialTick);

        // Drop the hold once the cursor has left the widget.
        if (f_93623_ && held && !m_274382_()) {
            // After this, a left release returns false from m_6348_ and fires nothing.
            held = false;
        }
    }

    /** Paint the widget, reading the animated-amount getters. */
    protected abstract void draw(GuiGraphics g, int mouseX, int mouseY, float partialTick);

    // --- Click handling ----------------------------------------------------------------------

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        // Nothing by default.
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only button 0 is taken; other buttons return false and stay unconsumed.
        if (f_93623_ && f_93624_ && button == 0 && m_93680_(mouseX, mouseY)) {
            held = true;
            m_7435_(Minecraft.m_91087_().m_91106_());
            // m_5716_ runs on press; m_7691_ runs only on a release over the widget.
            m_5716_(mouseX, mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0 && held) {
            held = false;
            // Only fire if released over the widget - a drag-off cancels the click.
            if (m_93680_(mouseX, mouseY)) {
                m_7691_(mouseX, mouseY);
            }
            // Any left release while held is consumed, even when the click was cancelled.
            return true;
        }
        return false;
    }

    protected final boolean held() {
        return held;
    }

    @Override
    protected void m_168797_(NarrationElementOutput out) {
        // Default label narration.
        m_168802_(out);
    }
}
