// Stand-in for Forge's InputEvent: raw input the game window received.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class InputEvent extends Event {

    /**
     * A key was pressed, repeated or released (GLFW key code, scan code, action and modifier bits).
     * The project's listener only polls its key mapping, so the codes are not kept.
     */
    public static class Key extends InputEvent {

        public Key(int key, int scanCode, int action, int modifiers) {
        }
    }
}
