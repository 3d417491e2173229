// Stand-in for Minecraft's KeyboardHandler (1.20.1, SRG names): the clipboard, and key input from the host.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;

/** The clipboard is kept in memory. */
public class KeyboardHandler {

    private final Minecraft minecraft;
    private String clipboard = "";

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** getClipboard. */
    public String m_90876_() {
        return clipboard;
    }

    /** setClipboard. */
    public void m_90911_(String text) {
        clipboard = text == null ? "" : text;
    }

    /**
     * For the host: a key event with a GLFW key code, scan code, action ({@code GLFW_PRESS},
     * {@code GLFW_REPEAT} or {@code GLFW_RELEASE}) and modifier bits. With a screen open, presses and
     * repeats go to it; with none, a press clicks the key mappings bound to the key.
     */
    public void keyPress(int keyCode, int scanCode, int action, int modifiers) {
        Screen screen = minecraft.f_91080_;
        if (screen != null) {
            if (action != GLFW.GLFW_RELEASE) screen.m_7933_(keyCode, scanCode, modifiers);
        } else if (action == GLFW.GLFW_PRESS) {
            KeyMapping.click(keyCode);
        }
    }

    /** For the host: a typed character (a Unicode code point) for the open screen. */
    public void charTyped(int codePoint, int modifiers) {
        Screen screen = minecraft.f_91080_;
        if (screen == null) return;
        for (char c : Character.toChars(codePoint)) {
            screen.m_5534_(c, modifiers);
        }
    }
}
