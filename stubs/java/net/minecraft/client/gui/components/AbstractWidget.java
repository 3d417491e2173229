// Stand-in for Minecraft's AbstractWidget (1.20.1, SRG names; setHeight from Forge): a rectangle on a screen.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements GuiEventListener {

    /** active: takes clicks and keys. */
    public boolean f_93623_ = true;
    /** visible: drawn and hit-tested. */
    public boolean f_93624_ = true;

    private int x;
    private int y;
    private int width;
    private int height;
    private Component message;
    private boolean hovered;
    private boolean focused;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    /** render: when visible, notes whether the cursor is over the widget and draws it. */
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) return;
        hovered = mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        m_87963_(g, mouseX, mouseY, partialTick);
    }

    /** renderWidget: paints the widget. */
    protected abstract void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick);

    /** updateWidgetNarration. */
    protected abstract void m_168797_(NarrationElementOutput out);

    /** defaultButtonNarrationText: narrates the widget's message. */
    protected void m_168802_(NarrationElementOutput out) {
        out.add(message);
    }

    /** onClick. */
    public void m_5716_(double mouseX, double mouseY) {
    }

    /** onRelease. */
    public void m_7691_(double mouseX, double mouseY) {
    }

    /** playDownSound: the stand-in client has no audio. */
    public void m_7435_(SoundManager soundManager) {
    }

    /** clicked: whether the point is on the active, visible widget. */
    protected boolean m_93680_(double mouseX, double mouseY) {
        return f_93623_ && f_93624_ && contains(mouseX, mouseY);
    }

    /** isMouseOver: whether the point is on the active, visible widget. */
    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return f_93623_ && f_93624_ && contains(mouseX, mouseY);
    }

    private boolean contains(double px, double py) {
        return px >= x && py >= y && px < x + width && py < y + height;
    }

    /** isHovered: whether the cursor was over the widget when it was last rendered. */
    public boolean m_274382_() {
        return hovered;
    }

    @Override
    public void m_93692_(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean m_93696_() {
        return focused;
    }

    /** setMessage. */
    public void m_93666_(Component message) {
        this.message = message;
    }

    /** getX. */
    public int m_252754_() {
        return x;
    }

    /** getY. */
    public int m_252907_() {
        return y;
    }

    /** getWidth. */
    public int m_5711_() {
        return width;
    }

    /** getHeight. */
    public int m_93694_() {
        return height;
    }

    /** setX. */
    public void m_252865_(int x) {
        this.x = x;
    }

    /** setY. */
    public void m_253211_(int y) {
        this.y = y;
    }

    /** setWidth. */
    public void m_93674_(int width) {
        this.width = width;
    }

    /** Forge's setHeight. */
    public void setHeight(int height) {
        this.height = height;
    }
}
