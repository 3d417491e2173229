package dev.calrilia.client.ui.widgets;

import dev.calrilia.client.ui.Draw;
import dev.calrilia.client.ui.Layout;
import dev.calrilia.client.ui.Theme;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * A glass push button. The {@link Style} picks primary (accent fill, white text), secondary (the
 * default glass control), danger (danger fill, white text), or ghost (text-only, hover-only fill).
 * Space or Enter activates it while focused.
 */
public class GlassButton extends GlassWidget {
    /** The visual weight. */
    public enum Style {
        PRIMARY,
        SECONDARY,
        DANGER,
        GHOST
    }

    /** How the caption sits inside the capsule. */
    public enum Align {
        CENTER,
        LEFT,
        RIGHT
    }

    private final Runnable action;
    /**
     * New buttons are SECONDARY and centred until style() or align() is called.
     */
    private Style style = Style.SECONDARY;
    private Align align = Align.CENTER;
    private String glyph;
    private Component label;

    public GlassButton(final int x, final int y, final int width, final int height, final Component label, final Runnable action) {
        super(x, y, width, height, label);
        this.label = label;
        this.action = action;
    }

    public GlassButton style(final Style value) {
        this.style = value;
        return this;
    }

    public GlassButton align(final Align value) {
        this.align = value;
        return this;
    }

    /** A leading glyph shown before the caption, separated by a space. */
    public GlassButton glyph(final String value) {
        this.glyph = value;
        return this;
    }

    /** Swap the caption and keep the vanilla widget message in sync. */
    public GlassButton label(final Component value) {
        this.label = value;
        this.m_93666_(value);
        return this;
    }

    public Style style() {
        return this.style;
    }

    @Override
    protected void draw(final GuiGraphics g, final int mouseX, final int mouseY, final float partialTick) {
        final Layout.Rect r = new Layout.Rect(this.m_252754_(), this.m_252907_(), this.m_5711_(), this.m_93694_());
        final float h = this.hoverAmount();
        final float p = this.pressAmount();
        // Every colour below is faded by this amount, including the caption.
        final float visible = this.disabledAmount();
        switch (this.style) {
        case PRIMARY -> {
            // Accent fill, brighter on hover and washed toward translucent white on press.
            int fill = Theme.mix(Theme.ACCENT, Theme.ACCENT_HOVER, h);
            // Press moves the fill at most halfway toward the translucent tint.
            fill = Theme.mix(fill, Theme.withAlpha(Theme.TEXT_ON_ACCENT, 0x33), p * 0.5f);
            Draw.roundedRect(g, r.x(), r.y(), r.w(), r.h(), Theme.RADIUS_CONTROL, Theme.fade(fill, visible));
            // Specular line along the top edge.
            Draw.roundedRect(g, r.x() + 1, r.y() + 1, r.w() - 2, 1, 0, Theme.fade(Theme.INNER_HIGHLIGHT, visible * (0.5f + 0.5f * h)));
            // Soft white ring on the rim, not an opaque hairline.
            Draw.roundedOutline(g, r.x(), r.y(), r.w(), r.h(), Theme.RADIUS_CONTROL, Theme.fade(0x59FFFFFF, visible));
        }
        case DANGER -> {
            // The destructive action, same treatment as primary.
            final int fill = Theme.mix(Theme.DANGER, Theme.mix(Theme.DANGER, Theme.TEXT_ON_ACCENT, 0.25f), h);
            Draw.roundedRect(g, r.x(), r.y(), r.w(), r.h(), Theme.RADIUS_CONTROL, Theme.fade(fill, visible));
            Draw.roundedRect(g, r.x() + 1, r.y() + 1, r.w() - 2, 1, 0, Theme.fade(Theme.INNER_HIGHLIGHT, visible * (0.5f + 0.5f * h)));
            Draw.roundedOutline(g, r.x(), r.y(), r.w(), r.h(), Theme.RADIUS_CONTROL, Theme.fade(0x59FFFFFF, visible));
        }
        case GHOST -> {
            // No fill at rest; a faint glass fill fades in on hover so the control is discoverable.
            if (h > 0.01f) {
                Draw.roundedRect(g, r.x(), r.y(), r.w(), r.h(), Theme.RADIUS_CONTROL, Theme.fade(Theme.GLASS_CONTROL_HOVER, visible * h));
            }
        }
        // Hover and press are scaled by visibility before reaching glassControl.
        case SECONDARY -> Draw.glassControl(g, r.x(), r.y(), r.w(), r.h(), Theme.RADIUS_CONTROL, h * visible, p * visible);
        default -> {
        }
        }
        // High-contrast text: white on the solid fills, body-primary elsewhere, brighter on hover.
        final int textColour = switch (this.style) {
        case PRIMARY, DANGER -> Theme.TEXT_ON_ACCENT;
        case GHOST -> Theme.mix(Theme.TEXT_SECONDARY, Theme.TEXT_PRIMARY, h);
        case SECONDARY -> Theme.mix(Theme.TEXT_PRIMARY, Theme.TEXT_ON_ACCENT, h * 0.3f);
        };
        // A null label still draws the glyph, if any, with an empty caption.
        final Component caption = this.label == null ? Component.m_237119_() : this.label;
        final String prefix = this.glyph == null ? "" : this.glyph + " ";
        String text = prefix + caption.getString();
        final int textY = r.centerY() - 4;
        // Clamp the caption so it never overflows the capsule; ellipsize on overflow.
        final int available = Math.max(0, r.w() - 16);
        text = this.ellipsize(text, available);
        switch (this.align) {
        case CENTER -> g.m_280137_(this.font(), text, r.centerX(), textY, Theme.fade(textColour, visible));
        case LEFT -> g.m_280056_(this.font(), text, r.x() + 8, textY, Theme.fade(textColour, visible), false);
        // Measures the already-ellipsized text, so its right edge ends 8 px inside the capsule.
        case RIGHT -> g.m_280056_(this.font(), text, r.right() - 8 - this.font().m_92895_(text), textY, Theme.fade(textColour, visible), false);
        default -> {
        }
        }
        // The veil and the focus ring are exclusive. The ring is only drawn in the else branch.
        if (!this.f_93623_) {
            // Disabled: veil the capsule with faint glass.
            Draw.roundedRect(g, r.x(), r.y(), r.w(), r.h(), Theme.RADIUS_CONTROL, Theme.fade(Theme.GLASS_BODY, 0.35f));
        } else {
            this.drawFocusRing(g, r, Theme.RADIUS_CONTROL, visible);
        }
    }

    private String ellipsize(final String text, final int maxWidth) {
        // Empty text and text that already fits are returned unchanged.
        if (text.isEmpty() || this.font().m_92895_(text) <= maxWidth) {
            return text;
        }
        // Holds back 6 px for the appended "…", never going below zero width.
        return this.font().m_92834_(text, Math.max(0, maxWidth - 6)) + "…";
    }

    @Override
    public void m_5716_(final double mouseX, final double mouseY) {
        // With a null action, activation does nothing.
        if (this.action != null) {
            this.action.run();
        }
    }

    @Override
    public boolean m_7933_(final int keyCode, final int scanCode, final int modifiers) {
        // Both checks must pass; otherwise the key is not consumed.
        if (!this.f_93623_ || !this.m_93696_()) {
            return false;
        }
        if (keyCode == 32 || keyCode == 257 || keyCode == 335) {
            this.m_7435_(Minecraft.m_91087_().m_91106_());
            // Takes the same path as a click. The coordinates are unused by that method.
            this.m_5716_(0.0, 0.0);
            return true;
        }
        return false;
    }
}
