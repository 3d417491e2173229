// Stand-in for Minecraft's FormattedText (1.20.1): text made of styled runs.
package net.minecraft.network.chat;

import java.util.function.BiConsumer;

public interface FormattedText {

    /** The plain text, translations resolved. */
    String getString();

    /** Feeds each run of text with its full style, starting from the given parent style. */
    void visit(Style parent, BiConsumer<Style, String> sink);

    /** A single unstyled run. */
    static FormattedText of(String text) {
        return new FormattedText() {
            @Override
            public String getString() {
                return text;
            }

            @Override
            public void visit(Style parent, BiConsumer<Style, String> sink) {
                sink.accept(parent, text);
            }
        };
    }
}
