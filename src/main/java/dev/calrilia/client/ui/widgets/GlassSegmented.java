/*
 * Keeps a copy of the options and the index of the chosen one, and routes clicks, arrow keys and
 * outside refreshes into that index. Clicks and keys go through one private step that moves the
 * index, starts the slide of the animated selection, relabels the widget with the chosen option
 * and tells the listener; the quiet refresh does the same but skips the listener. Drawing reads
 * the animated position, a fractional segment index, to place the fill and to shade each label,
 * and a second transition tracks the hovered segment the same way.
 */
package dev.calrilia.client.ui.widgets;

import dev.calrilia.client.ui.Anim;
import dev.calrilia.client.ui.Draw;
import dev.calrilia.client.ui.Layout;
import dev.calrilia.client.ui.TextWrap;
import dev.calrilia.client.ui.Theme;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * A segmented control: several exclusive options side by side, one of them
 * filled. Clicking or arrowing selects; arrow keys move the selection
 * immediately. A right-click is left unanswered.
 */
public class GlassSegmented<T> extends GlassWidget {
    /**
     * Copied in the constructor, so later edits to the caller's list cannot shift the indices this
     * control stores.
     */
    private final List<T> values;
    private final Function<T, Component> labeller;
    /**
     * Measured in segments, not pixels: midway through a slide from 1 to 2 it reads 1.5.
     */
    private final Anim.Transition selection = new Anim.Transition(0);
    /**
     * Starts at -1, meaning no segment is hovered.
     */
    private final Anim.Transition hovered = new Anim.Transition(-1);
    private int selected;
    private Consumer<T> onChange;

    public GlassSegmented(int x, int y, int width, int height, List<T> values, T initial,
                          Function<T, Component> labeller, Consumer<T> onChange) {
        // The label passed here may be for a value that is not in the list; it is replaced below
        // once the real index is known.
        super(x, y, width, height, labeller.apply(initial));
        if (values.isEmpty()) throw new IllegalArgumentException("a segmented control needs at least one value");
        this.values = List.copyOf(values);
        this.labeller = labeller;
        this.onChange = onChange;
        // An initial value not in the list falls back to the first segment, and shows its label.
        selected = Math.max(0, this.values.indexOf(initial));
        m_93666_(labeller.apply(value()));
        // Snapped so the fill starts on the chosen segment instead of sliding in from segment 0.
        selection.snap(selected);
    }

    public T value() {
        return values.get(selected);
    }

    public GlassSegmented<T> onChange(Consumer<T> listener) {
        this.onChange = listener;
        return this;
    }

    /** Select without firing the listener, for refreshing from outside. */
    public boolean selectQuietly(T value) {
        int index = values.indexOf(value);
        // Reports whether the value exists at all, so reselecting the current value still returns
        // true and only an unknown value returns false.
        if (index < 0 || index == selected) return index >= 0;
        selected = index;
        selection.to(index, 180, now());
        m_93666_(labeller.apply(value));
        return true;
    }

    private int segmentAt(double mouseX) {
        Layout.Rect r = new Layout.Rect(m_252754_(), m_252907_(), m_5711_(), m_93694_());
        if (mouseX < r.x() || mouseX >= r.right()) return -1;
        // Splits the width evenly: at width 90 with three values, a point 50 pixels in gives 50 *
        // 3 / 90 = 1.67, so segment 1.
        int index = (int) ((mouseX - r.x()) * values.size() / Math.max(1, r.w()));
        return Math.min(values.size() - 1, Math.max(0, index));
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!f_93624_ || !f_93623_ || button != 0 || !m_93680_(mouseX, mouseY)) return false;
        // The press feedback plays on any hit, even when the click lands on the segment already
        // chosen.
        m_7435_(Minecraft.m_91087_().m_91106_());
        select(segmentAt(mouseX));
        return true;
    }

    private void select(int index) {
        // Reselecting the current segment or passing -1 changes nothing and fires no listener.
        if (index < 0 || index >= values.size() || index == selected) return;
        selected = index;
        selection.to(index, 180, now());
        m_93666_(labeller.apply(value()));
        if (onChange != null) onChange.accept(value());
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Keys are taken only while the control is active and focused.
        if (!f_93623_ || !m_93696_() || values.isEmpty()) return false;
        int next = switch (keyCode) {
            case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_UP -> selected - 1;
            case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_DOWN -> selected + 1;
            case GLFW.GLFW_KEY_HOME -> 0;
            case GLFW.GLFW_KEY_END -> values.size() - 1;
            default -> selected;
        };
        // At either end, or for any other key, the key is reported unhandled, so nothing wraps
        // around.
        if (next == selected || next < 0 || next >= values.size()) return false;
        m_7435_(Minecraft.m_91087_().m_91106_());
        select(next);
        return true;
    }

    @Override
    protected void draw(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Layout.Rect r = new Layout.Rect(m_252754_(), m_252907_(), m_5711_(), m_93694_());
        float visible = disabledAmount();
        long t = now();
        float position = selection.at(t);
        int hovering = f_93623_ && m_274382_() ? segmentAt(mouseX) : -1;
        // Entering or leaving snaps the wash into place so it never slides in from the -1 "none"
        // position.
        if (hovering < 0 || hovered.value() < 0) hovered.snap(hovering);
        hovered.to(hovering, Theme.DURATION_HOVER_MS, t);
        float hoverPos = hovered.at(t);

        Draw.roundedRect(g, r.x(), r.y(), r.w(), r.h(), Theme.RADIUS_CONTROL,
            Theme.fade(Theme.GLASS_TRACK, visible));
        Draw.roundedOutline(g, r.x(), r.y(), r.w(), r.h(), Theme.RADIUS_CONTROL,
            Theme.fade(Theme.EDGE_LIGHT_SIDE, visible * 0.5f));
        drawFocusRing(g, r, Theme.RADIUS_CONTROL, visible);

        // Integer division, so any remainder pixels at the right edge are never covered by the
        // fill or the wash.
        int segmentWidth = r.w() / values.size();
        // The hover wash slides under the cursor like the fill does over it,
        // so the selection and the pointer never look like two things.
        if (hovering >= 0 && pressAmount() <= 0.01f) {
            int hx = r.x() + Math.round(hoverPos * segmentWidth);
            Draw.roundedRect(g, hx + 1, r.y() + 1, segmentWidth - 2, r.h() - 2, Theme.RADIUS_CONTROL,
                Theme.fade(Theme.GLASS_CONTROL_HOVER, visible * 0.55f));
        }
        // The fill glides from segment to segment rather than jumping.
        int pillX = r.x() + Math.round(position * segmentWidth);
        Draw.roundedRect(g, pillX + 1, r.y() + 1, segmentWidth - 2, r.h() - 2, Theme.RADIUS_CONTROL,
            Theme.fade(Theme.ACCENT_SOFT, visible));
        Draw.roundedOutline(g, pillX + 1, r.y() + 1, segmentWidth - 2, r.h() - 2, Theme.RADIUS_CONTROL,
            Theme.fade(Theme.ACCENT, visible * 0.9f));

        for (int i = 0; i < values.size(); i++) {
            int cellX = r.x() + i * segmentWidth;
            String text = TextWrap.ellipsize(labeller.apply(values.get(i)).getString(), font()::m_92895_,
                Math.max(0, segmentWidth - 4));
            // Labels brighten with nearness to the sliding fill: at position 1.25, label 1 gets
            // 0.75 and label 2 gets 0.25.
            float emphasis = 1 - Math.min(1, Math.abs(position - i));
            int colour = Theme.mix(Theme.TEXT_SECONDARY, Theme.TEXT_PRIMARY, emphasis);
            g.m_280137_(font(), text, cellX + segmentWidth / 2, r.centerY() - 4,
                Theme.fade(colour, visible));
        }
        // Drawn last so the dimming veil also covers the fill and labels.
        if (!f_93623_) {
            Draw.roundedRect(g, r.x(), r.y(), r.w(), r.h(), Theme.RADIUS_CONTROL, Theme.fade(Theme.GLASS_BODY, 0.35f));
        }
    }

}
