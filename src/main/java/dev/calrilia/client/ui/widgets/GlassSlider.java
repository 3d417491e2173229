/*
 * Implements a horizontal slider that keeps a double clamped to min..max and snapped to an
 * optional step grid, and animates a 0..1 knob position toward it. Mouse press, drag and release
 * on the rail, keys, and text typed into the readout box all pass through snap() before assigning
 * value, then move the position transition and notify the listener. Rail and readout rectangles
 * are recomputed from the widget bounds on every call, and the readout width is cached against
 * max. Clicking the readout opens an edit buffer that Enter, another click or loss of focus parses
 * and commits, and Esc discards. draw() renders the fill and knob from the animated position, not
 * directly from value.
 */
package dev.calrilia.client.ui.widgets;

import dev.calrilia.client.ui.Anim;
import dev.calrilia.client.ui.Draw;
import dev.calrilia.client.ui.Layout;
import dev.calrilia.client.ui.Theme;

import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Slider with an animated fill, a round knob, and a value readout box.
 * <ul>
 *   <li>Horizontal layout: Title | Slider | Value.</li>
 *   <li>Click on the value to edit it as a number (type digits directly; Enter commits, Esc cancels).</li>
 *   <li>The knob hit area is slightly larger than the drawn knob so it's easy to click.</li>
 * </ul>
 */
public class GlassSlider extends GlassWidget {

    /**
     * Listener called with the new snapped value after user-driven changes; setValueQuietly never
     * calls it.
     */
    public interface OnChange { void accept(double value); }

    private static final int KNOB_RADIUS = 7;
    private static final int RAIL_HEIGHT = 6;
    private static final int LABEL_SHARE = 3; // label takes 1/N of the width

    private final double min, max, step;
    private final Component label;
    private final Function<Double, String> formatter;
    /**
     * Holds value normalised by normalise(), so 0 is min and 1 is max; the fill width and knob
     * centre are computed from it.
     */
    private final Anim.Transition position = new Anim.Transition(0f); // 0..1 along the rail
    private final Anim.Transition knobHover = new Anim.Transition(0f);
    private double value;
    private boolean dragging;
    private OnChange onChange;

    // Cached formatter output and measured readout width.
    private double formattedFor = Double.NaN;
    private String formatted = "";
    /**
     * measuredWidth starts at -1 so the first valueColumnWidth() call always measures.
     */
    private double measuredFor = Double.NaN;
    private int measuredWidth = -1;
    /**
     * While true, typed characters and keys go to editText instead of changing the value, and the
     * readout draws the buffer.
     */
    private boolean editing;

    public GlassSlider(int x, int y, int w, int h, Component label, double min, double max, double step,
                       double initial, Function<Double, String> formatter, OnChange onChange) {
        super(x, y, w, h, label);
        if (max <= min) throw new IllegalArgumentException("slider max must exceed min");
        this.label = label;
        this.min = min;
        this.max = max;
        // A zero or negative step is stored as 0, which snap() treats as continuous.
        this.step = step > 0 ? step : 0;
        this.formatter = formatter != null ? formatter : GlassSlider::defaultFormat;
        // snap() needs min, max and step assigned first, so the initial value is snapped only
        // after them.
        this.value = snap(initial);
        this.onChange = onChange;
        // Snapping instead of animating makes the knob start at its value rather than sliding in
        // from 0.
        position.snap(normalise(value));
    }

    public double value()                    { return value; }
    public GlassSlider onChange(OnChange c)  { this.onChange = c; return this; }

    /** Sets the value without notifying the listener and moves the knob there. */
    public void setValueQuietly(double v) {
        this.value = snap(v);
        // During a drag the position jumps so it matches the pointer-driven value without lag;
        // otherwise it eases over 180 ms.
        if (dragging) position.snap(normalise(value));
        else          position.to(normalise(value), 180, now());
    }

    private static String defaultFormat(double v) {
        // Whole numbers print without a decimal point (7.0 gives "7"); others use one decimal with
        // Locale.ROOT, so 0.5 gives "0.5" whatever the user locale.
        if (v == Math.rint(v)) return Long.toString(Math.round(v));
        return String.format(Locale.ROOT, "%.1f", v);
    }

    private double snap(double raw) {
        // Clamps first, then rounds the offset from min to a whole number of steps; with min 0,
        // max 10, step 3, raw 11 clamps to 10, k is round(3.33) = 3, giving 9.
        double v = Math.min(max, Math.max(min, raw));
        if (step <= 0) return v;
        double k = Math.round((v - min) / step);
        return Math.min(max, Math.max(min, min + k * step));
    }
    private float normalise(double v) { return (float) ((v - min) / (max - min)); }
    /**
     * Clamps t to 0..1, so a pointer left or right of the rail maps to min or max.
     */
    private double denormalise(double t) { return min + Math.min(1, Math.max(0, t)) * (max - min); }

    /** Rail rectangle between the label and value columns. */
    private Layout.Rect track() {
        Layout.Rect b = new Layout.Rect(m_252754_(), m_252907_(), m_5711_(), m_93694_());
        // The label column takes a third of the width; with width 300 and a 40-pixel value column
        // the rail starts 104 pixels in and is 300 - 100 - 40 - 8 = 152 wide.
        int labelW = b.w() / LABEL_SHARE;
        int valueW = valueColumnWidth();
        int x = b.x() + labelW + 4;
        // Never narrower than 8 pixels, even if label and value columns fill the widget.
        int w = Math.max(8, b.w() - labelW - valueW - 8);
        return new Layout.Rect(x, b.centerY() - RAIL_HEIGHT / 2, w, RAIL_HEIGHT);
    }

    private String format(double v) {
        // Reuses the last formatter result when asked for the same value; NaN in formattedFor
        // compares unequal to everything, so the first call always formats.
        if (v != formattedFor) {
            formattedFor = v;
            formatted = formatter.apply(v);
        }
        return formatted;
    }

    /** Width of the value column, measured from the formatted maximum. */
    private int valueColumnWidth() {
        // Sized from the formatted max plus 8 pixels of padding with a 24-pixel floor, so a
        // 10-pixel text still gets 24 and the rail does not shift as the value changes.
        if (measuredWidth < 0 || measuredFor != max) {
            measuredFor = max;
            int maxTextWidth = font().m_92895_(format(max));
            measuredWidth = Math.max(24, maxTextWidth + 8);
        }
        return measuredWidth;
    }

    /**
     * Buffer of characters typed while editing; beginEditing() seeds it with the current value.
     */
    private final StringBuilder editText = new StringBuilder();

    /** Value readout rect, right-aligned within the widget. */
    private Layout.Rect readoutRect() {
        Layout.Rect b = new Layout.Rect(m_252754_(), m_252907_(), m_5711_(), m_93694_());
        int w = valueColumnWidth();
        return new Layout.Rect(b.right() - w, b.y(), w, b.h());
    }

    private void beginEditing() {
        editing = true;
        // Starts from defaultFormat, not the custom formatter, so the buffer holds plain digits
        // that firstNumber() can parse back.
        editText.setLength(0);
        editText.append(defaultFormat(value));
    }

    private void commitEditing() {
        editing = false;
        // An empty or digit-free buffer yields NaN and leaves the value untouched, though editing
        // has already ended.
        double parsed = firstNumber(editText.toString());
        if (Double.isNaN(parsed)) return;
        double v = snap(Math.min(max, Math.max(min, parsed)));
        // No animation or listener call when the typed number snaps to the current value.
        if (v == value) return;
        value = v;
        position.to(normalise(value), 120, now());
        if (onChange != null) onChange.accept(value);
    }

    private static double firstNumber(String s) {
        // Takes the first optionally negative number with digits after any point: "1-2" gives 1,
        // "5." gives 5, "--3" gives -3, and "." gives NaN.
        Matcher m = Pattern.compile("-?\\d+(?:\\.\\d+)?").matcher(s);
        if (!m.find()) return Double.NaN;
        try { return Double.parseDouble(m.group()); } catch (NumberFormatException e) { return Double.NaN; }
    }

    @Override
    public boolean m_5534_(char typedCharacter, int modifiers) {
        if (!editing) return false;
        // Only digits, '.' and '-' enter the buffer; other characters are dropped but still
        // consumed.
        if ((typedCharacter >= '0' && typedCharacter <= '9') || typedCharacter == '.' || typedCharacter == '-') {
            editText.append(typedCharacter);
        }
        return true; // swallow any text while editing
    }

    private void setFromMouse(double mouseX, boolean notify) {
        Layout.Rect tr = track();
        // Maps pointer x to a 0..1 fraction of the rail; the max(1, ...) guard keeps the division
        // finite.
        double t = (mouseX - tr.x()) / Math.max(1, tr.w());
        double next = snap(denormalise(t));
        if (next == value) return;
        value = next;
        if (dragging) {
            position.snap(normalise(value));
        } else {
            position.to(normalise(value), 120, now());
        }
        // Listeners fire only when the snapped value actually changes, so dragging within one step
        // sends nothing.
        if (notify && onChange != null) onChange.accept(value);
    }

    private boolean knobHit(double mx, double my) {
        Layout.Rect tr = track();
        int ks = KNOB_RADIUS + 2; // generous hit area
        // Uses the animated position, so the hit box follows the knob as drawn rather than the
        // target value.
        int cx = tr.x() + Math.round(tr.w() * position.value());
        // The box is 18 by 18 pixels, two larger on each side than the drawn knob radius of 7.
        Layout.Rect knob = new Layout.Rect(cx - ks, tr.centerY() - ks, ks * 2, ks * 2);
        return knob.contains(mx, my);
    }

    @Override
    public boolean m_6375_(double mx, double my, int btn) {
        // Only the first button on an f_93623_ and f_93624_ widget, inside its bounds, is handled.
        if (!this.f_93623_ || !this.f_93624_ || btn != 0) return false;
        if (!m_93680_(mx, my)) return false;
        this.m_93692_(true);
        if (readoutRect().contains(mx, my)) {
            // Clicking the readout toggles editing, so a second click commits what was typed.
            if (editing) commitEditing(); else beginEditing();
            return true;
        }
        if (editing) commitEditing();
        dragging = true;
        // Pressing on the knob starts a drag without moving the value, so grabbing it does not
        // make it jump to the pointer.
        if (!knobHit(mx, my)) setFromMouse(mx, true); // track click snaps immediately
        return true;
    }

    @Override
    public boolean m_7979_(double mx, double my, int btn, double dragX, double dragY) {
        if (!dragging || btn != 0) return false;
        setFromMouse(mx, true);
        return true;
    }

    @Override
    public boolean m_6348_(double mx, double my, int btn) {
        // The release also applies the final pointer position and notifies before the drag flag is
        // cleared.
        if (btn == 0 && dragging) { dragging = false; setFromMouse(mx, true); return true; }
        return false;
    }

    @Override
    public void m_93692_(boolean focused) {
        // Focus is read before the super call so a true-to-false change can be detected and the
        // pending edit committed.
        boolean wasFocused = m_93696_();
        super.m_93692_(focused);
        if (wasFocused && !focused && editing) commitEditing();
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        if (!this.f_93623_ || !m_93696_()) return false;

        if (editing) {
            switch (key) {
                case 257, 335 -> { commitEditing(); return true; } // Enter / NumPad Enter
                case 256 -> { editing = false; return true; }      // Esc
                // Key 259 removes the last buffered character; an empty buffer is left as it is.
                case 259 -> { if (editText.length() > 0) editText.setLength(editText.length() - 1); return true; }
                case 261 -> { editText.setLength(0); return true; } // Delete
            }
            // Every other key is consumed while editing so it cannot also move the slider.
            return true;
        }

        // Without a step, keys move by one hundredth of the range, so 0..50 moves by 0.5.
        double delta = step > 0 ? step : (max - min) / 100d;
        double next = snap(switch (key) {
            case 262, 265 -> value + delta;  // Right, Up
            case 263, 264 -> value - delta;  // Left, Down
            // Keys 269 and 268 jump straight to max and min.
            case 269      -> max;
            case 268      -> min;
            default       -> value;
        });
        // A key that leaves the snapped value unchanged, such as Right at max, reports itself as
        // unhandled.
        if (next == value) return false;
        value = next;
        position.to(normalise(value), 120, now());
        if (onChange != null) onChange.accept(value);
        return true;
    }

    @Override
    protected void draw(GuiGraphics g, int mouseX, int mouseY, float pt) {
        Layout.Rect b = new Layout.Rect(m_252754_(), m_252907_(), m_5711_(), m_93694_());
        Layout.Rect tr = track();
        float alpha = disabledAmount();
        long now = now();
        float frac = position.at(now);

        // The hover zone is the rail grown by 6 pixels sideways and 8 vertically, so the knob
        // brightens before the pointer reaches it.
        boolean hoveredTarget = this.f_93623_ && track().inset(-6, -8).contains(mouseX, mouseY);
        knobHover.to(hoveredTarget || dragging, Theme.DURATION_HOVER_MS, now);
        float kh = knobHover.at(now);

        // Label
        String slabel = label == null ? "" : label.getString();
        g.m_280056_(font(), slabel, b.x() + 4, b.centerY() - 4, Theme.fade(Theme.TEXT_SECONDARY, alpha), false);
        drawFocusRing(g, b, KNOB_RADIUS, alpha);

        // Rail
        Layout.Rect rail = tr;
        Draw.roundedRect(g, rail.x(), rail.y(), rail.w(), rail.h(), rail.h() / 2, Theme.fade(Theme.GLASS_TRACK, alpha));
        // Fill width follows the animated fraction, so it slides with the knob during transitions.
        int filled = Math.round(rail.w() * frac);
        if (filled > 0) {
            // The fill is at least as wide as the rail is tall so its rounded ends keep their
            // shape near min.
            Draw.roundedRect(g, rail.x(), rail.y(), Math.max(rail.h(), filled), rail.h(), rail.h() / 2,
                    Theme.fade(Theme.ACCENT, alpha));
        }

        // Knob, brightening on hover/drag
        int r = KNOB_RADIUS + Math.round(2f * kh);
        // The radius grows from 7 to 9 as hover eases in.
        int d = r * 2;
        // Offsetting by r centres the knob on the end of the fill.
        int kx = rail.x() + filled - r;
        int ky = rail.centerY() - r;
        Draw.roundedRect(g, kx, ky, d, d, r, Theme.fade(Theme.mix(0xFFF2F4F8, 0xFFFFFFFF, kh), alpha));
        Draw.roundedOutline(g, kx, ky, d, d, r,
                Theme.fade(0x66FFFFFF, alpha * (0.5f + 0.5f * kh)));

        // Value readout
        if (editing) {
            Layout.Rect vb = readoutRect();
            Draw.roundedRect(g, vb.x(), vb.y() + 1, vb.w(), vb.h() - 2, Theme.RADIUS_CONTROL, Theme.GLASS_CONTROL_BASE);
            Draw.roundedRect(g, vb.x(), vb.y() + 1, vb.w(), vb.h() - 2, Theme.RADIUS_CONTROL, Theme.fade(Theme.GLASS_CONTROL, alpha));
            Draw.roundedOutline(g, vb.x(), vb.y() + 1, vb.w(), vb.h() - 2, Theme.RADIUS_CONTROL, Theme.fade(Theme.ACCENT, alpha));
            // The trailing underscore marks the text cursor at the end of the buffer.
            g.m_280056_(font(), editText + "_", vb.x() + 4, b.centerY() - 4,
                    Theme.fade(Theme.TEXT_PRIMARY, alpha), false);
        } else {
            Layout.Rect vb = readoutRect();
            Draw.roundedRect(g, vb.x(), vb.y() + 1, vb.w(), vb.h() - 2, Theme.RADIUS_CONTROL, Theme.GLASS_CONTROL_BASE);
            Draw.roundedRect(g, vb.x(), vb.y() + 1, vb.w(), vb.h() - 2, Theme.RADIUS_CONTROL,
                    Theme.fade(Theme.GLASS_CONTROL, alpha * (0.6f + 0.4f * kh)));
            Draw.roundedOutline(g, vb.x(), vb.y() + 1, vb.w(), vb.h() - 2, Theme.RADIUS_CONTROL,
                    Theme.fade(Theme.EDGE_LIGHT_SIDE, alpha * (0.5f + 0.5f * kh)));
            String txt = format(value);
            // Right-aligns the formatted value 4 pixels inside the readout box.
            int tx = vb.right() - 4 - font().m_92895_(txt);
            g.m_280056_(font(), txt, tx, b.centerY() - 4,
                    Theme.fade(Theme.mix(Theme.TEXT_PRIMARY, 0xFFFFFFFF, kh * 0.4f), alpha), false);
        }

        // When f_93623_ is false, a translucent body layer is drawn over the whole widget.
        if (!this.f_93623_) Draw.roundedRect(g, b.x(), b.y(), b.w(), b.h(), Theme.RADIUS_CONTROL, Theme.fade(Theme.GLASS_BODY, 0.35f));
    }
}
