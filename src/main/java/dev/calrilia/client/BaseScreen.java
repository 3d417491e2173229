package dev.calrilia.client;

import dev.calrilia.client.ui.Anim;
import dev.calrilia.client.ui.Draw;
import dev.calrilia.client.ui.Layout;
import dev.calrilia.client.ui.Theme;
import dev.calrilia.client.ui.widgets.GlassWidget;

import java.util.List;
import java.util.Optional;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Screen base: a dimmed backdrop with a glass window centred on it.
 *
 * <p>Subclasses declare a <em>suggested</em> window size and a footer of buttons; the base clamps the
 * window to the host screen, centres it, and exposes {@link #content()} — the band between header and
 * footer — so widgets are placed by layout containers instead of host-screen arithmetic.</p>
 */
public abstract class BaseScreen extends Screen {
    /**
     * Inset on both sides of the content band and the footer.
     */
    protected static final int PADDING = 16;
    /** Height of the footer button band anchored to the window's bottom edge. */
    protected static final int FOOTER_HEIGHT = 26;
    /** Subtitle strip under the window title, where one is shown. */
    private static final int SUBTITLE_HEIGHT = 12;

    /**
     * Window growth: on larger screens a window grows past its suggested size, up to
     * {@link #WINDOW_GROWTH_LIMIT} times that size and at most {@link #WINDOW_GROWTH_SHARE} of the screen.
     */
    private static final float WINDOW_GROWTH_SHARE = 0.62f;
    /**
     * Example: a 460 px suggestion on a 1000 px screen grows to min(667, 620) = 620.
     */
    private static final float WINDOW_GROWTH_LIMIT = 1.45f;

    /**
     * May be null; closing then falls back to the default close.
     */
    private final Screen parent;

    /** The window bounds, clamped to and centred on the host screen. */
    protected int windowX, windowY, windowW, windowH;

    /**
     * The entrance animation; its progress and offset are derived from the clock on each frame.
     */
    private Anim.Entrance entrance = new Anim.Entrance(Util.m_137550_(), 0);

    protected BaseScreen(Component title, Screen parent) {
        super(title);
        this.parent = parent;
    }

    protected Screen parent() {
        return parent;
    }

    /**
     * Clips {@code text} to {@code maxWidth} with a trailing ellipsis. Shared by the screens that draw
     * their own rows.
     */
    protected String clipTo(String text, int maxWidth) {
        // text must be non-null; an empty string is returned as it is.
        if (text.isEmpty() || f_96547_.m_92895_(text) <= maxWidth) return text;
        return f_96547_.m_92834_(text, Math.max(0, maxWidth - 6)) + "…";
    }

    /** Sets the suggested window size for this screen; the base clamps and centres it. */
    protected abstract void computeWindowSize();

    /** Sets the window from suggested {@code w}×{@code h}, grown on larger screens and clamped to the host. */
    protected void setWindow(int w, int h) {
        // Keeps a 16 px margin on each side, but the window is never forced under 180 px unless
        // the screen itself is smaller: 300 gives 268, 150 gives 150.
        int maxW = Math.min(this.f_96543_, Math.max(180, this.f_96543_ - 32));
        int maxH = Math.min(this.f_96544_, Math.max(120, this.f_96544_ - 32));
        // The suggested size is a floor for growth, and then the host limit wins: 460 on a 1000 px
        // screen gives max(460, 620) = 620, under the 968 cap.
        this.windowW = Math.min(maxW, Math.max(w, growth(w, this.f_96543_)));
        this.windowH = Math.min(maxH, Math.max(h, growth(h, this.f_96544_)));
        // When the leftover is odd, the extra pixel goes to the right and bottom.
        this.windowX = (this.f_96543_ - this.windowW) / 2;
        this.windowY = (this.f_96544_ - this.windowH) / 2;
    }

    /** The grown size: the suggested size scaled by the growth limit, capped at the screen share. */
    private static int growth(int designed, int available) {
        // Math.round of a float yields an int, so the two rounded values compare directly.
        return Math.min(Math.round(designed * WINDOW_GROWTH_LIMIT), Math.round(available * WINDOW_GROWTH_SHARE));
    }

    protected Layout.Rect window() {
        return new Layout.Rect(windowX, windowY, windowW, windowH);
    }

    /** Header band holding the title; taller when a subtitle is shown. */
    protected Layout.Rect header() {
        // 30 px, or 42 px when a subtitle is shown.
        int h = Theme.HEADER_HEIGHT + (subtitle() != null ? SUBTITLE_HEIGHT : 0);
        return new Layout.Rect(windowX, windowY, windowW, h);
    }

    /**
     * Footer button band (or bands): {@link #FOOTER_HEIGHT} high per row, {@code 4} between rows,
     * anchored 12 pixels above the window's bottom edge.
     */
    protected Layout.Rect footer() {
        // Two rows give 26 * 2 + 4 = 56 px; footerRows is expected to be at least 1.
        int h = FOOTER_HEIGHT * footerRows + 4 * (footerRows - 1);
        return new Layout.Rect(windowX + PADDING, windowY + windowH - h - 12, windowW - 2 * PADDING, h);
    }

    /** Number of footer rows; a subclass sets it before {@code init} builds the footer. */
    protected int footerRows = 1;

    /** One {@link #FOOTER_HEIGHT}-high band of {@link #footer()}; 0 is the top row. */
    protected Layout.Rect footerRow(int index) {
        Layout.Rect all = footer();
        // Rows step by 30 px: 26 high plus a 4 px gap.
        return new Layout.Rect(all.x(), all.y() + index * (FOOTER_HEIGHT + 4), all.w(), FOOTER_HEIGHT);
    }

    /** The band between header and footer — where tab content belongs. */
    protected Layout.Rect content() {
        // 4 px clear of the header and of the footer; both sizes clamp to 0 on a window too small
        // to hold them.
        int top = windowY + header().h() + 4;
        int bottom = footer().y() - 4;
        return new Layout.Rect(windowX + PADDING, top, Math.max(0, windowW - 2 * PADDING), Math.max(0, bottom - top));
    }

    /** The content band left after reserving {@code width} (plus {@code gap}) at the right — for a
     *  scrollbar. */
    protected Layout.Rect contentBeside(int width, int gap) {
        Layout.Rect area = content();
        return new Layout.Rect(area.x(), area.y(), Math.max(0, area.w() - width - gap), area.h());
    }

    /** A top-down band flow inside {@link #content()} — what tab content should reach for. */
    protected Layout.Flow flow() {
        return new Layout.Flow(content(), 8);
    }

    /** A top-down band flow inside an arbitrary, already-computed band (a tab, a card). */
    protected Layout.Flow flow(Layout.Rect area) {
        return new Layout.Flow(area, 8);
    }

    /** Splits the footer into equal buttons. */
    protected Layout.Rect[] footerButtons(int count, int gap) {
        return Layout.columns(footer(), count, gap);
    }

    /** Splits the footer into a leading and a trailing group of the given widths, start- and end-aligned. */
    protected Layout.Rect[] footerSplit(int leftWidth, int rightWidth, int gap) {
        Layout.Rect r = footer();
        return new Layout.Rect[]{
                new Layout.Rect(r.x(), r.y(), leftWidth, r.h()),
                new Layout.Rect(r.right() - rightWidth, r.y(), rightWidth, r.h()),
        };
    }

    /** Optional subtitle line under the window title; null hides the subtitle band. */
    protected Component subtitle() {
        return null;
    }

    /**
     * Rebuilds any size-dependent content; runs at the end of {@code init} once the window size is
     * known. The default does nothing.
     */
    protected void onResized() {}

    @Override
    protected void m_7856_() {
        // The subclass size is computed after the host's own init, and onResized runs last, once
        // the window bounds are final.
        super.m_7856_();
        computeWindowSize();
        // Restart the entrance animation only once the previous one has settled.
        if (entrance.settled(Util.m_137550_())) entrance = new Anim.Entrance(Util.m_137550_());
        onResized();
    }

    /**
     * The backdrop: a dim over the whole screen, then the glass window with a header wash and divider,
     * all fading in with the entrance.
     */
    @Override
    public void m_280273_(GuiGraphics g) {
        long t = Util.m_137550_();
        // The window goes from 55% to full opacity while the backdrop dim fades in from nothing.
        float opacity = 0.55f + 0.45f * entrance.progress(t);
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, Theme.fade(Theme.SCRIM, entrance.progress(t)));
        Layout.Rect w = window();
        Draw.glassPanel(g, w.x(), w.y(), w.w(), w.h(), Theme.RADIUS_WINDOW, opacity);
        // A vertical wash over the header band, inset one pixel so the window's outline shows above it.
        Layout.Rect h = header();
        // Radius 13 sits inside the panel's 14 radius at the one-pixel inset.
        Draw.roundedRectVerticalGradient(g, w.x() + 1, w.y() + 1, w.w() - 2, h.h(), 13,
                Theme.fade(Theme.GLASS_HEADER, opacity), Theme.fade(Theme.GLASS_HEADER_FADE, opacity));
        Draw.divider(g, w.x() + PADDING, w.y() + h.h(), w.w() - 2 * PADDING, Theme.fade(872415231, opacity * 0.5f));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Preview.beginFrame();
        // The entrance slide moves the whole scene: render it shifted and feed the children the matching
        // shifted mouse coordinates, so hit-testing and drawing line up.
        long t = Util.m_137550_();
        // Both drawing and the children's hit-testing use this same offset.
        int rise = entrance.offsetY(t);
        int shiftedY = mouseY - rise;
        // Everything up to the pop is shifted; overlays come after the pop and are drawn in true
        // screen space.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, rise, 0);
        m_280273_(g);
        super.m_88315_(g, mouseX, shiftedY, partialTick);
        renderChrome(g, mouseX, shiftedY, partialTick);
        g.m_280168_().m_85849_();
        // Overlays get the real cursor y, because they are not shifted.
        renderOverlays(g, mouseX, mouseY, partialTick);
        // Flush the batched draws.
        g.m_280262_();
    }

    /** Paints on top of the panel chrome and the host's rendering, but below {@link #renderOverlays}:
     *  list rows, section labels — anything that must sit under a popup or the tooltip. The base draws
     *  the window title; subclasses extending it call {@code super}. */
    protected void renderChrome(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderWindowTitle(g);
    }

    /** Last and topmost: popups and tooltips that must paint over the rows and buttons below them.
     *  Runs unshifted by the entrance slide. */
    protected void renderOverlays(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    /** Draws the base title and, when {@link #subtitle} is set, the subtitle beneath it. */
    protected void renderWindowTitle(GuiGraphics g) {
        Layout.Rect h = header();
        // With no subtitle the 30 px header gives textY 11; with one the title sits at 9 and the
        // subtitle at 21.
        int textY = h.y() + (subtitle() == null ? (h.h() / 2 - 4) : 9);
        g.m_280614_(this.f_96547_, this.f_96539_, h.x() + PADDING, textY, Theme.TEXT_PRIMARY, false);
        Component sub = subtitle();
        if (sub != null) {
            g.m_280614_(this.f_96547_, sub, h.x() + PADDING, textY + 12, Theme.TEXT_DIM, false);
        }
    }

    /** A subtle section label followed by a hairline divider across the rest of the width. */
    protected void renderSection(GuiGraphics g, int x, int y, int w, Component label) {
        g.m_280614_(this.f_96547_, label, x, y, Theme.TEXT_DIM, false);
        // An 8 px gap after the label; the divider is drawn only when width is left over.
        int textEnd = x + this.f_96547_.m_92852_(label) + 8;
        if (textEnd < x + w) {
            Draw.divider(g, textEnd, y + 4, x + w - textEnd, Theme.DIVIDER);
        }
    }

    /** A calm, centred empty state for a list or grid with nothing to show. */
    protected void renderEmptyState(GuiGraphics g, Layout.Rect area, Component message) {
        g.m_280653_(this.f_96547_, message, area.centerX(), area.centerY() - 4, Theme.TEXT_DIM);
    }

    /** Height of a capsule drawn by {@link #capsule}. */
    protected static final int CAPSULE_HEIGHT = 14;

    /** Draws a capsule: a pill tinted 20% toward {@code colour}, outlined and labelled in it. Returns
     *  the pill's width. */
    protected int capsule(GuiGraphics g, Component text, int x, int y, int colour) {
        // 4 px padding on each side of the label.
        int width = this.f_96547_.m_92852_(text) + 8;
        Draw.chip(g, x, y, width, CAPSULE_HEIGHT, Theme.mix(Theme.GLASS_CARD_BASE, colour, 0.2f));
        Draw.roundedOutline(g, x, y, width, CAPSULE_HEIGHT, Theme.RADIUS_CHIP, Theme.withAlpha(colour, 204));
        g.m_280614_(this.f_96547_, text, x + 4, y + 3, colour, false);
        return width;
    }

    /**
     * Paints a small chip and returns its width so callers can flow a row of them. Filled with
     * a 20% tint of {@code colour}, outlined at 60%.
     */
    protected int renderChip(GuiGraphics g, int x, int y, Component text, int colour) {
        // 8 px padding on each side of the label.
        int w = this.f_96547_.m_92852_(text) + 16;
        int h = 12;
        Draw.chip(g, x, y, w, h, Theme.mix(Theme.GLASS_CARD_BASE, colour, 0.2f));
        Draw.roundedOutline(g, x, y, w, h, Theme.RADIUS_CHIP, Theme.withAlpha(colour, 153));
        g.m_280614_(this.f_96547_, text, x + 8, y + 2, colour, false);
        return w;
    }

    /** 7-radius panel behind a run of hint lines, offset by {@code scroll}. */
    protected void hintPanel(GuiGraphics g, int x, int y, int width, List<String> lines, int scroll) {
        if (lines == null || lines.isEmpty()) return;
        int top = y - scroll - 2;
        // 12 px per line plus 4, starting 2 px above the first line.
        int height = lines.size() * 12 + 4;
        Draw.roundedRect(g, x - 4, top, width + 8, height, 7, Theme.GLASS_HINT);
        for (int i = 0; i < lines.size(); i++) {
            g.m_280056_(this.f_96547_, lines.get(i), x, y + i * 12 - scroll, Theme.TEXT_SECONDARY, false);
        }
    }

    /** Draws a hover tooltip of the given lines. */
    protected void tooltip(GuiGraphics g, int mouseX, int mouseY, List<Component> lines) {
        if (lines == null || lines.isEmpty()) return;
        g.m_280677_(this.f_96547_, lines, Optional.empty(), mouseX, mouseY);
    }

    protected void tooltip(GuiGraphics g, int mouseX, int mouseY, Component line) {
        if (line == null) return;
        tooltip(g, mouseX, mouseY, List.of(line));
    }

    /** Draws {@code line} as the tooltip only while the cursor rests on {@code anchor} and no mouse
     *  button is held. An inactive or hidden widget gets none. */
    protected void hoverTooltip(GuiGraphics g, int mouseX, int mouseY, AbstractWidget anchor, Component line) {
        if (anchor != null && anchor.m_274382_() && anchor.f_93623_ && anchor.f_93624_
                && !mouseButtonsDown()) {
            tooltip(g, mouseX, mouseY, line);
        }
    }

    /** Whether a mouse button is held, as reported by the mouse handler. */
    protected boolean mouseButtonsDown() {
        // Reads false before the screen is attached to a client.
        return this.f_96541_ != null && this.f_96541_.f_91067_.m_91560_();
    }

    /** Rect form of {@link #hoverTooltip(GuiGraphics, int, int, AbstractWidget, Component)} — for a
     *  control drawn as a rect rather than an {@code AbstractWidget}. */
    protected void hoverTooltip(GuiGraphics g, int mouseX, int mouseY, Layout.Rect anchor, Component line) {
        if (anchor != null && anchor.contains(mouseX, mouseY) && !mouseButtonsDown()) {
            tooltip(g, mouseX, mouseY, line);
        }
    }

    /** Ignores a request to focus the listener that is already focused. */
    @Override
    public void m_7522_(GuiEventListener listener) {
        if (m_7222_() == listener) return;
        super.m_7522_(listener);
    }

    /** Tab turns the keyboard focus ring on. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_TAB) GlassWidget.showKeyboardFocus(true);
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /** A click hides the keyboard focus ring. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        GlassWidget.showKeyboardFocus(false);
        // Only y is mapped, because the entrance slide is vertical.
        return super.m_6375_(mouseX, inputY(mouseY), button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drags are mapped the same way, so press, drag and release land in one frame.
        return super.m_7979_(mouseX, inputY(mouseY), button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return super.m_6348_(mouseX, inputY(mouseY), button);
    }

    /** Maps a real cursor y into the children's shifted frame — the inverse of the render translate — so a
     *  click lands where it is drawn. */
    protected double inputY(double mouseY) {
        // Subtracts the same offset the render translate adds.
        return mouseY - entrance.offsetY(Util.m_137550_());
    }

    /** Closes back to the calling screen when there is one, instead of all the way to the game. */
    @Override
    public void m_7379_() {
        if (parent != null) this.f_96541_.m_91152_(parent);
        else super.m_7379_();
    }

    /** The game clock in milliseconds, for subclasses' animation math. */
    protected static long now() {
        return Util.m_137550_();
    }
}
