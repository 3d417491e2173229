// Stand-in for Minecraft's Component (1.20.1, SRG names): chat and UI text, literal or translatable.
package net.minecraft.network.chat;

public interface Component extends FormattedText {

    /** literal */
    static MutableComponent m_237113_(String text) {
        return MutableComponent.literal(text);
    }

    /** translatable */
    static MutableComponent m_237115_(String key) {
        return MutableComponent.translatable(key, new Object[0]);
    }

    /** translatable with arguments, which may be components or any value */
    static MutableComponent m_237110_(String key, Object... args) {
        return MutableComponent.translatable(key, args == null ? new Object[0] : args);
    }

    /** empty */
    static MutableComponent m_237119_() {
        return MutableComponent.literal("");
    }

    Style getStyle();

    /** copy: a mutable copy of this component and its siblings. */
    MutableComponent m_6881_();
}
