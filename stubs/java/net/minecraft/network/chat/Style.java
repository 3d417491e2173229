// Stand-in for Minecraft's Style (1.20.1): the colour and boldness of a piece of text.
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

    /** A colour replaces the colour; BOLD makes the text bold. */
    public Style applyFormat(ChatFormatting format) {
        return format == ChatFormatting.BOLD ? new Style(color, true) : new Style(format.getColor(), bold);
    }

    /** This style, with what it leaves unset taken from the parent. */
    public Style applyTo(Style parent) {
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold);
    }
}
