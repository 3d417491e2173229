// Stand-in for Minecraft's Mth (1.20.1, SRG names): the integer clamp.
package net.minecraft.util;

public final class Mth {

    private Mth() {
    }

    /** clamp */
    public static int m_14045_(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }
}
