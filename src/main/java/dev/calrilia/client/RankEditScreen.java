package dev.calrilia.client;

import dev.calrilia.CalriLia;
import dev.calrilia.client.ui.Anim;
import dev.calrilia.client.ui.ColorMath;
import dev.calrilia.client.ui.Draw;
import dev.calrilia.client.ui.Layout;
import dev.calrilia.client.ui.Theme;
import dev.calrilia.client.ui.widgets.GlassButton;
import dev.calrilia.client.ui.widgets.GlassScrollPane;
import dev.calrilia.client.ui.widgets.GlassSlider;
import dev.calrilia.client.ui.widgets.GlassTextField;
import dev.calrilia.client.ui.widgets.GlassWidget;
import dev.calrilia.config.RankSchema;
import dev.calrilia.network.CfgNet;
import dev.calrilia.network.RankCfgPacket;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class RankEditScreen extends BaseScreen {

    // ---- ranges ------------------------------------------------------
    // Slider caps; a stored value above its cap widens that slider's range instead.
    private static final int AFFIX_CAP = 20;
    private static final int GROWTH_CAP = 1000;
    private static final int WEIGHT_CAP = 99999;

    // ---- sizing ------------------------------------------------------
    private static final int SLIDER_HEIGHT = 26;
    private static final int HEADING_HEIGHT = 12;
    private static final int CARD_HEIGHT = 90;
    private static final int CARD_MIN_HEIGHT = 52;
    private static final int HEX_ROW_HEIGHT = 24;
    private static final int HEX_FIELD_WIDTH = 104;
    private static final int PREVIEW_SIZE = 20;

    /** Inset of a swatch's fill inside its outline. */
    private static final int TILE_INSET = 2;

    /** Highest tier the tier arrows will step to. */
    private static final int TIER_SEARCH_LIMIT = 999;

    // ---- palette-card geometry --------------------------------------
    private static final int SWATCH_HEIGHT = 22;
    private static final int HUE_HEIGHT = 10;
    private static final int SV_HEIGHT = 34;
    private static final int CARD_INSET = 8;

    private static final int HUE_SLICES = 24;

    /** The preset swatch colours (ARGB). */
    private static final List<Integer> PALETTE = List.of(
            0xFFF2F4F8, 0xB0C8CCD8, 0xFF5B8DEF, 0xFF4ADE80, 0xFFFBBF24, 0xFFF87171);

    private final int idx;
    /** {@link Integer#MIN_VALUE} = unknown. */
    private int tier = Integer.MIN_VALUE;
    private int numAffixes, growth, weight;
    /** The colour draft, as typed or picked. */
    private String color;
    private boolean draftLoaded;

    private GlassTextField colorField;

    private Layout.Rect colorHeading = new Layout.Rect(0, 0, 0, 0);
    private Layout.Rect colorPreview = new Layout.Rect(0, 0, 0, 0);

    /** The tier row's step buttons. */
    private GlassButton tierDown, tierUp;

    /** The value field between the arrows. Frameless interior, drawn in the text pass. */
    private Layout.Rect tierValue = new Layout.Rect(0, 0, 0, 0);

    /** The tier row's label cell. */
    private Layout.Rect tierLabel = new Layout.Rect(0, 0, 0, 0);

    // ---- delete -------------------------------------------------------
    private GlassButton deleteButton;
    /** True between the first click and the confirming second click. */
    private boolean armedDelete;

    /** Every form control, added to the scroll pane rather than the screen. */
    private final List<AbstractWidget> controls = new ArrayList<>();

    public RankEditScreen(Screen parent, int idx) {
        super(Component.m_237115_("co.title.rank_edit"), parent);
        this.idx = idx;
    }

    @Override
    protected void computeWindowSize() {
        setWindow(460, 384);
    }

    @Override
    protected Component subtitle() {
        return tier == Integer.MIN_VALUE ? null
                : Component.m_237110_("co.rank.tier", tier);
    }

    // ----------------------------------------------------------------

    private GlassScrollPane form;
    private static final int VIRTUAL_FORM_HEIGHT = 4096;

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The draft is read from the list only on the first run. Later runs rebuild the widgets
        // around the values already being edited instead of reloading them.
        if (!draftLoaded) {
            draftLoaded = true;
            try {
                RankListScreen list = (RankListScreen) parent();
                var r = list.get(idx);
                tier = r.tier;
                numAffixes = r.numAffixes;
                growth = r.growthFactor;
                weight = r.weight;
                color = r.defaultColor;
            } catch (Throwable ex) {
                tier = Integer.MIN_VALUE;
                numAffixes = 0;
                growth = 1;
                weight = 100;
                color = "#FFFFFF";
            }
        }

        Layout.Rect viewport = content();
        // Lay the form out on a tall virtual area; the pane gets the height actually used.
        Layout.Rect virtualForm = new Layout.Rect(viewport.x(), viewport.y(),
                Math.max(40, viewport.w() - 9), VIRTUAL_FORM_HEIGHT);

        // This method can run again on the same screen, so the previous run's widgets are dropped
        // before new ones are built.
        controls.clear();
        Layout.Flow flow = new Layout.Flow(virtualForm, 8);

        // The tier row keeps its column heading and its value in the text pass; the two
        // arrows are real widgets.
        Layout.Rect tierBand = flow.next(Theme.CONTROL_HEIGHT);
        Layout.Rect[] tierCells = Layout.labelAndControl(tierBand, 8);
        // Down arrow, value, up arrow.
        Layout.Rect[] tierButtons = Layout.columns(tierCells[1], 3, 4);
        tierDown = new GlassButton(
                tierButtons[0].x(), tierButtons[0].y(), tierButtons[0].w(), tierButtons[0].h(),
                Component.m_237113_("\u25c0"), () -> stepTier(-1));
        tierUp = new GlassButton(
                tierButtons[2].x(), tierButtons[2].y(), tierButtons[2].w(), tierButtons[2].h(),
                Component.m_237113_("\u25b6"), () -> stepTier(1));
        tierValue = tierButtons[1];
        controls.add(tierDown);
        controls.add(tierUp);
        tierLabel = tierCells[0];

        slider(flow, Component.m_237115_("co.rank.num_affixes"), AFFIX_CAP, numAffixes, null, v -> numAffixes = v);
        slider(flow, Component.m_237110_("co.rank.growth", Component.m_237119_()),
                GROWTH_CAP, growth, null, v -> growth = v);
        // The readout shows this rank's share, computed with the live draft weight.
        slider(flow, Component.m_237110_("co.rank.weight", Component.m_237119_()),
                WEIGHT_CAP, weight, this::weightReadout, v -> weight = v);

        flow.skip(8);

        colorHeading = flow.next(HEADING_HEIGHT);
        Layout.Rect cardBand = flow.next(cardHeight(flow));
        controls.add(new PaletteCard(cardBand.x(), cardBand.y(), cardBand.w(), cardBand.h()));

        Layout.Rect hexBand = flow.next(HEX_ROW_HEIGHT);
        // Centred vertically in the hex row: (24 - 20) / 2 = 2 px down.
        colorPreview = new Layout.Rect(hexBand.x(), hexBand.y() + (hexBand.h() - PREVIEW_SIZE) / 2,
                PREVIEW_SIZE, PREVIEW_SIZE);
        Layout.Rect fieldBand = new Layout.Rect(colorPreview.right() + 8, hexBand.y(),
                HEX_FIELD_WIDTH, hexBand.h());
        colorField = new GlassTextField(fieldBand.x(), fieldBand.y(), fieldBand.w(), fieldBand.h());
        colorField.placeholder(Component.m_237115_("co.rank.color_hint"));
        colorField.maxLength(7);
        // Seeded before the change listener is registered.
        colorField.setValueQuietly(color);
        colorField.onChange(v -> color = v);
        controls.add(colorField);

        form = new GlassScrollPane(viewport.x(), viewport.y(), viewport.w(), viewport.h());
        // The used height, not the virtual one, plus a trailing gap.
        form.contentHeight(flow.used() + 8);
        form.decorator(this::drawFormText);
        // The controls live in the scroll pane so they scroll with the form. Only the pane and the
        // footer buttons are added to the screen itself.
        for (AbstractWidget w : controls) form.add(w);
        m_142416_(form);

        buildFooter();
        refreshTierControls();
    }

    private GlassSlider slider(Layout.Flow flow, Component label, int cap, int initial,
                               Function<Double, String> readout,
                               IntConsumer set) {
        Layout.Rect b = flow.next(SLIDER_HEIGHT);
        int floor = 0;
        // A stored value above the cap widens the range instead of being clamped.
        int shown = Math.max(floor, initial);
        GlassSlider s = new GlassSlider(b.x(), b.y(), b.w(), b.h(), label,
                floor, Math.max(cap, shown), 1, shown, readout,
                v -> set.accept((int) Math.round(v)));
        controls.add(s);
        return s;
    }

    private static int cardHeight(Layout.Flow flow) {
        // Leave room for the hex row below the card.
        int wanted = flow.remaining() - 32;
        // Clamped to 52..90. Against the 4096-high virtual form, remaining() is normally large, so
        // the card gets the full 90.
        return Math.max(CARD_MIN_HEIGHT, Math.min(CARD_HEIGHT, wanted));
    }

    private void buildFooter() {
        Layout.Rect[] cells = footerButtons(3, 8);
        // Delete sits left of OK/Cancel and asks for a second click. It is built with its plain
        // label, so a click that armed it before a rebuild no longer counts.
        armedDelete = false;
        deleteButton = new GlassButton(
                cells[0].x(), cells[0].y(), cells[0].w(), cells[0].h(),
                Component.m_237115_("co.rank.delete"), this::deleteRank);
        deleteButton.style(GlassButton.Style.DANGER);
        deleteButton.glyph("\u2716");
        m_142416_(deleteButton);

        GlassButton ok =
                new GlassButton(cells[1].x(), cells[1].y(), cells[1].w(), cells[1].h(),
                        Component.m_237115_("co.edit.ok"), this::save);
        ok.style(GlassButton.Style.PRIMARY);
        ok.glyph("\u2713");
        m_142416_(ok);
        GlassButton cancel =
                new GlassButton(cells[2].x(), cells[2].y(), cells[2].w(), cells[2].h(),
                        Component.m_237115_("co.edit.cancel"), this::m_7379_);
        cancel.style(GlassButton.Style.SECONDARY);
        cancel.glyph("\u2715");
        m_142416_(cancel);
    }

    // ----------------------------------------------------------------
    // the tier row
    // ----------------------------------------------------------------

    /** Steps to the next free tier in the given direction; a pending delete is disarmed. */
    private void stepTier(int step) {
        int next = nextFreeTier(tier, step);
        if (next < 0) return;
        tier = next;
        // A confirmation armed for the old tier must not delete under the new one.
        disarmDelete();
        refreshTierControls();
    }

    private void disarmDelete() {
        armedDelete = false;
        if (deleteButton != null) deleteButton.label(Component.m_237115_("co.rank.delete"));
    }

    /**
     * The nearest tier in direction {@code step}, within 0..{@link #TIER_SEARCH_LIMIT}, that no
     * other rank in the list uses, or {@code -1}.
     */
    private int nextFreeTier(int from, int step) {
        Set<Integer> used = new HashSet<>();
        // If the parent is not a RankListScreen or a lookup throws, no tier is reported free and
        // both arrows end up disabled.
        try {
            RankListScreen list = (RankListScreen) parent();
            for (int i = 0; i < list.count(); i++)
                if (i != idx) used.add(list.get(i).tier);
        } catch (Throwable ex) {
            return -1;
        }
        // A tier of Integer.MIN_VALUE never yields a step. Going down, MIN_VALUE - 1 wraps to
        // Integer.MAX_VALUE and fails the upper bound; going up, MIN_VALUE + 1 is negative. So an
        // unknown tier leaves both arrows disabled. Example: other ranks use 2 and 3, so from 1
        // going up the result is 4.
        for (int t = from + step; t >= 0 && t <= TIER_SEARCH_LIMIT; t += step)
            if (!used.contains(t)) return t;
        return -1;
    }

    /** Disables an arrow when there is no free tier in its direction. */
    private void refreshTierControls() {
        // Rechecked after every step, since moving can open or close a free tier in either
        // direction.
        if (tierDown != null) tierDown.f_93623_ = nextFreeTier(tier, -1) >= 0;
        if (tierUp != null) tierUp.f_93623_ = nextFreeTier(tier, +1) >= 0;
    }

    /**
     * The first click arms and relabels the button; the second removes the rank from the list
     * and closes the screen.
     */
    private void deleteRank() {
        if (!armedDelete) {
            armedDelete = true;
            deleteButton.label(tier == Integer.MIN_VALUE
                    ? Component.m_237115_("co.rank.delete_confirm_unknown")
                    : Component.m_237110_("co.rank.delete_confirm",
                    String.valueOf(tier)));
            return;
        }
        // Removal failures are only logged; the screen closes either way.
        try {
            ((RankListScreen) parent()).removeAt(idx);
        } catch (Throwable ex) {
            CalriLia.LOGGER.warn(
                    "could not remove rank {} from the table", idx, ex);
        }
        m_7379_();
    }

    // ----------------------------------------------------------------

    private void save() {
        // Without synced rank data nothing is sent. The player gets a chat message and the screen
        // stays open with the draft intact.
        if (!ClientRankState.hasData()) {
            if (f_96541_ != null && f_96541_.f_91074_ != null) {
                f_96541_.f_91074_.m_5661_(Component.m_237115_(
                        ClientRankState.unsupported()
                                ? "co.ranks.unsupported" : "co.ranks.not_synced"), false);
            }
            return;
        }
        // Anything but #RRGGBB falls back to white.
        String sc = color;
        // Example: "#abc" and "5B8DEF" both fail this check and are saved as "#FFFFFF".
        if (!sc.matches("^#[0-9A-Fa-f]{6}$")) {
            sc = "#FFFFFF";
        }
        try {
            RankListScreen l = (RankListScreen) parent();
            // Keep the rank's effects and preset affixes; the whole list is sent.
            var old = l.get(idx);
            // The list entry is replaced before sending, so the list holds the edit even when the
            // send throws.
            l.set(idx, new RankCfgPacket.RankData(
                    tier, numAffixes, growth, weight, sc, old.effects, old.presetAffixes));
            CfgNet.send(new RankCfgPacket(IntStream.range(0, l.count())
                    .mapToObj(l::get).collect(Collectors.toList())));
        } catch (Throwable ex) {
            CalriLia.LOGGER.error("could not save the rank edit", ex);
            if (f_96541_ != null && f_96541_.f_91074_ != null) {
                f_96541_.f_91074_.m_5661_(Component.m_237110_(
                        "co.msg.failed", String.valueOf(ex.getMessage())), false);
            }
            // On failure the screen stays open so the edit can be retried.
            return;
        }
        m_7379_();
    }

    // ----------------------------------------------------------------

    /** The live-draft weight chance as a whole percent, or {@code -1} when it cannot be computed. */
    private int sharePercent(int live) {
        try {
            RankListScreen l = (RankListScreen) parent();
            int n = l.count();
            List<Integer> weights = new ArrayList<>(n);
            // This rank's stored weight is replaced with the live slider value, so the readout
            // tracks the drag.
            for (int i = 0; i < n; i++) weights.add(i == idx ? live : l.get(i).weight);
            List<Double> chances = RankSchema.weightsToChances(weights);
            if (idx < 0 || idx >= chances.size()) return -1;
            // Example: a chance of 0.254 reads as 25.
            return (int) Math.round(chances.get(idx) * 100.0);
        } catch (Throwable t) {
            return -1;
        }
    }

    private String weightReadout(double value) {
        long w = Math.round(value);
        int pct = sharePercent((int) w);
        // Example: a weight of 150 with a 25% share reads "150 (25%)"; when the share can't be
        // computed it reads just "150".
        return pct < 0 ? Long.toString(w) : w + " (" + pct + "%)";
    }

    // ----------------------------------------------------------------

    @Override
    protected void renderChrome(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderChrome(g, mouseX, mouseY, partialTick);
    }

    /**
     * Paints the colour heading, the colour preview and the tier row inside the pane, shifted
     * by its scroll offset so they scroll with the form.
     */
    private void drawFormText(GuiGraphics g, float scroll) {
        // The pane decorator gets the scroll offset as a float. Text and preview positions are
        // whole pixels shifted up by it.
        int sy = Math.round(scroll);
        renderSection(g, colorHeading.x(), colorHeading.y() - sy, colorHeading.w(),
                Component.m_237115_("co.rank.color"));
        drawColorPreview(g, sy);
        drawTierRow(g, sy);
    }

    /** The tier row's label and current value; the arrows draw themselves. */
    private void drawTierRow(GuiGraphics g, int sy) {
        // Nothing is drawn until the form has laid out the tier row.
        if (tierValue.w() <= 0) return;
        g.m_280614_(f_96547_, Component.m_237115_("co.rank.tier_row"),
                tierLabel.x(), tierLabel.centerY() - 4 - sy, Theme.TEXT_SECONDARY, false);
        Component value = tier == Integer.MIN_VALUE
                ? Component.m_237113_("\u2014") : Component.m_237113_(String.valueOf(tier));
        g.m_280653_(f_96547_, value, tierValue.centerX(),
                tierValue.centerY() - 4 - sy, Theme.TEXT_PRIMARY);
    }

    private void drawColorPreview(GuiGraphics g, int sy) {
        if (colorPreview.w() <= 0 || colorPreview.h() <= 0) return;
        Integer rgb = RankSchema.colorToLegacyInt(color);
        Draw.roundedRect(g, colorPreview.x(), colorPreview.y() - sy,
                colorPreview.w(), colorPreview.h(), 7,
                rgb == null ? Theme.TEXT_DIM : Theme.withAlpha(rgb, 255));
        Draw.roundedOutline(g, colorPreview.x(), colorPreview.y() - sy,
                colorPreview.w(), colorPreview.h(), 7,
                Theme.fade(0x66FFFFFF, 0.5f));
    }

    /** Index of the palette swatch matching the colour draft, or {@code -1}. */
    private int paletteIndex() {
        String current = RankSchema.normaliseColor(color);
        if (current == null) return -1;
        for (int i = 0; i < PALETTE.size(); i++) {
            // Both sides are normalised and compared ignoring case, so "#5b8def" matches the
            // 0xFF5B8DEF swatch.
            if (current.equalsIgnoreCase(RankSchema.normaliseColor(PALETTE.get(i)))) return i;
        }
        return -1;
    }

    // ----------------------------------------------------------------
    // the palette card
    // ----------------------------------------------------------------

    /** Preset swatches, a hue bar and a saturation/value square, all editing the colour draft. */
    private final class PaletteCard extends GlassWidget {

        /**
         * Starts at -1 so no tile is highlighted before the pointer reaches one.
         */
        private final Anim.Transition hovered =
                new Anim.Transition(-1f);

        // A hue bar picks the hue, a saturation/value square picks the rest within it.
        private float hue = 0f, saturation = 1f, value = 1f;
        /** The rgb the sv/hue are synced to; lets a draft typed by hand flow back in. */
        private int syncedRgb = -1;
        /** 0 = nothing, 1 = hue, 2 = square — the part a drag started in. */
        private int dragZone = 0;

        PaletteCard(int x, int y, int w, int h) {
            super(x, y, w, h, Component.m_237115_("co.rank.color"));
        }

        private Layout.Rect swatchRow() {
            Layout.Rect c = new Layout.Rect(m_252754_(), m_252907_(), m_5711_(), m_93694_());
            return new Layout.Rect(c.x() + CARD_INSET, c.y() + CARD_INSET,
                    Math.max(8, c.w() - 2 * CARD_INSET), SWATCH_HEIGHT);
        }

        private Layout.Rect hueBar() {
            Layout.Rect row = swatchRow();
            return new Layout.Rect(row.x(), row.bottom() + 4, row.w(), HUE_HEIGHT);
        }

        private Layout.Rect svSquare() {
            Layout.Rect hue = hueBar();
            Layout.Rect c = new Layout.Rect(m_252754_(), m_252907_(), m_5711_(), m_93694_());
            // Fits the square between the hue bar and the card's bottom inset, capped at 34 and
            // never under 8. Example: a 90-high card gives 90 - 8 - 44 - 4 = 34. A 52-high card
            // gives -4, so the square takes the minimum 8 and runs past the card.
            int h = Math.min(SV_HEIGHT, Math.max(8, c.bottom() - CARD_INSET - hue.bottom()
                    - 4));
            return new Layout.Rect(hue.x(), hue.bottom() + 4, hue.w(), h);
        }

        /** One column per palette swatch. */
        private Layout.Rect[] tiles() {
            return Layout.columns(swatchRow(), PALETTE.size(), 8);
        }

        private int indexAt(double mx, double my) {
            if (!swatchRow().contains(mx, my)) return -1;
            Layout.Rect[] tiles = tiles();
            for (int i = 0; i < tiles.length; i++) {
                if (tiles[i].contains(mx, my)) return i;
            }
            return -1;
        }

        @Override
        public void m_5716_(double mx, double my) {
            // A press on the square or the bar wins over the swatch row.
            if (!f_93623_) return;
            // The square and the hue bar start a drag; otherwise a swatch click picks its colour.
            if (svSquare().contains(mx, my)) {
                dragZone = 2;
                applySquare(mx, my);
                return;
            }
            if (hueBar().contains(mx, my)) {
                dragZone = 1;
                applyHue(mx);
                return;
            }
            int i = indexAt(mx, my);
            if (i < 0) return;
            String hex = RankSchema.normaliseColor(PALETTE.get(i));
            if (hex == null) return;
            setColor(hex);
        }

        @Override
        public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
            // Drag updates the part that started the drag, not whichever part the pointer is over now.
            if (button != 0 || !f_93623_ || dragZone == 0) return false;
            if (dragZone == 2) applySquare(mx, my);
            else applyHue(mx);
            return true;
        }

        @Override
        public boolean m_6348_(double mx, double my, int button) {
            // Releasing any part ends the drag. A later drag then needs a new press on the bar or
            // the square.
            if (button != 0 || dragZone == 0) return false;
            dragZone = 0;
            return true;
        }

        private void applyHue(double mx) {
            Layout.Rect hb = hueBar();
            // Math.max(1, ...) avoids dividing by zero on a collapsed bar. Example: a 200 px bar
            // clicked 50 px in gives t = 0.25, so hue = 90.
            float t = (float) ((mx - hb.x()) / Math.max(1, hb.w()));
            hue = Math.min(1f, Math.max(0f, t)) * 360f;
            // A zero saturation would make every hue render as the same grey, so picking a hue
            // lifts it to full.
            if (saturation <= 0f) saturation = 1f;
            publish();
        }

        private void applySquare(double mx, double my) {
            Layout.Rect sv = svSquare();
            saturation = Math.min(1f, Math.max(0f,
                    (float) ((mx - sv.x()) / Math.max(1, sv.w()))));
            // Inverted so the top edge is value 1 and the bottom edge is value 0, matching the
            // black gradient drawn downward in drawSquare.
            value = 1f - Math.min(1f, Math.max(0f,
                    (float) ((my - sv.y()) / Math.max(1, sv.h()))));
            publish();
        }

        private void publish() {
            int rgb = ColorMath.hsvToRgb(hue, saturation, value);
            // Recorded before the draft changes, so the next resync sees a match and keeps the
            // exact hue, saturation and value instead of recomputing them from the rounded rgb.
            syncedRgb = rgb;
            // Always six upper-case hex digits. Example: 0x5B8DEF becomes "#5B8DEF".
            setColor(String.format(Locale.ROOT, "#%06X", rgb));
        }

        private void setColor(String hex) {
            color = hex;
            if (colorField != null) colorField.setValueQuietly(hex);
        }

        /** Pulls sv/hue around a draft the user typed by hand, so the two inputs agree. */
        private void resyncFromColor() {
            String hex = RankSchema.normaliseColor(color);
            if (hex == null) return;
            int rgb = Integer.parseInt(hex.substring(1), 16);
            if (rgb == syncedRgb) return;
            float[] hsv = ColorMath.rgbToHsv(rgb);
            // Also keeps the hue the bar last showed when the typed colour has zero saturation.
            if (hsv[1] > 0f) hue = hsv[0]; // a grey has no hue to inherit
            saturation = hsv[1];
            value = hsv[2];
            syncedRgb = rgb;
        }

        @Override
        protected void draw(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            long now = now();
            float a = disabledAmount();
            Layout.Rect card = new Layout.Rect(m_252754_(), m_252907_(), m_5711_(), m_93694_());
            Draw.roundedRect(g, card.x(), card.y(), card.w(), card.h(), Theme.RADIUS_CARD,
                    Theme.fade(Theme.GLASS_CARD, a));
            Draw.roundedOutline(g, card.x(), card.y(), card.w(), card.h(), Theme.RADIUS_CARD,
                    Theme.fade(Theme.EDGE_LIGHT_SIDE, a * 0.35f));

            // Resync only when no drag is in progress. During a drag the pointer sets hue,
            // saturation and value directly, and converting back from rgb would move them.
            if (dragZone == 0) resyncFromColor();
            drawSwatches(g, mouseX, mouseY, now, a);
            drawHueBar(g, a);
            drawSquare(g, a);

            // The dimming overlay is drawn last so it covers the swatches, bar and square when the
            // card is inactive.
            if (!f_93623_) Draw.roundedRect(g, card.x(), card.y(), card.w(), card.h(), Theme.RADIUS_CARD,
                    Theme.fade(Theme.GLASS_BODY, 0.35f));
        }

        private void drawSwatches(GuiGraphics g, int mouseX, int mouseY, long now, float a) {
            Layout.Rect[] tiles = tiles();
            int hot = f_93623_ ? indexAt(mouseX, mouseY) : -1;
            this.hovered.to(hot, Theme.DURATION_HOVER_MS, now);
            float visualHot = this.hovered.at(now);
            int current = paletteIndex();
            for (int i = 0; i < tiles.length; i++) {
                Layout.Rect t = tiles[i].inset(TILE_INSET);
                Draw.roundedRect(g, t.x(), t.y(), t.w(), t.h(), 7,
                        Theme.fade(Theme.withAlpha(PALETTE.get(i), 255), a));
                // The hover index animates as a float, so neighbouring tiles share the glow.
                // Example: visualHot 2.5 gives tiles 2 and 3 each d = 0.5.
                float d = Math.max(0f, 1f - Math.abs(visualHot - i));
                Draw.roundedOutline(g, tiles[i].x(), tiles[i].y(), tiles[i].w(), tiles[i].h(), 7,
                        i == current ? 0xFFF2F4F8
                                : Theme.fade(0x66FFFFFF, a * (0.5f + 0.5f * d)));
            }
        }

        /** HUE_SLICES cells of full-saturation hue, an outline and the hue marker. */
        private void drawHueBar(GuiGraphics g, float a) {
            Layout.Rect hb = hueBar();
            // Integer cell width, at least 1. Example: a 200 px bar gives 24 cells of 8 px. On
            // bars narrower than 24 px the loop stops at the right edge.
            int cell = Math.max(1, hb.w() / HUE_SLICES);
            for (int i = 0; i < HUE_SLICES; i++) {
                int x = hb.x() + i * cell;
                int w = Math.min(cell, hb.right() - x);
                if (w <= 0) break;
                int rgb = ColorMath.hsvToRgb(i * (360f / HUE_SLICES), 1f, 1f);
                Draw.roundedRect(g, x, hb.y(), w, hb.h(), 0,
                        Theme.fade(Theme.withAlpha(rgb, 255), a));
            }
            Draw.roundedOutline(g, hb.x(), hb.y(), hb.w(), hb.h(), 5,
                    Theme.fade(Theme.EDGE_LIGHT_SIDE, a * 0.7f));
            // The marker uses the same 0..360 to 0..width mapping as applyHue.
            int markerX = hb.x() + Math.round(hb.w() * (hue / 360f));
            marker(g, markerX, hb.centerY(), a);
        }

        private void drawSquare(GuiGraphics g, float a) {
            Layout.Rect sv = svSquare();
            int pure = ColorMath.hsvToRgb(hue, 1f, 1f);
            // White to the pure hue across, then transparent to black down over it. This gives the
            // saturation and value layout that applySquare reads.
            Draw.roundedRectHorizontalGradient(g, sv.x(), sv.y(), sv.w(), sv.h(), 5,
                    Theme.fade(0xFFFFFFFF, a),
                    Theme.fade(Theme.withAlpha(pure, 255), a));
            Draw.roundedRectVerticalGradient(g, sv.x(), sv.y(), sv.w(), sv.h(), 5,
                    0x00000000, Theme.fade(0xFF000000, a));
            Draw.roundedOutline(g, sv.x(), sv.y(), sv.w(), sv.h(), 5,
                    Theme.fade(Theme.EDGE_LIGHT_SIDE, a * 0.7f));
            int markerX = sv.x() + Math.round(sv.w() * saturation);
            int markerY = sv.y() + Math.round(sv.h() * (1f - value));
            marker(g, markerX, markerY, a);
        }

        /** Two nested rings centred on the point. */
        private void marker(GuiGraphics g, int cx, int cy, float a) {
            // A 7 px white ring around a 5 px black ring keeps the marker visible on light and
            // dark colours.
            Draw.roundedOutline(g, cx - 3, cy - 3, 7, 7, 3,
                    Theme.fade(0xFFFFFFFF, a));
            Draw.roundedOutline(g, cx - 2, cy - 2, 5, 5, 2,
                    Theme.fade(0xFF000000, a));
        }
    }
}
