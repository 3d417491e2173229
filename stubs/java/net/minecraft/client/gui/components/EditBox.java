// Stand-in for Minecraft's EditBox (1.20.1, SRG names): the members of a one-line text field that the project's own field overrides.
package net.minecraft.client.gui.components;

import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** The project's text field keeps its own text, cursor and drawing, so the field's model is left to it. */
public abstract class EditBox extends AbstractWidget {

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    /** getValue. */
    public abstract String m_94155_();

    /** setValue. */
    public abstract void m_94144_(String text);

    /** getHighlighted: the selected text. */
    public abstract String m_94173_();

    /** getCursorPosition. */
    public abstract int m_94207_();

    /** setCursorPosition. */
    public abstract void m_94196_(int position);

    /** setMaxLength. */
    public abstract void m_94199_(int length);

    /** setFilter. */
    public abstract void m_94153_(Predicate<String> filter);

    /** setBordered. */
    public abstract void m_94182_(boolean bordered);

    /** setSuggestion. */
    public abstract void m_94167_(String suggestion);

    @Override
    protected void m_168797_(NarrationElementOutput out) {
    }
}
