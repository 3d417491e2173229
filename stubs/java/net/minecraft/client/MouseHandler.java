// Stand-in for Minecraft's MouseHandler (1.20.1, SRG names): button state, and mouse input from the host.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;

/**
 * Positions are in GUI units. While a button is held, moves are also sent to the open screen as
 * drags with that button.
 */
public class MouseHandler {

    private final Minecraft minecraft;
    private double x;
    private double y;
    private int heldButtons;
    private int dragButton = -1;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** isLeftPressed. */
    public boolean m_91560_() {
        return (heldButtons & 1) != 0;
    }

    public double xpos() {
        return x;
    }

    public double ypos() {
        return y;
    }

    /** For the host: the cursor moved to (x, y). */
    public void onMove(double x, double y) {
        double dx = x - this.x;
        double dy = y - this.y;
        this.x = x;
        this.y = y;
        Screen screen = minecraft.f_91080_;
        if (screen == null) return;
        screen.m_94757_(x, y);
        if (dragButton != -1) screen.m_7979_(x, y, dragButton, dx, dy);
    }

    /** For the host: a button (0 left, 1 right, 2 middle) went down or up at the cursor. */
    public void onPress(int button, boolean pressed) {
        if (pressed) {
            heldButtons |= 1 << button;
            dragButton = button;
        } else {
            heldButtons &= ~(1 << button);
            if (dragButton == button) dragButton = -1;
        }
        Screen screen = minecraft.f_91080_;
        if (screen == null) return;
        if (pressed) {
            screen.m_6375_(x, y, button);
        } else {
            screen.m_6348_(x, y, button);
        }
    }

    /** For the host: the wheel turned by {@code delta} notches, positive away from the user. */
    public void onScroll(double delta) {
        Screen screen = minecraft.f_91080_;
        if (screen != null) screen.m_6050_(x, y, delta);
    }
}
