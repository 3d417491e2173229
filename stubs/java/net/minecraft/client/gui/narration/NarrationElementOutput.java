// Stand-in for Minecraft's NarrationElementOutput (1.20.1): collects what a widget would have narrated.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {

    /** Adds one piece of text to narrate. */
    void add(Component text);
}
