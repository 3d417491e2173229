// Stand-in for Mojang's InputConstants (blaze3d, 1.20.1): the kinds of input a key mapping is bound to.
package com.mojang.blaze3d.platform;

public final class InputConstants {

    private InputConstants() {
    }

    /** The kind of code a key mapping holds: a GLFW key code (keysym). */
    public enum Type {
        KEYSYM
    }
}
