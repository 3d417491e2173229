package dev.calrilia.client.ui.widgets;

import dev.calrilia.client.ui.Anim;
import dev.calrilia.client.ui.Draw;
import dev.calrilia.client.ui.Layout;
import dev.calrilia.client.ui.Theme;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import org.lwjgl.glfw.GLFW;

/**
 * A glass-styled single-line text field: the same layered glass surface as the buttons, a focus ring,
 * a placeholder shown while the field is empty and unfocused, an animated text scroll that keeps the
 * caret in view, selection highlighting, and the usual editing shortcuts (home/end, word jump, ctrl+a/c/x/v).
 *
 * <p>It extends vanilla {@link EditBox} and overrides its drawing and input handling. It keeps its own
 * text / selection / caret / scroll state; editing goes through {@link #commit} to honour
 * {@code maxLength} and {@code filter}.
 */
public class GlassTextField extends EditBox {
    /**
     * Gap between the glass edge and the text, applied on both sides, so the text area is the
     * width minus 8.
     */
    private static final int PADDING = 4;

    private final Anim.Transition hover = new Anim.Transition(0f);
    private final Anim.Transition scroll = new Anim.Transition(0f);

    // Own model of the text; the EditBox accessors below are overridden to read and write it.
    private final StringBuilder text = new StringBuilder();
    private Component placeholder;
    private Predicate<String> filter;
    private OnChange onChange;
    private OnSubmit onSubmit;
    private int maxLength = 256;
    /**
     * Kept within 0..length by every path that moves it.
     */
    private int cursor;            // caret position in chars, 0..length
    /**
     * Equal to cursor when nothing is selected. hasSelection compares the raw fields, so both must
     * stay within 0..length.
     */
    private int selectionAnchor;   // other end of the selection; equals cursor when no selection
    private boolean dragging;

    public GlassTextField(int x, int y, int width, int height) {
        super(Minecraft.m_91087_().f_91062_, x, y, width, height, Component.m_237119_());
    }

    private static long now() {
        return Util.m_137550_();
    }

    private static Font font() {
        return Minecraft.m_91087_().f_91062_;
    }

    private float hoverAmount() {
        return hover.value();
    }

    /** Full opacity while active, dimmed when disabled. */
    private float disabledAmount() {
        // Used as a multiplier in every fade, so a disabled field draws at 40% strength.
        return f_93623_ ? 1.0F : 0.4F;
    }

    // ===== EditBox API (overrides so vanilla helpers act on our state) =====

    /** Draws our own glass surface and tracks hover/scroll; vanilla {@code EditBox} body bypassed. */
    @Override
    public void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        long now = now();
        // The hover transition only rises while the field is active.
        hover.to(f_93623_ && m_274382_(), Theme.DURATION_HOVER_MS, now);
        hover.at(now);
        draw(g, mouseX, mouseY, partialTick);
    }

    /** Live-updating text. */
    @Override
    public String m_94155_() {
        return value();
    }

    /** Sets the value without firing {@link #onChange} (delegates to {@link #setValueQuietly}). */
    @Override
    public void m_94144_(String value) {
        setValueQuietly(value);
    }

    /** Selection slice between the cursor and its anchor. */
    @Override
    public String m_94173_() {
        return selection();
    }

    /** Caret position. */
    @Override
    public int m_94207_() {
        return cursor;
    }

    /** Moves the caret (collapsing any selection) to the given position. */
    @Override
    public void m_94196_(int position) {
        // Positions outside the text are clamped, e.g. 99 on a 5-char text gives 5.
        cursor = clamp(position, 0, text.length());
        selectionAnchor = cursor;
    }

    /**
     * Paste path: newlines are stripped (single-line field) before the paste goes through
     * {@link #insert} so the usual filter/maxLength rules apply.
     */
    public void m_94164_(String addition) {
        // A null paste is ignored. A paste that would exceed maxLength is dropped whole, not
        // truncated.
        if (addition != null) insert(addition.replace("\n", "").replace("\r", ""));
    }

    /** Sets the max length (clamped ≥ 0) and re-bounds cursor/anchor to the shrunken text. */
    @Override
    public void m_94199_(int value) {
        // A negative limit becomes 0, which empties the text. The caret and anchor are then pulled
        // back inside it.
        maxLength = Math.max(0, value);
        trimToMaxLength();
        cursor = Math.min(cursor, text.length());
        selectionAnchor = Math.min(selectionAnchor, text.length());
    }

    /** Replaces the character filter. */
    @Override
    public void m_94153_(Predicate<String> value) {
        filter = value;
    }

    /**
     * Border switch — intentional no-op. We always draw our own glass surface in {@link #m_87963_}
     * and never fall back to vanilla's border.
     */
    @Override
    public void m_94182_(boolean bordered) {}

    /** Shows the suggestion text as the placeholder. */
    @Override
    public void m_94167_(String suggestion) {
        // A null suggestion keeps whatever placeholder is already set.
        if (suggestion != null) placeholder(Component.m_237113_(suggestion));
    }

    // ===== Configuration (chainable) =====

    public GlassTextField placeholder(Component value) {
        this.placeholder = value;
        return this;
    }

    public GlassTextField maxLength(int value) {
        this.maxLength = Math.max(0, value);
        trimToMaxLength();
        cursor = Math.min(cursor, text.length());
        selectionAnchor = Math.min(selectionAnchor, text.length());
        return this;
    }

    public GlassTextField filter(Predicate<String> value) {
        this.filter = value;
        return this;
    }

    /** Fires only for user-driven edits — see {@link #setValueQuietly} for loading/reset. */
    public GlassTextField onChange(OnChange listener) {
        this.onChange = listener;
        return this;
    }

    public GlassTextField onSubmit(OnSubmit listener) {
        this.onSubmit = listener;
        return this;
    }

    // ===== Text =====

    public String value() {
        return text.toString();
    }

    public boolean isEmpty() {
        return text.length() == 0;
    }

    /**
     * Sets the value without firing {@link #onChange} — the caret moves to the end and the scroll resets.
     */
    public GlassTextField setValueQuietly(String value) {
        text.setLength(0);
        // Null loads as empty. The filter is not run on this path; only maxLength trims the value.
        text.append(value == null ? "" : value);
        trimToMaxLength();
        cursor = text.length();
        selectionAnchor = cursor;
        // The scroll snaps with no animation, so a loaded value never slides in from an old
        // offset.
        scroll.snap(0f);
        return this;
    }

    private void trimToMaxLength() {
        if (text.length() > maxLength) text.setLength(maxLength);
    }

    /**
     * A defensive clamp that keeps substring calls in range even if cursor drifted.
     */
    private int safeCursor() {
        return Math.max(0, Math.min(cursor, text.length()));
    }

    private int safeAnchor() {
        return Math.max(0, Math.min(selectionAnchor, text.length()));
    }

    private String selection() {
        int from = Math.min(safeCursor(), safeAnchor());
        int to = Math.max(safeCursor(), safeAnchor());
        return text.substring(from, to);
    }

    private boolean hasSelection() {
        return cursor != selectionAnchor;
    }

    /** Replaces the selected range (or inserts at the cursor) without filter/length checks. */
    private void replaceSelection(String replacement) {
        int from = Math.min(safeCursor(), safeAnchor());
        int to = Math.max(safeCursor(), safeAnchor());
        // from and to are ordered first, so a selection made right-to-left replaces the same
        // range.
        text.replace(from, to, replacement);
        cursor = from + replacement.length();
        selectionAnchor = cursor;
    }

    private void deleteSelection() {
        replaceSelection("");
    }

    /**
     * Applies an edit, re-clamping to {@code maxLength} and running the {@code filter}; if the filter
     * rejects, the whole edit (text and caret) is rolled back. Fires {@link #onChange} on success. Every
     * user-driven mutation goes through this.
     */
    private boolean commit(Runnable edit) {
        // A snapshot of the text and both ends, so a rejected edit can be undone exactly.
        String before = text.toString();
        int beforeCursor = cursor;
        int beforeAnchor = selectionAnchor;
        edit.run();
        // Trimming and clamping happen before the filter, so the filter sees the text as it would
        // be stored.
        trimToMaxLength();
        cursor = Math.min(cursor, text.length());
        selectionAnchor = Math.min(selectionAnchor, text.length());
        // The filter tests the whole resulting text, not just the added part. On rejection nothing
        // changes and onChange does not fire.
        if (filter != null && !filter.test(text.toString())) {
            text.setLength(0);
            text.append(before);
            cursor = beforeCursor;
            selectionAnchor = beforeAnchor;
            return false;
        }
        if (onChange != null) onChange.accept(text.toString());
        return true;
    }

    /** Inserts a string at the cursor, replacing any selection, still respecting the length limit. */
    private void insert(String addition) {
        if (addition.isEmpty()) return;
        // The result length is the current length minus the selected chars plus the added ones.
        // With length 10, 3 selected and 5 added, the result is 12. That fits maxLength 12 and is
        // refused whole at 11.
        if (text.length() - Math.abs(cursor - selectionAnchor) + addition.length() > maxLength) return;
        commit(() -> replaceSelection(addition));
    }

    // ===== Input =====
    //
    // Mouse and keyboard are overridden wholesale because the field keeps its own caret and selection
    // anchor, with drag-select and clipboard support. Focus changes go through setFocused, which
    // additionally fires onSubmit on blur.

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only a left click inside an active, visible field is taken. Anything else returns false
        // so other widgets can handle it.
        if (!f_93623_ || !f_93624_ || button != 0 || !m_93680_(mouseX, mouseY)) {
            return false;
        }
        m_93692_(true);
        dragging = true;
        // A press collapses the selection at the click point. Dragging then moves only the cursor,
        // and the anchor left here becomes the other end of the selection.
        cursor = cursorIndexAt(mouseX);
        selectionAnchor = cursor;
        return true;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (dragging && button == 0) {
            // Only the cursor follows the drag. The anchor stays at the press point, so this
            // extends the selection.
            cursor = cursorIndexAt(mouseX);
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0 && dragging) {
            dragging = false;
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Keys are ignored unless the field is active, visible and focused.
        if (!f_93623_ || !f_93624_ || !m_93696_()) return false;
        boolean control = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
        boolean shift = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
        switch (keyCode) {
            case GLFW.GLFW_KEY_A -> {
                if (control) {
                    // The anchor goes to 0 and the cursor to the end, so the caret lands after the
                    // last char.
                    selectionAnchor = 0;
                    cursor = text.length();
                    return true;
                }
                return false;
            }
            case GLFW.GLFW_KEY_C -> {
                if (control && hasSelection()) {
                    setClipboard(selection());
                    return true;
                }
                return false;
            }
            case GLFW.GLFW_KEY_X -> {
                if (control && hasSelection()) {
                    setClipboard(selection());
                    // The copy happens before the delete. If the filter rejects the deletion, the
                    // clipboard still holds the text and the field is unchanged.
                    commit(this::deleteSelection);
                    return true;
                }
                return false;
            }
            case GLFW.GLFW_KEY_V -> {
                if (control) {
                    String clip = getClipboard();
                    // Ctrl+V is consumed even when the clipboard is empty.
                    if (!clip.isEmpty()) insert(clip.replace("\n", "").replace("\r", ""));
                    return true;
                }
                return false;
            }
            case GLFW.GLFW_KEY_BACKSPACE -> {
                // Backspace and Delete always report handled, even at the text edges.
                if (hasSelection()) {
                    commit(this::deleteSelection);
                } else if (cursor > 0) {
                    commit(() -> {
                        // Removes the char before the caret, then steps back, so "ab|c" becomes
                        // "a|c".
                        text.deleteCharAt(cursor - 1);
                        cursor--;
                        selectionAnchor = cursor;
                    });
                }
                return true;
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (hasSelection()) {
                    commit(this::deleteSelection);
                } else if (cursor < text.length()) {
                    commit(() -> {
                        text.deleteCharAt(cursor);
                        // Forward delete leaves the caret index where it is.
                        selectionAnchor = cursor;
                    });
                }
                return true;
            }
            case GLFW.GLFW_KEY_LEFT -> {
                if (control) {
                    cursor = wordBoundary(cursor, -1);
                } else {
                    cursor = Math.max(0, cursor - 1);
                }
                // With shift held the anchor stays put, so the move extends the selection.
                if (!shift) selectionAnchor = cursor;
                return true;
            }
            case GLFW.GLFW_KEY_RIGHT -> {
                if (control) {
                    cursor = wordBoundary(cursor, 1);
                } else {
                    cursor = Math.min(text.length(), cursor + 1);
                }
                if (!shift) selectionAnchor = cursor;
                return true;
            }
            case GLFW.GLFW_KEY_HOME -> {
                cursor = 0;
                if (!shift) selectionAnchor = 0;
                return true;
            }
            case GLFW.GLFW_KEY_END -> {
                cursor = text.length();
                if (!shift) selectionAnchor = cursor;
                return true;
            }
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                if (onSubmit != null) onSubmit.accept(value());
                // The plain blur, so the submit above is not fired a second time.
                super.m_93692_(false);
                return true;
            }
            case GLFW.GLFW_KEY_ESCAPE -> {
                m_93692_(false);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (!f_93623_ || !f_93624_ || !m_93696_()) return false;
        // Control chars below 32 and 127 are refused and reported unhandled.
        if (codePoint < 32 || codePoint == 127) return false;
        String addition = String.valueOf(codePoint);
        // Chars the font measures at zero width are refused, so no invisible chars enter the text.
        if (font().m_92895_(addition) == 0) return false;
        insert(addition);
        return true;
    }

    // ===== Clipboard =====

    private static String getClipboard() {
        try {
            // A null clipboard or any failure reads as empty.
            String value = Minecraft.m_91087_().f_91068_.m_90876_();
            return value == null ? "" : value;
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static void setClipboard(String value) {
        try {
            // A failed write is swallowed; the cut or copy still proceeds.
            Minecraft.m_91087_().f_91068_.m_90911_(value);
        } catch (Throwable ignored) {
        }
    }

    /** Skips a run of non-whitespace then whitespace (right), or whitespace then non-whitespace (left). */
    private int wordBoundary(int from, int direction) {
        // Example with "foo bar": leftward from 7 gives 4 and rightward from 0 gives 4. The result
        // always stays within 0..length.
        int i = from;
        if (direction < 0) {
            while (i > 0 && Character.isWhitespace(text.charAt(i - 1))) i--;
            while (i > 0 && !Character.isWhitespace(text.charAt(i - 1))) i--;
        } else {
            while (i < text.length() && !Character.isWhitespace(text.charAt(i))) i++;
            while (i < text.length() && Character.isWhitespace(text.charAt(i))) i++;
        }
        return i;
    }

    /** Maps a click x to the nearest character boundary in the visible (scrolled) text. */
    private int cursorIndexAt(double mouseX) {
        Layout.Rect r = bounds();
        // Click positions are measured from the scrolled text origin, not the widget edge.
        float origin = r.x() + PADDING - scroll.value();
        double target = mouseX - origin;
        for (int i = 0; i <= text.length(); i++) {
            int width = font().m_92895_(text.substring(0, i));
            // The first boundary at or past the click wins. A click left of the text gives 0, and
            // a click past the end falls through to length.
            if (width >= target) {
                if (i == 0) return 0;
                // pick the boundary the click is closest to
                int previous = font().m_92895_(text.substring(0, i - 1));
                // Example with prefix widths 0, 6 and 12: a click at 8 finds i=2. 8−6=2 is below
                // the half-width 3, so the caret goes to 1.
                return (target - previous) < (width - previous) / 2.0 ? i - 1 : i;
            }
        }
        return text.length();
    }

    // ===== Drawing =====

    private Layout.Rect bounds() {
        return new Layout.Rect(m_252754_(), m_252907_(), m_5711_(), m_93694_());
    }

    private void draw(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Layout.Rect r = bounds();
        float enable = disabledAmount();
        float h = hoverAmount();
        long now = now();

        // Glass surface + focus ring, via the shared primitive so fields match the buttons.
        Draw.glassControl(g, r.x(), r.y(), r.w(), r.h(), Theme.RADIUS_CONTROL, h * enable, 0f);
        if (m_93696_() && f_93623_) {
            Draw.roundedOutline(g, r.x(), r.y(), r.w(), r.h(), Theme.RADIUS_CONTROL, Theme.fade(Theme.ACCENT, enable));
            Draw.roundedOutline(g, r.x() + 1, r.y() + 1, r.w() - 2, r.h() - 2, 6, Theme.fade(Theme.ACCENT_SOFT, enable));
        }

        // Keep the caret visible: slide the scroll so the cursor sits inside the inner width.
        int innerWidth = r.w() - PADDING * 2;
        int cursorPixels = font().m_92895_(text.substring(0, safeCursor()));
        float target = scroll.target();
        // The scroll only moves when the caret leaves the window. With inner width 100 and the
        // caret at 130 from scroll 0, the target becomes 30. If the caret then moves back to 20,
        // the target becomes 20.
        if (cursorPixels - target > innerWidth) target = cursorPixels - innerWidth;
        else if (cursorPixels - target < 0) target = cursorPixels;
        scroll.to(target, 120, now);
        float offset = scroll.at(now);

        g.m_280588_(r.x() + 1, r.y() + 1, r.right() - 1, r.bottom() - 1);
        int textY = r.centerY() - 4;
        // The placeholder shows only while the text is empty and the field is unfocused.
        if (text.length() == 0 && placeholder != null && !m_93696_()) {
            g.m_280056_(font(), placeholder.getString(), r.x() + PADDING, textY, Theme.fade(Theme.TEXT_DIM, enable), false);
        } else {
            float originX = r.x() + PADDING - offset;
            if (hasSelection()) {
                int from = Math.min(safeCursor(), safeAnchor());
                int to = Math.max(safeCursor(), safeAnchor());
                int x1 = r.x() + PADDING - Math.round(offset) + font().m_92895_(text.substring(0, from));
                int x2 = r.x() + PADDING - Math.round(offset) + font().m_92895_(text.substring(0, to));
                // At least 1 wide so the highlight never vanishes.
                Draw.roundedRect(g, x1, r.y() + 2, Math.max(1, x2 - x1), r.h() - 4, 2, Theme.fade(Theme.ACCENT_SOFT, enable));
            }
            g.m_280056_(font(), text.toString(), (int) originX, textY, Theme.fade(m_93696_() ? Theme.TEXT_PRIMARY : Theme.TEXT_SECONDARY, enable), false);

            // Caret — blinks while focused.
            if (m_93696_() && f_93623_ && (now / 500) % 2 == 0) {
                int caretX = r.x() + PADDING - Math.round(offset) + cursorPixels;
                g.m_280509_(caretX, r.y() + 3, caretX + 1, r.bottom() - 3, Theme.fade(Theme.ACCENT, enable));
            }
        }
        g.m_280618_();

        // Drawn last so the dimming covers the text as well.
        if (!f_93623_) {
            Draw.roundedRect(g, r.x(), r.y(), r.w(), r.h(), Theme.RADIUS_CONTROL, Theme.fade(Theme.GLASS_BODY, 0.35f));
        }
    }

    // ===== Focus & submit =====

    /**
     * Overrides vanilla focus so blurring (Tab or clicking away) fires {@link #onSubmit}. Enter and
     * Escape also blur via {@link #m_7933_}.
     */
    @Override
    public void m_93692_(boolean focused) {
        // Captured before the super call, so only a change from focused to unfocused fires
        // onSubmit. Focusing, or blurring an already unfocused field, does not.
        boolean was = m_93696_();
        super.m_93692_(focused);
        if (was && !focused && onSubmit != null) onSubmit.accept(value());
    }

    // ===== Factory =====

    /** Convenience: construct and apply the common configuration in one call. */
    public static GlassTextField of(int x, int y, int width, int height, int maxLength, Consumer<String> onChange) {
        // onChange must not be null: the method reference throws NullPointerException on a null
        // receiver.
        return new GlassTextField(x, y, width, height).maxLength(maxLength).onChange(onChange::accept);
    }

    protected static int clamp(int value, int min, int max) {
        return Mth.m_14045_(value, min, max);
    }

    @FunctionalInterface
    public interface OnChange {
        void accept(String value);
    }

    @FunctionalInterface
    public interface OnSubmit {
        void accept(String value);
    }
}
