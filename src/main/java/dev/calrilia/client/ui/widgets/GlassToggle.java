package dev.calrilia.client.ui.widgets;

import dev.calrilia.client.ui.Anim;
import dev.calrilia.client.ui.Draw;
import dev.calrilia.client.ui.Layout;
import dev.calrilia.client.ui.Theme;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * A sliding-knob toggle switch. The knob slides between off and on on an overshoot curve, and the
 * track tints from the faint glass surface to the accent colour. The label is drawn beside the
 * switch, unless {@link #captionOutside()} is called because something else draws it.
 */
public class GlassToggle extends GlassWidget {
    /** Horizontal span of the sliding switch. */
    private static final int TRACK_WIDTH = 26;
    /** Height of the sliding switch. */
    private static final int TRACK_HEIGHT = 13;
    /** Inset between the knob and the track edges. */
    private static final int KNOB_INSET = 2;

    private final Anim.Transition knob = new Anim.Transition(0f);
    private boolean value;
    private GlassToggle.OnChange onChange;
    private Component label;
    private boolean showLabel = true;

    public GlassToggle(int x, int y, int width, int height, Component label, boolean initial, GlassToggle.OnChange onChange) {
        super(x, y, width, height, label);
        this.label = label;
        this.value = initial;
        this.onChange = onChange;
        // Overshoot lets the knob value pass beyond 0..1, which is why draw clamps it.
        this.knob.overshoot(true);
        // Snapped so a freshly built toggle does not animate into its initial state.
        this.knob.snap(initial ? 1f : 0f);
    }

    public boolean value() {
        return value;
    }

    public GlassToggle onChange(GlassToggle.OnChange listener) {
        this.onChange = listener;
        return this;
    }

    /** Replaces the caption drawn beside the switch and the widget message. */
    public GlassToggle label(Component value) {
        this.label = value;
        super.m_93666_(value == null ? Component.m_237119_() : value);
        return this;
    }

    /** Turns off the built-in caption. */
    public GlassToggle captionOutside() {
        this.showLabel = false;
        return this;
    }

    /** Sets the value without firing the callback and slides the knob to match. */
    public void setValueQuietly(boolean newValue) {
        this.value = newValue;
        // Slides in 90, faster than the 180 used for a click, and leaves the callback silent.
        this.knob.to(newValue, 90, now());
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        // Every call flips the value and fires onChange, keyboard ones included.
        value = !value;
        knob.to(value, 180, now());
        if (onChange != null) {
            onChange.accept(value);
        }
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!f_93623_ || !m_93696_()) {
            return false;
        }
        // Space, Enter and keypad Enter flip the switch.
        if (keyCode != 32 && keyCode != 257 && keyCode != 335) {
            return false;
        }
        // The keyboard reuses the click path, so onChange fires. The coordinates are unused.
        m_5716_(0, 0);
        return true;
    }

    @Override
    protected void draw(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Layout.Rect r = new Layout.Rect(m_252754_(), m_252907_(), m_5711_(), m_93694_());
        float h = hoverAmount();
        float enable = disabledAmount();
        long now = now();
        float t = knob.at(now);

        if (h > 0.01f) {
            Draw.roundedRect(g, r.x(), r.y(), r.w(), r.h(), Theme.RADIUS_CONTROL, Theme.fade(Theme.GLASS_CONTROL, enable * h));
        }
        drawFocusRing(g, r, Theme.RADIUS_CONTROL, enable);

        // Sliding switch pinned to the right edge; the label fills the room to its left.
        int trackX = r.right() - TRACK_WIDTH - 4;
        int trackY = r.centerY() - TRACK_HEIGHT / 2;
        if (showLabel && label != null) {
            String text = label.getString();
            int labelMaxWidth = trackX - r.x() - 8;
            int labelY = r.centerY() - 4;
            // The label width is clamped at 0 for widgets too narrow to leave room beside the
            // track.
            g.m_280056_(font(), font().m_92834_(text, Math.max(0, labelMaxWidth)), r.x() + 4, labelY, Theme.fade(Theme.mix(Theme.TEXT_SECONDARY, Theme.TEXT_PRIMARY, h), enable), false);
        }

        int off = Theme.withAlpha(-1, 31);
        int track = Theme.mix(off, Theme.ACCENT, t);
        Draw.roundedRect(g, trackX, trackY, TRACK_WIDTH, TRACK_HEIGHT, TRACK_HEIGHT / 2, Theme.fade(track, enable));
        Draw.roundedOutline(g, trackX, trackY, TRACK_WIDTH, TRACK_HEIGHT, TRACK_HEIGHT / 2, Theme.fade(Theme.EDGE_LIGHT_SIDE, enable * (0.6f + 0.4f * h)));

        int knobSize = TRACK_HEIGHT - KNOB_INSET * 2;
        // The knob is 9 px, so it travels 26−9−4 = 13 px from off to on.
        int travel = TRACK_WIDTH - knobSize - KNOB_INSET * 2;
        // Clamped so an overshooting knob never leaves the track.
        float clamped = Math.min(1f, Math.max(0f, t));
        int knobX = trackX + KNOB_INSET + Math.round(travel * clamped);
        int knobY = trackY + KNOB_INSET;
        Draw.roundedRect(g, knobX, knobY, knobSize, knobSize, knobSize / 2, Theme.fade(0xFFFFFFFF, enable));
        Draw.roundedRect(g, knobX, knobY + knobSize - 1, knobSize, 1, 0, Theme.fade(0x28000000, enable));
    }

    @FunctionalInterface
    public interface OnChange {
        void accept(boolean value);
    }
}
