package dev.calrilia.client;

import dev.calrilia.Config;
import dev.calrilia.client.ui.Draw;
import dev.calrilia.client.ui.Layout;
import dev.calrilia.client.ui.TextWrap;
import dev.calrilia.client.ui.Theme;
import dev.calrilia.client.ui.widgets.GlassButton;
import dev.calrilia.client.ui.widgets.GlassScrollPane;
import dev.calrilia.client.ui.widgets.GlassSegmented;
import dev.calrilia.client.ui.widgets.GlassSlider;
import dev.calrilia.client.ui.widgets.GlassToggle;
import dev.calrilia.client.ui.widgets.GlassWidget;
import dev.calrilia.config.PersistMode;
import dev.calrilia.detect.Mode;
import dev.calrilia.network.CfgNet;
import dev.calrilia.network.CommonCfgPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/// The main editor: toggles, mode, boss cap, operator lock, and navigation to the
/// other editor pages. The draft fields are pre-filled from the baked [Config] and
/// sent to the server as a [CommonCfgPacket] on save.
///
/// Layout: a single scrollable form of settings, with the page navigation and the
/// Save button in a fixed footer bar so they stay reachable. Widgets are rebuilt on
/// each init; the draft fields survive the rebuild.
public class ConfigScreen extends BaseScreen {

    /// Control height in the form.
    private static final int ROW_HEIGHT = 18;
    /// Gap between form sections.
    private static final int SECTION_GAP = 16;
    /// Height of a section heading band.
    private static final int HEADING_HEIGHT = 12;
    /// Caption share of a cell: `LABEL_PORTION` parts of `LABEL_SHARE` of its width.
    private static final int LABEL_PORTION = 2;
    /**
     * 2 / 5 gives the 40% caption share used by labelRect.
     */
    private static final int LABEL_SHARE = 5;
    /// Width of a caption-outside toggle; capped to the room left in its cell.
    private static final int TOGGLE_CELL_WIDTH = 132;
    /// Form width held back for the scroll pane's scrollbar, so the drawn
    /// headings and captions stay clear of it.
    private static final int SCROLLBAR_RESERVE = 9;

    /// Height of the virtual canvas the form is laid out on. The scrollable extent is
    /// the measured `flow.used()`, not this value.
    private static final int VIRTUAL_FORM_HEIGHT = 4096;

    private boolean on;
    private boolean deep;
    private boolean deny;
    private boolean boss;
    private boolean opLock;
    private boolean allMobsOn;
    private boolean globalOn;
    private int bossCapValue;
    private Mode mode;
    private PersistMode persist;
    /// True once `init` has loaded the baked config into the draft fields above.
    /// Kept true across GUI rebuilds (resize) so a resize does not wipe unsaved
    /// edits.
    private boolean draftLoaded;

    /// The scrollable form pane, recreated on each init.
    private GlassScrollPane form;

    /// A label band paired with its text.
    private record Labelled(Layout.Rect cell, Component text) { }

    /// Control captions drawn in the form layer.
    private final List<Labelled> labels = new ArrayList<>();
    /// Section headings drawn in the form layer.
    private final List<Labelled> headings = new ArrayList<>();
    private final List<GlassWidget> controls = new ArrayList<>();
    /// Wrapped hint lines under a control and their position on the form canvas.
    private List<String> modeHint = List.of();
    private int modeHintX;
    private int modeHintY;
    private List<String> lockHint = List.of();
    private int lockHintX;
    private int lockHintY;
    private List<String> allMobsHint = List.of();
    private int allMobsHintX;
    private int allMobsHintY;
    private List<String> globalHint = List.of();
    private int globalHintX;
    private int globalHintY;
    /// Mode segmented control: shows a hover tooltip.
    private GlassWidget modeSegmented;
    /// Tracked so the enable toggle can force-disable it.
    private GlassSlider bossCapSlider;
    /// Tracked for the lock toggle's hover tooltip; its caption is drawn in the form layer.
    private GlassWidget lockToggle;
    private Layout.Rect lockLabel;

    public ConfigScreen() {
        this(null);
    }

    public ConfigScreen(final Screen parent) {
        super(Component.m_237115_("co.title.main"), parent);
    }

    @Override
    protected void computeWindowSize() {
        // Two footer rows: four page buttons on top, then two host pages and Save.
        footerRows = 2;
        setWindow(600, 478);
    }

    @Override
    protected Component subtitle() {
        return Component.m_237115_("co.main.hint");
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Load the baked config into the draft fields only once per screen lifetime,
        // so a resize re-running init does not revert unsaved edits.
        if (!draftLoaded) {
            // Set first, so any later init, such as one after a resize, skips the reload.
            draftLoaded = true;
            on = Config.enabled;
            deep = Config.deepScan;
            deny = Config.useDenyTag;
            boss = Config.bossCapEnabled;
            bossCapValue = Config.bossCap();
            mode = Config.mode();
            persist = Config.persistMode();
            opLock = Config.opOnlyEditor();
            allMobsOn = Config.allMobs();
            globalOn = Config.applyGlobally();
        }
        // place() and button() append to these lists, so without clearing, every re-init would
        // duplicate captions and controls.
        labels.clear();
        headings.clear();
        controls.clear();
        final Layout.Rect viewport = content();
        // A tall canvas keeps the flow from running out of room. Only flow.used() sizes the scroll
        // extent.
        final Layout.Rect virtualForm = new Layout.Rect(
                viewport.x(), viewport.y(), formWidth(), VIRTUAL_FORM_HEIGHT);
        final Layout.Flow flow = new Layout.Flow(virtualForm, 8);

        // General
        heading(flow, Component.m_237115_("co.main.toggle"));
        final Layout.Rect[] general = cells(flow, ROW_HEIGHT);
        // Caption-outside toggles: the caption is drawn in the form layer
        // ([#drawFormText]) and the switch sits flush right in its cell.
        cell(general[0], "co.main.toggle",
                toggle(on, "co.main.toggle", v -> on = v));
        cell(general[1], "co.main.deepscan",
                toggle(deep, "co.main.deepscan", v -> deep = v));
        row(flow, "co.main.persist", segmented(List.of(PersistMode.values()), persist,
                ConfigScreen::persistName,
                v -> persist = v));
        final Layout.Rect[] globalRow = cells(flow, ROW_HEIGHT);
        cell(globalRow[0], "co.main.global",
                toggle(globalOn, "co.main.global", v -> globalOn = v));
        final List<String> globalLines = wrap(
                Component.m_237115_("co.main.global_desc").getString(), formWidth(), 4);
        // One band of 12 px per wrapped line, at least 12: three lines give 36 px, and no lines
        // still give 12.
        final Layout.Rect globalBand = flow.next(Math.max(HEADING_HEIGHT, globalLines.size() * 12));
        globalHintX = globalBand.x();
        globalHintY = globalBand.y();
        globalHint = globalLines;

        flow.skip(SECTION_GAP);
        // Detection
        heading(flow, Component.m_237115_("co.main.mode"));
        modeSegmented = segmented(List.of(Mode.values()), mode,
                ConfigScreen::modeName,
                v -> mode = v);
        row(flow, "co.main.mode", modeSegmented);
        final Layout.Rect[] detection = cells(flow, ROW_HEIGHT);
        cell(detection[0], "co.main.denytag",
                toggle(deny, "co.main.denytag", v -> deny = v));
        // Mode description: at most two lines in a fixed-height band.
        final Layout.Rect hint = flow.next(24);
        modeHintX = hint.x();
        modeHintY = hint.y();
        modeHint = wrap(Component.m_237115_("co.main.mode_desc").getString(), formWidth(), 2);
        flow.skip(4);
        final Layout.Rect[] everyMob = cells(flow, ROW_HEIGHT);
        cell(everyMob[0], "co.main.allmobs",
                toggle(allMobsOn, "co.main.allmobs", v -> allMobsOn = v));
        final List<String> allMobsLines = wrap(
                Component.m_237115_("co.main.allmobs_desc").getString(), formWidth(), 4);
        final Layout.Rect allMobsBand = flow.next(Math.max(HEADING_HEIGHT, allMobsLines.size() * 12));
        allMobsHintX = allMobsBand.x();
        allMobsHintY = allMobsBand.y();
        allMobsHint = allMobsLines;

        flow.skip(SECTION_GAP);
        // Boss cap
        heading(flow, Component.m_237115_("co.main.bosscap"));
        final Layout.Rect[] bosses = cells(flow, ROW_HEIGHT);
        cell(bosses[0], "co.main.bosscap", toggle(boss, "co.main.bosscap", v -> {
            boss = v;
            // The slider may not exist yet in this init; when it does, it follows the toggle so
            // the cap can only be changed while enabled.
            if (bossCapSlider != null) {
                bossCapSlider.f_93623_ = v; // f_93623_ = active
            }
        }));
        // Cap value is integral (tier 0..5) with a live readout in the slider label;
        // inactive while the enable toggle is off.
        final GlassSlider cap = new GlassSlider(0, 0, 100, ROW_HEIGHT, Component.m_237119_(),
                0.0, 5.0, 1.0, bossCapValue,
                t -> "T" + Math.round(t.doubleValue()),
                t -> bossCapValue = (int) Math.round(t));
        // Starts active only when the boss cap is enabled, matching the toggle's state.
        cap.f_93623_ = boss;
        this.bossCapSlider = cap;
        row(flow, "co.main.bosscap_value", cap);

        flow.skip(SECTION_GAP);
        // Operator lock
        heading(flow, Component.m_237115_("co.main.oplock"));
        final Layout.Rect[] access = cells(flow, ROW_HEIGHT);
        this.lockToggle = toggle(opLock, "co.main.oplock", v -> opLock = v);
        // A null key lists no plain caption; the lock caption is drawn as a chip from lockLabel.
        cell(access[0], null, lockToggle);
        // The lock caption is drawn as a chip in the form layer ([#drawLockCaption]).
        this.lockLabel = labelRect(access[0]);
        final List<String> accessLines = wrap(
                Component.m_237115_("co.main.oplock_desc").getString(), formWidth(), 10);
        final Layout.Rect accessHint = flow.next(Math.max(HEADING_HEIGHT, accessLines.size() * 12));
        lockHintX = accessHint.x();
        lockHintY = accessHint.y();
        lockHint = accessLines;

        // The scroll pane hosts the form controls; captions, headings and hints are
        // drawn by its decorator at their flow positions.
        this.form = new GlassScrollPane(viewport.x(), viewport.y(), viewport.w(), viewport.h());
        // 8 px of padding below the last band.
        this.form.contentHeight(flow.used() + 8); // measured height of the laid-out form
        this.form.decorator(this::drawFormText);
        // Only the widgets placed so far go into the pane. Footer buttons added below also append
        // to controls but are added straight to the screen.
        for (final GlassWidget widget : controls) {
            this.form.add(widget);
        }
        m_142416_(this.form);

        // Navigation in two footer rows + Save, always visible.
        final Layout.Rect[] top = Layout.columns(footerRow(0), 4, 4);
        // Four columns with 4 px gaps per row. bottom[2] is left empty, so Save stays in the
        // rightmost slot.
        final Layout.Rect[] bottom = Layout.columns(footerRow(1), 4, 4);
        nav(top[0], "co.main.mobs", () -> f_96541_.m_91152_(new MobList(this)));
        nav(top[1], "co.main.ranks", () -> f_96541_.m_91152_(new RankListScreen(this)));
        nav(top[2], "co.main.loot", () -> f_96541_.m_91152_(new LootEditorScreen(this)));
        nav(top[3], "co.main.server", () -> f_96541_.m_91152_(new ServerConfigScreen(this)));
        nav(bottom[0], "co.main.hostcommon",
                () -> f_96541_.m_91152_(new HostCommonConfigScreen(this)));
        nav(bottom[1], "co.main.hoststage",
                () -> f_96541_.m_91152_(new HostStageConfigScreen(this)));
        button(bottom[3], "co.main.save", GlassButton.Style.PRIMARY, this::save);

        // Gear button at the header's right edge opens the editor settings.
        final Layout.Rect bar = header();
        final int size = 18;
        final Layout.Rect gear = new Layout.Rect(
                bar.right() - size - 4, bar.y() + 4, size, size);
        final GlassButton settings = new GlassButton(gear.x(), gear.y(), gear.w(), gear.h(),
                Component.m_237113_("\u2699"), () -> f_96541_.m_91152_(new EditorSettingsScreen(this)));
        settings.glyph("\u2699");
        m_142416_(settings);
    }

    /// Writable width of the scroll pane, net of the scrollbar's reserve, never
    /// below 40.
    private int formWidth() {
        // A 300 px content area gives 291; a 45 px one gives 40 instead of 36.
        return Math.max(40, content().w() - SCROLLBAR_RESERVE);
    }

    private static Component modeName(final Mode m) {
        // The key comes from the constant's name, so renaming a Mode constant changes its
        // translation key.
        return Component.m_237115_("co.mode." + m.name().toLowerCase());
    }

    private static Component persistName(final PersistMode p) {
        return Component.m_237115_("co.persist." + p.name().toLowerCase());
    }

    private void heading(final Layout.Flow flow, final Component label) {
        final Layout.Rect band = flow.next(HEADING_HEIGHT);
        headings.add(new Labelled(band, label));
    }

    /// Takes the next band of the flow and splits it into two cells.
    private Layout.Rect[] cells(final Layout.Flow flow, final int height) {
        return Layout.columns(flow.next(height), 2, 16);
    }

    /// Places a control beside a caption on a full-width row and lists the caption
    /// for the form layer to draw.
    private void row(final Layout.Flow flow, final String labelKey, final GlassWidget control) {
        final Layout.Rect band = flow.next(ROW_HEIGHT);
        final Layout.Rect[] split = Layout.labelAndControl(band, 12);
        place(control, split[1]);
        labels.add(new Labelled(split[0], Component.m_237115_(labelKey)));
    }

    /// Places a control in a cell: the caption in a fixed left column and the control
    /// in the rest. Toggles are right-aligned at a capped width. A `null` key places
    /// the control without listing a caption.
    private void cell(final Layout.Rect row, final String labelKey, final GlassWidget control) {
        final Layout.Rect label = labelRect(row);
        final int controlX = label.right() + 8;
        // For a 200 px cell the caption takes 80, leaving 200 - 80 - 8 = 112; a toggle gets
        // min(112, 132) = 112, flush right.
        final int room = Math.max(0, row.w() - label.w() - 8);
        final Layout.Rect area;
        if (control instanceof GlassToggle) {
            final int chip = Math.min(room, TOGGLE_CELL_WIDTH);
            // A toggle is anchored to the cell's right edge, not to controlX.
            area = new Layout.Rect(row.right() - chip, row.y(), chip, row.h());
        } else {
            area = new Layout.Rect(controlX, row.y(), room, row.h());
        }
        place(control, area);
        if (labelKey != null) {
            labels.add(new Labelled(label, Component.m_237115_(labelKey)));
        }
    }

    /// The caption column of a cell, left-aligned on `row.x()`.
    private static Layout.Rect labelRect(final Layout.Rect row) {
        // The caption takes 40% of the cell, at least 48 px.
        final int captionW = Math.max(48, row.w() * LABEL_PORTION / LABEL_SHARE);
        // A 100 px cell gives 40, raised to the 48 px floor.
        return new Layout.Rect(row.x(), row.y(), captionW, row.h());
    }

    private void place(final GlassWidget widget, final Layout.Rect r) {
        widget.m_252865_(r.x());
        widget.m_253211_(r.y());
        widget.m_93674_(r.w());
        // Lock the control to the band's height so its click area matches what is drawn.
        widget.setHeight(r.h());
        controls.add(widget);
    }

    /// A toggle whose caption is drawn outside it, in the form layer.
    private GlassToggle toggle(final boolean initial, final String messageKey,
                               final GlassToggle.OnChange onChange) {
        return new GlassToggle(0, 0, TOGGLE_CELL_WIDTH, ROW_HEIGHT,
                Component.m_237115_(messageKey), initial, onChange).captionOutside();
    }

    private <T> GlassSegmented<T> segmented(final List<T> values, final T initial,
                                            final Function<T, Component> labeller,
                                            final Consumer<T> onChange) {
        return new GlassSegmented<>(0, 0, 100, ROW_HEIGHT, values, initial, labeller, onChange);
    }

    private void nav(final Layout.Rect cell, final String key, final Runnable run) {
        // Navigation buttons are SECONDARY so Save alone reads solid.
        button(cell, key, GlassButton.Style.SECONDARY, run);
    }

    private void button(final Layout.Rect r, final String key, final GlassButton.Style style,
                        final Runnable run) {
        final GlassButton b = new GlassButton(r.x(), r.y(), r.w(), r.h(),
                Component.m_237115_(key), run);
        b.style(style);
        controls.add(b);
        m_142416_(b);
    }

    /// Wraps text to at most `maxLines` lines of the given width.
    private List<String> wrap(final String text, final int width, final int maxLines) {
        return TextWrap.wrap(text, f_96547_::m_92895_, width, maxLines);
    }

    /// Sends the draft settings to the server and closes the screen.
    private void save() {
        // The packet takes seven positional booleans, so a swapped argument still compiles while
        // sending the wrong setting.
        CfgNet.send(new CommonCfgPacket(on, deep, deny, boss, bossCapValue, mode, persist, opLock, allMobsOn, globalOn));
        m_7379_();
    }

    /// Draws the section headings, captions and hints at their canvas positions,
    /// shifted up by the pane's scroll offset.
    private void drawFormText(final GuiGraphics g, final float scrollOffset) {
        // The scroll offset is rounded so text lands on whole pixels in step with the scrolled
        // controls.
        final int shift = Math.round(scrollOffset);
        for (final Labelled heading : headings) {
            renderSection(g, heading.cell.x(), heading.cell.y() - shift, heading.cell.w(), heading.text);
        }
        for (final Labelled labelled : labels) {
            final int y = labelled.cell.centerY() - 4 - shift;
            g.m_280056_(f_96547_, clipTo(labelled.text.getString(), labelled.cell.w()),
                    labelled.cell.x(), y, Theme.TEXT_SECONDARY, false);
        }
        hintPanel(g, modeHintX, modeHintY, formWidth(), modeHint, shift);
        hintPanel(g, lockHintX, lockHintY, formWidth(), lockHint, shift);
        // lockLabel stays null until the first init has run.
        if (lockLabel != null) {
            drawLockCaption(g, lockLabel, shift);
        }
        hintPanel(g, allMobsHintX, allMobsHintY, formWidth(), allMobsHint, shift);
        hintPanel(g, globalHintX, globalHintY, formWidth(), globalHint, shift);
    }

    /// Draws the operator lock caption as a bold text chip with a tinted fill and
    /// rounded outline.
    private void drawLockCaption(final GuiGraphics g, final Layout.Rect area, final int shift) {
        final Component caption = Component.m_237115_("co.main.oplock")
                .m_130940_(ChatFormatting.BOLD);
        final int y = area.centerY() - 4 - shift;
        // 8 px padding on each side of the caption: a 60 px caption gives a 76 px chip, with text
        // at x + 8.
        final int w = f_96547_.m_92852_(caption) + 16;
        final int h = 12;
        // The chip starts 2 px above the text line so the 12 px fill surrounds it.
        Draw.chip(g, area.x(), y - 2, w, h, Theme.withAlpha(Theme.DANGER, 56));
        Draw.roundedOutline(g, area.x(), y - 2, w, h, Theme.RADIUS_CHIP, Theme.withAlpha(Theme.DANGER, 204));
        g.m_280614_(f_96547_, caption, area.x() + 8, y, Theme.DANGER, false);
    }

    @Override
    protected void renderChrome(final GuiGraphics g, final int mouseX, final int mouseY,
                                final float partialTick) {
        super.renderChrome(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_88315_(final GuiGraphics g, final int mx, final int my, final float pt) {
        // The tooltips are drawn after the base render so they sit on top of the widgets.
        super.m_88315_(g, mx, my, pt);
        // Hover tooltips for the mode control and the lock toggle.
        hoverTooltip(g, mx, my, modeSegmented, Component.m_237115_("co.main.mode_desc"));
        hoverTooltip(g, mx, my, lockToggle, Component.m_237115_("co.main.oplock_desc"));
    }


}
