// Stand-in for Minecraft's EditBox (1.20.1, SRG names): a one-line text field's text, caret and selection, drawn bordered.
package net.minecraft.client.gui.components;

import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * The selection runs from the cursor to the highlight position. Every edit is cut to the maximum
 * length and must pass the filter, or it is not made. The project's text field replaces the
 * field's drawing and input, so input is left to the widget defaults here.
 */
public class EditBox extends AbstractWidget {

    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Predicate<String> filter = text -> true;
    private boolean bordered = true;
    private String suggestion;
    private int cursorPos;
    private int highlightPos;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** getValue. */
    public String m_94155_() {
        return value;
    }

    /** setValue: replaces the text when the filter allows it, cursor at the end. */
    public void m_94144_(String text) {
        if (filter.test(text)) {
            value = text.length() > maxLength ? text.substring(0, maxLength) : text;
            m_94196_(value.length());
        }
    }

    /** getHighlighted: the selected text. */
    public String m_94173_() {
        return value.substring(Math.min(cursorPos, highlightPos), Math.max(cursorPos, highlightPos));
    }

    /** getCursorPosition. */
    public int m_94207_() {
        return cursorPos;
    }

    /** setCursorPosition: moves the cursor there, with nothing selected. */
    public void m_94196_(int position) {
        cursorPos = Math.max(0, Math.min(position, value.length()));
        highlightPos = cursorPos;
    }

    /** insertText: puts {@code text} in place of the selection, cut to what the maximum length leaves room for. */
    public void m_94164_(String text) {
        int from = Math.min(cursorPos, highlightPos);
        int to = Math.max(cursorPos, highlightPos);
        int room = Math.max(0, maxLength - value.length() + (to - from));
        String addition = text.length() > room ? text.substring(0, room) : text;
        String result = value.substring(0, from) + addition + value.substring(to);
        if (filter.test(result)) {
            value = result;
            m_94196_(from + addition.length());
        }
    }

    /** setMaxLength: cuts the text when it is longer. */
    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            m_94196_(Math.min(cursorPos, length));
        }
    }

    /** setFilter: the test every new text must pass. */
    public void m_94153_(Predicate<String> filter) {
        this.filter = filter;
    }

    /** setBordered. */
    public void m_94182_(boolean bordered) {
        this.bordered = bordered;
    }

    /** setSuggestion: grey text shown after the value while the cursor is at its end; null for none. */
    public void m_94167_(String suggestion) {
        this.suggestion = suggestion;
    }

    /** renderWidget: the border, then as much of the text as fits, then any suggestion. */
    @Override
    public void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_();
        int y = m_252907_();
        int inset = bordered ? 4 : 0;
        if (bordered) {
            g.m_280509_(x - 1, y - 1, x + m_5711_() + 1, y + m_93694_() + 1, m_93696_() ? 0xFFFFFFFF : 0xFFA0A0A0);
            g.m_280509_(x, y, x + m_5711_(), y + m_93694_(), 0xFF000000);
        }
        int textY = bordered ? y + (m_93694_() - 8) / 2 : y;
        int end = g.m_280056_(font, font.m_92834_(value, m_5711_() - 2 * inset), x + inset, textY, 0xFFE0E0E0, true);
        if (suggestion != null && cursorPos == value.length()) {
            g.m_280056_(font, suggestion, end - 1, textY, 0xFF808080, true);
        }
    }

    @Override
    protected void m_168797_(NarrationElementOutput out) {
        out.add(Component.m_237113_(value));
    }
}
