// Stand-in for Minecraft's EditBox (1.20.1, SRG names): a one-line text field with caret, selection and clipboard.
package net.minecraft.client.gui.components;

import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * The text is edited at the cursor; the selection runs from the cursor to the highlight position.
 * Every edit is cut to the maximum length and must pass the filter, or it is not made. Keys and
 * chars are taken only while the field is visible and focused.
 */
public class EditBox extends AbstractWidget {

    private static final int TEXT_COLOUR = 0xFFE0E0E0;
    private static final int SUGGESTION_COLOUR = 0xFF808080;

    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Predicate<String> filter = text -> true;
    private boolean bordered = true;
    private String suggestion;
    private int cursorPos;
    private int highlightPos;
    /** The first char shown, so the cursor stays in view. */
    private int displayPos;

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
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        m_94196_(value.length());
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

    /**
     * insertText: puts {@code text} in place of the selection, without control chars, cut to what
     * the maximum length leaves room for; not made if the filter refuses the result.
     */
    public void m_94164_(String text) {
        int from = Math.min(cursorPos, highlightPos);
        int to = Math.max(cursorPos, highlightPos);
        StringBuilder clean = new StringBuilder();
        text.codePoints().filter(cp -> cp >= 32 && cp != 127).forEach(clean::appendCodePoint);
        int room = maxLength - value.length() + (to - from);
        String addition = clean.length() > room ? clean.substring(0, Math.max(0, room)) : clean.toString();
        String result = value.substring(0, from) + addition + value.substring(to);
        if (!filter.test(result)) return;
        value = result;
        m_94196_(from + addition.length());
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

    private boolean takesInput() {
        return f_93624_ && f_93623_ && m_93696_();
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button != 0 || !m_93680_(mouseX, mouseY)) return false;
        m_94196_(indexAt(mouseX));
        return true;
    }

    /** Dragging with the left button selects from where the press put the cursor. */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button != 0 || !takesInput()) return false;
        cursorPos = indexAt(mouseX);
        return true;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!takesInput()) return false;
        boolean control = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
        boolean shift = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
        switch (keyCode) {
            case GLFW.GLFW_KEY_A -> {
                if (!control) return false;
                cursorPos = value.length();
                highlightPos = 0;
            }
            case GLFW.GLFW_KEY_C -> {
                if (!control) return false;
                Minecraft.m_91087_().f_91068_.m_90911_(m_94173_());
            }
            case GLFW.GLFW_KEY_X -> {
                if (!control) return false;
                Minecraft.m_91087_().f_91068_.m_90911_(m_94173_());
                m_94164_("");
            }
            case GLFW.GLFW_KEY_V -> {
                if (!control) return false;
                m_94164_(Minecraft.m_91087_().f_91068_.m_90876_());
            }
            case GLFW.GLFW_KEY_BACKSPACE -> delete(control ? wordFrom(cursorPos, -1) : cursorPos - 1);
            case GLFW.GLFW_KEY_DELETE -> delete(control ? wordFrom(cursorPos, 1) : cursorPos + 1);
            case GLFW.GLFW_KEY_LEFT -> moveCursor(control ? wordFrom(cursorPos, -1) : cursorPos - 1, shift);
            case GLFW.GLFW_KEY_RIGHT -> moveCursor(control ? wordFrom(cursorPos, 1) : cursorPos + 1, shift);
            case GLFW.GLFW_KEY_HOME -> moveCursor(0, shift);
            case GLFW.GLFW_KEY_END -> moveCursor(value.length(), shift);
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (!takesInput() || codePoint < 32 || codePoint == 127) return false;
        m_94164_(String.valueOf(codePoint));
        return true;
    }

    /** Deletes the selection, or else the text between the cursor and {@code to}. */
    private void delete(int to) {
        if (cursorPos == highlightPos) {
            highlightPos = Math.max(0, Math.min(to, value.length()));
        }
        m_94164_("");
    }

    private void moveCursor(int position, boolean select) {
        cursorPos = Math.max(0, Math.min(position, value.length()));
        if (!select) highlightPos = cursorPos;
    }

    /** The next word start to the right, or the previous one to the left, of {@code from}. */
    private int wordFrom(int from, int direction) {
        int i = from;
        if (direction < 0) {
            while (i > 0 && value.charAt(i - 1) == ' ') i--;
            while (i > 0 && value.charAt(i - 1) != ' ') i--;
        } else {
            while (i < value.length() && value.charAt(i) != ' ') i++;
            while (i < value.length() && value.charAt(i) == ' ') i++;
        }
        return i;
    }

    private int textX() {
        return bordered ? m_252754_() + 4 : m_252754_();
    }

    private int textY() {
        return bordered ? m_252907_() + (m_93694_() - 8) / 2 : m_252907_();
    }

    private int innerWidth() {
        return bordered ? m_5711_() - 8 : m_5711_();
    }

    /** The char boundary under a click, within the shown part of the text. */
    private int indexAt(double mouseX) {
        String shown = value.substring(Math.min(displayPos, value.length()));
        return Math.min(value.length(), displayPos + font.m_92834_(shown, (int) Math.floor(mouseX) - textX()).length());
    }

    @Override
    public void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_();
        int y = m_252907_();
        if (bordered) {
            g.m_280509_(x - 1, y - 1, x + m_5711_() + 1, y + m_93694_() + 1, m_93696_() ? 0xFFFFFFFF : 0xFFA0A0A0);
            g.m_280509_(x, y, x + m_5711_(), y + m_93694_(), 0xFF000000);
        }
        // Scroll so the cursor is in view.
        displayPos = Math.min(displayPos, value.length());
        if (cursorPos < displayPos) displayPos = cursorPos;
        while (displayPos < cursorPos && font.m_92895_(value.substring(displayPos, cursorPos)) > innerWidth()) {
            displayPos++;
        }
        String shown = font.m_92834_(value.substring(displayPos), innerWidth());
        int tx = textX();
        int ty = textY();
        int end = g.m_280056_(font, shown, tx, ty, TEXT_COLOUR, true);
        if (suggestion != null && cursorPos == value.length()) {
            g.m_280056_(font, suggestion, end - 1, ty, SUGGESTION_COLOUR, true);
        }
        int cursorX = tx + font.m_92895_(value.substring(displayPos, Math.max(displayPos, cursorPos)));
        if (m_93696_() && System.currentTimeMillis() / 300 % 2 == 0) {
            g.m_280509_(cursorX, ty - 1, cursorX + 1, ty + 10, 0xFFD0D0D0);
        }
        if (highlightPos != cursorPos) {
            int other = Math.max(displayPos, Math.min(highlightPos, displayPos + shown.length()));
            int otherX = tx + font.m_92895_(value.substring(displayPos, other));
            g.m_280509_(Math.min(cursorX, otherX), ty - 1, Math.max(cursorX, otherX), ty + 10, 0x800000FF);
        }
    }

    @Override
    protected void m_168797_(NarrationElementOutput out) {
        out.add(Component.m_237113_(value));
    }
}
