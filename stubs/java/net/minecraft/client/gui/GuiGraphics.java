// Stand-in for Minecraft's GuiGraphics (1.20.1, SRG names): paints the GUI into a java.awt image.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Every draw is painted at once through a {@link Graphics2D} whose transform maps GUI units to
 * image pixels, moved by the current {@link #m_280168_() pose} (translate and scale) and clipped to
 * the innermost scissor. Items are drawn as labelled placeholder boxes.
 */
public class GuiGraphics {

    private final Graphics2D target;
    private final AffineTransform base;
    private final int guiWidth;
    private final int guiHeight;
    private final PoseStack pose = new PoseStack();
    private final Deque<Rectangle2D> scissors = new ArrayDeque<>();
    private final MultiBufferSource.BufferSource bufferSource;

    /**
     * Paints into {@code target}, whose transform must already map one GUI unit to the image
     * pixels it covers. Entities queued on the client's buffer source land here on each flush.
     */
    public GuiGraphics(Minecraft minecraft, Graphics2D target) {
        this.target = target;
        this.base = target.getTransform();
        this.guiWidth = minecraft.guiWidth();
        this.guiHeight = minecraft.guiHeight();
        this.bufferSource = minecraft.m_91269_().m_110104_();
        this.bufferSource.bind(this);
        target.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        target.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        target.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    }

    /** pose: the transform applied to everything drawn. */
    public PoseStack m_280168_() {
        return pose;
    }

    /** fill: the rectangle between the two corners, in ARGB. */
    public void m_280509_(int x1, int y1, int x2, int y2, int argb) {
        Graphics2D g = prepare();
        g.setColor(new Color(argb, true));
        g.fill(rect(x1, y1, x2, y2));
    }

    /** fillGradient: a vertical gradient from {@code top} to {@code bottom}, both ARGB. */
    public void m_280024_(int x1, int y1, int x2, int y2, int top, int bottom) {
        Graphics2D g = prepare();
        g.setPaint(new GradientPaint(0, y1, new Color(top, true), 0, y2, new Color(bottom, true)));
        g.fill(rect(x1, y1, x2, y2));
    }

    /** drawCenteredString, with a shadow. */
    public void m_280137_(Font font, String text, int centerX, int y, int colour) {
        m_280056_(font, text, centerX - font.m_92895_(text) / 2, y, colour, true);
    }

    /** drawCenteredString for styled text, with a shadow. */
    public void m_280653_(Font font, Component text, int centerX, int y, int colour) {
        drawText(font, text, centerX - font.m_92852_(text) / 2, y, colour, true);
    }

    /** drawString: returns the x just past the text (and its shadow). */
    public int m_280056_(Font font, String text, int x, int y, int colour, boolean shadow) {
        return text == null ? x : drawText(font, Component.m_237113_(text), x, y, colour, shadow);
    }

    /** drawString for styled text: returns the x just past the text (and its shadow). */
    public int m_280614_(Font font, Component text, int x, int y, int colour, boolean shadow) {
        return drawText(font, text, x, y, colour, shadow);
    }

    /**
     * Draws text in {@code colour}, where a style's own colour replaces the RGB part. As in the
     * game, a colour with an alpha below 4 is drawn opaque, so plain RGB colours work.
     */
    private int drawText(Font font, Component text, int x, int y, int colour, boolean shadow) {
        if ((colour & 0xFC000000) == 0) colour |= 0xFF000000;
        if (shadow) paintText(font, text, x + 1, y + 1, colour, true);
        paintText(font, text, x, y, colour, false);
        return x + font.m_92852_(text) + (shadow ? 1 : 0);
    }

    private void paintText(Font font, Component text, float x, float y, int colour, boolean darken) {
        Graphics2D g = prepare();
        float[] cx = {x};
        font.forEachChar(text, (index, style, cp) -> {
            float advance = font.advance(cp, style);
            if (advance > 0 && !Character.isWhitespace(cp)) {
                int rgb = style.getColor() != null ? style.getColor() : colour & 0xFFFFFF;
                if (darken) rgb = (rgb & 0xFCFCFC) >> 2;
                g.setColor(new Color(colour & 0xFF000000 | rgb, true));
                g.setFont(font.awtFont(style));
                g.drawString(new String(Character.toChars(cp)), cx[0], y + Font.BASELINE);
            }
            cx[0] += advance;
            return true;
        });
    }

    /** enableScissor: clips later draws to the rectangle (within any outer scissor) until disabled. */
    public void m_280588_(int x1, int y1, int x2, int y2) {
        PoseStack.Pose p = pose.last();
        Rectangle2D r = rect(p.x(x1), p.y(y1), p.x(x2), p.y(y2));
        scissors.push(scissors.isEmpty() ? r : scissors.peek().createIntersection(r));
    }

    /** disableScissor: lifts the innermost scissor. */
    public void m_280618_() {
        scissors.pop();
    }

    /** flush: draws whatever entities were queued on the buffer source. */
    public void m_280262_() {
        bufferSource.m_109911_();
    }

    /** renderItem: a 16x16 placeholder box tinted per item, with the item name's first letter. */
    public void m_280480_(ItemStack stack, int x, int y) {
        if (stack == null || stack.m_41619_()) return;
        String name = stack.m_41786_().getString();
        int colour = tint(name);
        m_280509_(x, y, x + 16, y + 16, 0xFF000000 | (colour & 0xFCFCFC) >> 2);
        m_280509_(x + 1, y + 1, x + 15, y + 15, colour);
        if (!name.isEmpty()) {
            String letter = name.substring(0, Character.charCount(name.codePointAt(0))).toUpperCase();
            m_280137_(Minecraft.m_91087_().f_91062_, letter, x + 8, y + 4, 0xFFFFFFFF);
        }
    }

    /**
     * renderTooltip: the lines in a dark box beside the cursor, kept on screen. The optional image
     * part is not drawn.
     */
    public void m_280677_(Font font, List<Component> lines, Optional<?> image, int mouseX, int mouseY) {
        if (lines.isEmpty()) return;
        int width = 0;
        for (Component line : lines) width = Math.max(width, font.m_92852_(line));
        int height = lines.size() == 1 ? 8 : 10 + (lines.size() - 1) * 10;
        int x = mouseX + 12;
        int y = mouseY - 12;
        if (x + width + 4 > guiWidth) x = Math.max(4, mouseX - 16 - width);
        if (y + height + 6 > guiHeight) y = guiHeight - height - 6;
        y = Math.max(4, y);
        m_280509_(x - 3, y - 4, x + width + 3, y + height + 4, 0xF0100010);
        m_280509_(x - 4, y - 3, x + width + 4, y + height + 3, 0xF0100010);
        m_280024_(x - 3, y - 3, x - 2, y + height + 3, 0x505000FF, 0x5028007F);
        m_280024_(x + width + 2, y - 3, x + width + 3, y + height + 3, 0x505000FF, 0x5028007F);
        m_280509_(x - 3, y - 3, x + width + 3, y - 2, 0x505000FF);
        m_280509_(x - 3, y + height + 2, x + width + 3, y + height + 3, 0x5028007F);
        int lineY = y;
        for (int i = 0; i < lines.size(); i++) {
            m_280614_(font, lines.get(i), x, lineY, 0xFFFFFFFF, true);
            lineY += i == 0 ? 12 : 10;
        }
    }

    /** A steady, fairly light colour picked from a name. */
    private static int tint(String name) {
        float hue = (name.hashCode() & 0xFFFF) / 65536f;
        return 0xFF000000 | Color.HSBtoRGB(hue, 0.45f, 0.8f);
    }

    /** The graphics set to the current scissor and pose. */
    private Graphics2D prepare() {
        target.setTransform(base);
        target.setClip(scissors.peek());
        PoseStack.Pose p = pose.last();
        target.translate(p.offsetX(), p.offsetY());
        target.scale(p.scaleX(), p.scaleY());
        return target;
    }

    private static Rectangle2D rect(float x1, float y1, float x2, float y2) {
        return new Rectangle2D.Float(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }
}
