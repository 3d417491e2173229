// Stand-in for Minecraft's Style (1.20.1): the colour and formats of a piece of text.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {

    public static final Style EMPTY = new Style(null, null);

    private final Integer color;
    private final Boolean bold;

    private Style(Integer color, Boolean bold) {
        this.color = color;
        this.bold = bold;
    }

    /** The colour as 0xRRGGBB, or null when unset (the drawer's default applies). */
    public Integer getColor() {
        return color;
    }

    public boolean isBold() {
        return Boolean.TRUE.equals(bold);
    }

    public Style withColor(ChatFormatting colour) {
        return new Style(colour.getColor(), bold);
    }

    public Style withBold(boolean value) {
        return new Style(color, value);
    }

    /** A colour replaces the colour; a format is added. */
    public Style applyFormat(ChatFormatting format) {
        return format.isColor() ? withColor(format) : format == ChatFormatting.BOLD ? withBold(true) : this;
    }

    /** This style, with what it leaves unset taken from the parent. */
    public Style applyTo(Style parent) {
        if (this == EMPTY) {
            return parent;
        }
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Style other
                && java.util.Objects.equals(color, other.color) && java.util.Objects.equals(bold, other.bold);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(color, bold);
    }

    @Override
    public String toString() {
        return "Style{color=" + (color == null ? "null" : String.format("#%06X", color)) + ", bold=" + bold + "}";
    }
}
