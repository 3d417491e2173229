// Stand-in for Minecraft's Screen (1.20.1, SRG names): a full-window GUI holding widgets and routing input to them.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Widgets are added in {@link #m_7856_() init}, drawn in that order and offered mouse clicks in
 * that order; the one that takes a click gets the focus and, for the left button, the drag and
 * release that follow. Keys and chars go to the focused widget; Tab moves the focus, Esc closes.
 */
public abstract class Screen {

    /** title. */
    protected final Component f_96539_;
    /** minecraft: set when the screen is shown. */
    protected Minecraft f_96541_;
    /** font: set when the screen is shown. */
    protected Font f_96547_;
    /** width, in GUI units. */
    public int f_96543_;
    /** height, in GUI units. */
    public int f_96544_;

    private final List<AbstractWidget> children = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /**
     * Shows the screen at the given GUI size: drops any widgets and focus from an earlier showing
     * and runs {@link #m_7856_() init} again.
     */
    public final void init(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_232761_();
    }

    /** init: adds the widgets; the size and client are known. */
    protected void m_7856_() {
    }

    /** rebuildWidgets: clears the widgets and focus and runs init again. */
    protected void m_232761_() {
        children.clear();
        GuiEventListener old = focused;
        focused = null;
        dragging = false;
        if (old != null) old.m_93692_(false);
        m_7856_();
    }

    /** addRenderableWidget: the widget is drawn and gets input. */
    protected <T extends AbstractWidget> T m_142416_(T widget) {
        children.add(widget);
        return widget;
    }

    /** render: draws the widgets in the order they were added. */
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : List.copyOf(children)) {
            widget.m_88315_(g, mouseX, mouseY, partialTick);
        }
    }

    /** renderBackground: darkens the whole screen. */
    public void m_280273_(GuiGraphics g) {
        g.m_280024_(0, 0, f_96543_, f_96544_, 0xC0101010, 0xD0101010);
    }

    /** tick: called 20 times a second while shown. */
    public void m_86600_() {
    }

    /** removed: the screen is no longer shown. */
    public void m_7861_() {
    }

    /** onClose: back to the game. */
    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    /** getFocused. */
    public GuiEventListener m_7222_() {
        return focused;
    }

    /** setFocused: the old listener loses the focus, the new one (may be null) gains it. */
    public void m_7522_(GuiEventListener listener) {
        GuiEventListener old = focused;
        focused = listener;
        if (old != null) old.m_93692_(false);
        if (listener != null) listener.m_93692_(true);
    }

    /** mouseMoved. */
    public void m_94757_(double mouseX, double mouseY) {
    }

    /**
     * mouseClicked: offered to each widget in turn; the one that takes it is focused. A click no
     * widget takes clears the focus.
     */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (AbstractWidget widget : List.copyOf(children)) {
            if (widget.m_6375_(mouseX, mouseY, button)) {
                m_7522_(widget);
                if (button == 0) dragging = true;
                return true;
            }
        }
        m_7522_(null);
        return false;
    }

    /** mouseReleased: to the focused widget, else to the widget under the cursor. */
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0) dragging = false;
        if (focused != null && focused.m_6348_(mouseX, mouseY, button)) return true;
        AbstractWidget under = childAt(mouseX, mouseY);
        return under != null && under != focused && under.m_6348_(mouseX, mouseY, button);
    }

    /** mouseDragged: a left drag goes to the widget the press focused. */
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && dragging && button == 0
                && focused.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /** mouseScrolled: to the widget under the cursor. */
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        AbstractWidget under = childAt(mouseX, mouseY);
        return under != null && under.m_6050_(mouseX, mouseY, delta);
    }

    /** keyPressed: Esc closes; otherwise the focused widget, then Tab (Shift+Tab back) moves the focus. */
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            m_7379_();
            return true;
        }
        if (focused != null && focused.m_7933_(keyCode, scanCode, modifiers)) return true;
        if (keyCode == GLFW.GLFW_KEY_TAB) {
            return moveFocus((modifiers & GLFW.GLFW_MOD_SHIFT) != 0 ? -1 : 1);
        }
        return false;
    }

    /** charTyped: to the focused widget. */
    public boolean m_5534_(char codePoint, int modifiers) {
        return focused != null && focused.m_5534_(codePoint, modifiers);
    }

    private AbstractWidget childAt(double mouseX, double mouseY) {
        for (AbstractWidget widget : children) {
            if (widget.m_5953_(mouseX, mouseY)) return widget;
        }
        return null;
    }

    /** Focuses the next active, visible widget after (or before) the focused one, wrapping round. */
    private boolean moveFocus(int step) {
        int n = children.size();
        int start = children.indexOf(focused);
        for (int i = 1; i <= n; i++) {
            int index = Math.floorMod((start < 0 && step < 0 ? 0 : start) + step * i, n);
            AbstractWidget widget = children.get(index);
            if (widget.f_93623_ && widget.f_93624_) {
                m_7522_(widget);
                return true;
            }
        }
        return false;
    }
}
