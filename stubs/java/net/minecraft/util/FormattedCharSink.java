// Stand-in for Minecraft's FormattedCharSink (1.20.1): receives (index, style, codePoint) for each char.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {

    /** Takes one code point at its char index with its style; returns false to stop the walk. */
    boolean accept(int index, Style style, int codePoint);
}
