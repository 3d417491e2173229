// Stand-in for Minecraft's Util (1.20.1, SRG names): the millisecond clock.
package net.minecraft;

public final class Util {

    private Util() {
    }

    /** getMillis: a monotonic clock in milliseconds. */
    public static long m_137550_() {
        return System.nanoTime() / 1_000_000L;
    }
}
