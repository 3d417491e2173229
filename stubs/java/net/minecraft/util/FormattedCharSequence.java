// Stand-in for Minecraft's FormattedCharSequence (1.20.1, SRG names): a walkable run of styled code points.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {

    /** accept: feeds every code point to the sink until it returns false; true when the walk finished. */
    boolean m_13731_(FormattedCharSink sink);
}
