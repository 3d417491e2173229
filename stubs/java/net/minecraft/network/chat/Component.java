// Stand-in for Minecraft's Component (1.20.1, SRG names): chat and UI text, literal or translatable.
package net.minecraft.network.chat;

import java.util.function.BiConsumer;

public interface Component {

    /** literal */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(String.valueOf(text), null, null);
    }

    /** translatable */
    static MutableComponent m_237115_(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    /** translatable with arguments, which may be components or any value */
    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(null, key, args.clone());
    }

    /** empty */
    static MutableComponent m_237119_() {
        return m_237113_("");
    }

    /** The plain text, translations resolved. */
    String getString();

    /** copy: a mutable copy of this component and its siblings. */
    MutableComponent m_6881_();

    /** Feeds each non-empty run of text with its full style, starting from the given parent style. */
    void visit(Style parent, BiConsumer<Style, String> sink);
}
