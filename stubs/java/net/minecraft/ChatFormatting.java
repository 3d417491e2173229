// Stand-in for Minecraft's ChatFormatting (1.20.1): the chat colours and formats the project uses.
package net.minecraft;

public enum ChatFormatting {
    DARK_GREEN(0x00AA00),
    GOLD(0xFFAA00),
    GRAY(0xAAAAAA),
    GREEN(0x55FF55),
    RED(0xFF5555),
    YELLOW(0xFFFF55),
    WHITE(0xFFFFFF),
    BOLD(null);

    private final Integer color;

    ChatFormatting(Integer color) {
        this.color = color;
    }

    /** The colour as 0xRRGGBB, or null for a format. */
    public Integer getColor() {
        return color;
    }
}
