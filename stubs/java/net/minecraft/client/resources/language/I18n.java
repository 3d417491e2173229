// Stand-in for Minecraft's client I18n (1.20.1, SRG names): translates a key with its arguments.
package net.minecraft.client.resources.language;

import net.minecraft.network.chat.Component;

public final class I18n {

    private I18n() {
    }

    /** get: the translation of {@code key} with {@code args}, or the key itself when none is known. */
    public static String m_118938_(String key, Object... args) {
        return Component.m_237110_(key, args).getString();
    }
}
