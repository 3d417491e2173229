/*
 * Builds a two-column window that applies one set of affix settings to every mob selected in the
 * parent MobList. Each run of m_7856_ first copies the selection from the parent and clamps the
 * tier range. It then lays out the target list, the editor form with its affix list, and the
 * footer buttons, in that order. The sliders, toggle, mode switch and affix clicks write into
 * fields of this screen. The preview card reads those fields every frame, and apply() reads them
 * to build one BatchMobCfgPacket entry per selected id. Search is debounced: an edit only stamps a
 * time, and m_86600_ filters the affix list once more than 150 ms have passed.
 */
package dev.calrilia.client;

import dev.calrilia.client.ui.Anim;
import dev.calrilia.client.ui.Draw;
import dev.calrilia.client.ui.Layout;
import dev.calrilia.client.ui.Theme;
import dev.calrilia.client.ui.widgets.GlassButton;
import dev.calrilia.client.ui.widgets.GlassList;
import dev.calrilia.client.ui.widgets.GlassSegmented;
import dev.calrilia.client.ui.widgets.GlassSlider;
import dev.calrilia.client.ui.widgets.GlassTextField;
import dev.calrilia.client.ui.widgets.GlassToggle;
import dev.calrilia.client.ui.widgets.GlassTooltip;
import dev.calrilia.network.BatchMobCfgPacket;
import dev.calrilia.network.CfgNet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import top.theillusivec4.champions.common.rank.RankManager;

/**
 * Apply one affix configuration to many mobs at once. Left column lists the selected targets; right column
 * edits the shared settings that are sent as a {@link BatchMobCfgPacket.Entry} for every target.
 */
public class BatchEditScreen extends BaseScreen {

    /**
     * Lowest tier either slider can select, and the floor that minTier is clamped to on every
     * rebuild.
     */
    private static final int TIER_MIN = 0;
    /**
     * Default top of the slider range; tierCap never drops below it, and highestTier() falls back
     * to it.
     */
    private static final int TIER_CAP = 5;
    /**
     * The target row fits two text lines drawn 10 px apart.
     */
    private static final int ROW_HEIGHT_TARGET = 22;
    private static final int ROW_HEIGHT_AFFIX = 16;
    /**
     * Height of the band each tier slider takes from the form flow.
     */
    private static final int SLIDER_HEIGHT = 20;
    /**
     * Height of the section heading band, which also pushes the form's first row down.
     */
    private static final int SECTION_HEIGHT = 12;
    /**
     * The preview card is pinned to the bottom of the right column; after 8 px insets it leaves 22
     * px of text space, which is two 10 px lines.
     */
    private static final int PREVIEW_HEIGHT = 38;

    /**
     * Source of the selected ids on rebuild and on apply; apply also clears its selection and
     * calls exitBatchMode on it.
     */
    private final MobList parent;

    /**
     * Copy of the parent's selection taken at each rebuild; it feeds the subtitle, the left list,
     * the apply button's flag and the preview count, while apply() re-reads the parent.
     */
    private final List<ResourceLocation> targets = new ArrayList<>();

    private int minTier = TIER_MIN;
    private int maxTier = -1; // resolved to the highest live tier on init
    /**
     * Upper bound of both sliders, recomputed on each rebuild.
     */
    private int tierCap = TIER_CAP;
    private boolean enable = true;
    /**
     * true sends affix clicks into preset and false into excluded; the segmented control keeps it
     * current.
     */
    private boolean presetMode = true;
    /**
     * Both lists outlive rebuilds and are copied into every entry; an id sits in at most one of
     * them, because clicking an id already in either removes it from both.
     */
    private final List<String> preset = new ArrayList<>();
    private final List<String> excluded = new ArrayList<>();

    /**
     * Recreated on every rebuild; the tier handlers check the sliders for null because they can be
     * called before both slider fields are assigned.
     */
    private GlassToggle enableToggle;
    private GlassSlider minSlider;
    private GlassSlider maxSlider;
    private GlassSegmented<Boolean> targetMode;
    private GlassTextField search;
    private GlassList<String> affixList;

    // Slot bands, resolved once per relayout.
    private Layout.Rect targetHeading = new Layout.Rect(0, 0, 0, 0);
    /**
     * Band between the end of the form and the preview card, where the affix list sits.
     */
    private Layout.Rect resultsArea = new Layout.Rect(0, 0, 0, 0);
    /**
     * Read by drawPreview each frame; a card with zero width or height is not drawn.
     */
    private Layout.Rect previewCard = new Layout.Rect(0, 0, 0, 0);

    /**
     * Lower-cased, trimmed query the affix list was last filtered by; it is put back into the
     * search field on rebuild so the text and the filter stay in step.
     */
    private String lastQuery = "";
    /**
     * Time of the last search edit in milliseconds, or 0 when no filter run is waiting.
     */
    private long queryChangedAt;
    /**
     * One flash shared by every affix row, so a click washes all visible rows, not only the
     * clicked one.
     */
    private final Anim.Flash rowFlash = new Anim.Flash();

    public BatchEditScreen(MobList parent) {
        super(Component.m_237115_("co.batch.title"), parent);
        this.parent = parent;
    }

    /** Highest rank tier, read defensively; falls back to the default cap when ranks are unavailable. */
    private static int highestTier() {
        // The ranks map is sorted, so its last key is the top tier (keys 0 to 3 give 3); a null or
        // empty map, or any Throwable from the lookup, gives 5.
        try {
            var ranks = RankManager.getRanks();
            if (ranks == null || ranks.isEmpty()) return TIER_CAP;
            return ranks.lastKey();
        } catch (Throwable t) {
            return TIER_CAP;
        }
    }

    @Override
    protected void computeWindowSize() {
        setWindow(480, 356);
    }

    @Override
    protected Component subtitle() {
        // The count comes from targets, so it reflects the selection copied at the last rebuild.
        return Component.m_237110_("co.batch.count", selectedCount());
    }

    /** Number of selected targets. */
    private int selectedCount() {
        return targets.size();
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The selection is copied afresh on each run, so removals in the parent are not carried
        // over from an earlier run.
        targets.clear();
        targets.addAll(parent.getSelected());
        // Below zero means no max chosen yet. A value picked earlier, 0 included, survives re-init.
        if (maxTier < 0) maxTier = highestTier();
        // The cap is the largest of 5, the live top tier and the stored max, so a max chosen
        // earlier stays inside the slider range; e.g. top tier 3 and maxTier 7 give a cap of 7.
        tierCap = Math.max(TIER_CAP, Math.max(highestTier(), maxTier));
        // minTier is clamped to 0..cap first, then maxTier to minTier..cap, so min <= max holds
        // after every rebuild; e.g. min 4, max 2 and cap 5 become 4 and 4.
        minTier = Math.max(TIER_MIN, Math.min(minTier, tierCap));
        maxTier = Math.max(minTier, Math.min(maxTier, tierCap));

        Layout.Rect body = content();
        int gap = 16;
        // Targets take 40% of the body width; the editor gets the rest.
        int leftWidth = Math.max(80, body.w() * 40 / 100);
        Layout.Rect left = new Layout.Rect(body.x(), body.y(), leftWidth, body.h());
        // The right column starts 16 px past the left one, and each column is at least 80 px wide;
        // e.g. a 440 px body gives 176 px on the left and 248 px on the right.
        Layout.Rect right = new Layout.Rect(left.right() + gap, body.y(), Math.max(80, body.w() - leftWidth - gap), body.h());

        buildTargetColumn(left);
        buildEditColumn(right);
        buildFooter();
    }

    // ---------- left: target list ----------

    private void buildTargetColumn(Layout.Rect column) {
        Layout.Rect heading = column.withHeight(SECTION_HEIGHT);
        // Kept so the render pass can draw the heading title; the list below it starts 8 px lower,
        // and its height is floored at 0.
        targetHeading = heading;
        Layout.Rect list = heading.below(8, Math.max(0, column.h() - heading.h() - 8));

        GlassList<ResourceLocation> listWidget = new GlassList<>(list.x(), list.y(), list.w(), list.h(),
                (g, id, row, index, selected, hovered, hover) -> drawTargetRow(g, id, row, hover));
        listWidget.rowHeight(ROW_HEIGHT_TARGET).padding(2).emptyMessage(Component.m_237115_("co.edit.empty")).interactive(false);
        // The list gets its own copy of targets, so later changes to targets do not reach it.
        listWidget.setItems(new ArrayList<>(targets));
        m_142416_(listWidget);
    }

    // ---------- right: edit + affixes ----------

    private void buildEditColumn(Layout.Rect column) {
        // The preview card is pinned to the bottom first; form rows flow from the top and the affix list takes
        // the space left between the form and the preview.
        previewCard = column.alignBottom(PREVIEW_HEIGHT);
        // The form starts one heading band plus 8 px below the column top and must end 8 px above
        // the preview card; e.g. with column y 40 and the card at y 262, formTop is 60 and
        // formLimit is 194.
        int formTop = column.y() + SECTION_HEIGHT + 8;
        int formLimit = Math.max(0, previewCard.y() - 8 - formTop);
        Layout.Flow flow = flow(new Layout.Rect(column.x(), formTop, column.w(), formLimit));

        // The toggle only writes enable; the preview tint follows it every frame, but the apply
        // button's style is picked once per rebuild.
        enableToggle = new GlassToggle(column.x(), 0, column.w(), Theme.CONTROL_HEIGHT, Component.m_237115_("co.edit.enable"), enable, v -> enable = v);
        place(flow.next(), enableToggle);

        // Both sliders step by 1 over 0..tierCap and label values as whole numbers; the reported
        // double is rounded before the handler clamps the other slider.
        minSlider = new GlassSlider(column.x(), 0, column.w(), SLIDER_HEIGHT, Component.m_237115_("co.edit.min"),
                TIER_MIN, tierCap, 1, minTier, BatchEditScreen::tier, v -> onMinTierChanged((int) Math.round(v)));
        place(flow.next(SLIDER_HEIGHT), minSlider);
        maxSlider = new GlassSlider(column.x(), 0, column.w(), SLIDER_HEIGHT, Component.m_237115_("co.edit.max"),
                TIER_MIN, tierCap, 1, maxTier, BatchEditScreen::tier, v -> onMaxTierChanged((int) Math.round(v)));
        place(flow.next(SLIDER_HEIGHT), maxSlider);

        // true is the preset segment and false the excluded segment; choosing one only changes
        // where later clicks go.
        targetMode = new GlassSegmented<>(column.x(), 0, column.w(), Theme.CONTROL_HEIGHT, List.of(true, false), presetMode,
                v -> Component.m_237115_(v ? "co.batch.mode_preset" : "co.batch.mode_excluded"), v -> presetMode = v);
        place(flow.next(), targetMode);

        search = new GlassTextField(column.x(), 0, column.w(), Theme.CONTROL_HEIGHT);
        search.placeholder(Component.m_237115_("co.affix.search"));
        // Typing only records the time; the filtering itself waits for m_86600_.
        search.onChange(q -> queryChangedAt = System.currentTimeMillis());
        // Puts the last filtered query back, so the field matches the list after a rebuild.
        search.setValueQuietly(lastQuery);
        place(flow.next(), search);

        // flow.next(0) marks the spot just past the last form row; the list starts there, or 8 px
        // above the card if that is higher, and a crowded form yields a zero-height list rather
        // than a negative one.
        Layout.Rect afterForm = flow.next(0);
        int resultsTop = Math.min(afterForm.y(), previewCard.y() - 8);
        resultsArea = new Layout.Rect(column.x(), resultsTop, column.w(), Math.max(0, previewCard.y() - 8 - resultsTop));
        affixList = new GlassList<>(resultsArea.x(), resultsArea.y(), resultsArea.w(), resultsArea.h(),
                (g, affixId, row, index, selected, hovered, hover) -> drawAffixRow(g, affixId, row, hover));
        affixList.rowHeight(ROW_HEIGHT_AFFIX).emptyMessage(Component.m_237115_("co.edit.empty"));
        // A row selection toggles that affix in or out of the batch instead of staying selected.
        affixList.onSelect(this::toggleAffixAt);
        m_142416_(affixList);

        // Fills the list using the current lastQuery, so a rebuild keeps the earlier filter.
        refreshAffixes();
    }

    private void buildFooter() {
        // Two footer slots: the first holds apply and the second holds cancel.
        Layout.Rect[] buttons = footerButtons(2, 8);

        GlassButton apply = new GlassButton(buttons[0].x(), buttons[0].y(), buttons[0].w(), buttons[0].h(),
                Component.m_237115_("co.batch.apply"), this::apply);
        // The style is picked from enable at rebuild time and does not follow later toggles.
        apply.style(enable ? GlassButton.Style.PRIMARY : GlassButton.Style.DANGER);
        apply.glyph("\u2713");
        // f_93623_ is true only when at least one target was copied at rebuild; apply() still
        // re-checks the parent and just closes when the selection is empty.
        apply.f_93623_ = selectedCount() > 0;
        m_142416_(apply);

        GlassButton cancel = new GlassButton(buttons[1].x(), buttons[1].y(), buttons[1].w(), buttons[1].h(),
                Component.m_237115_("co.edit.cancel"), this::m_7379_);
        cancel.style(GlassButton.Style.SECONDARY);
        cancel.glyph("\u2715");
        m_142416_(cancel);
    }

    /**
     * Raising min above max drags max up with it and pushes the new value into the max slider;
     * e.g. min moving to 4 while max is 3 sets max to 4.
     */
    private void onMinTierChanged(int value) {
        minTier = value;
        if (maxTier < minTier) {
            maxTier = minTier;
            if (maxSlider != null) maxSlider.setValueQuietly(maxTier);
        }
    }

    /**
     * Mirror of the min handler: lowering max below min drags min down; e.g. max 1 with min 3 sets
     * min to 1.
     */
    private void onMaxTierChanged(int value) {
        maxTier = value;
        if (minTier > maxTier) {
            minTier = maxTier;
            if (minSlider != null) minSlider.setValueQuietly(minTier);
        }
    }

    private List<String> activeList() {
        // Chosen on each call, so switching modes redirects later clicks without moving ids that
        // were already added.
        return presetMode ? preset : excluded;
    }

    /** Whether an affix is already part of this batch in either mode, so its list entry can show which. */
    private boolean isAdded(String affixId) {
        return preset.contains(affixId) || excluded.contains(affixId);
    }

    /** Add an affix to the shared preset/exclusion list for the active {@link #targetMode}. */
    private void addAffix(String affixId) {
        List<String> target = activeList();
        if (!target.contains(affixId)) {
            target.add(affixId);
        }
    }

    /**
     * Click an affix row to toggle it: add it to the shared preset/exclusion for the active mode, or remove it if
     * already present — so a preset can be composed from the list instead of typed by id.
     */
    private void toggleAffixAt(int index) {
        // The index is into the filtered list, so the id comes from its current items; any index
        // outside it, negative ones included, is ignored.
        List<String> visible = affixList.items();
        if (index < 0 || index >= visible.size()) return;
        String affixId = visible.get(index);
        // An id found in either list is removed from both, whatever the mode, so clicking an
        // excluded id in preset mode removes it rather than moving it.
        if (isAdded(affixId)) {
            preset.remove(affixId);
            excluded.remove(affixId);
        } else {
            addAffix(affixId);
        }
        // Clear the selection and pulse the row so the result of the click is visible.
        affixList.select(-1);
        rowFlash.trigger(Util.m_137550_(), Theme.DURATION_ROW_FLASH_MS);
    }

    private void refreshAffixes() {
        // Does nothing until the affix list exists.
        if (affixList == null) return;
        List<String> visible = new ArrayList<>();
        // Keeps the ids from Affixes.allIds() that match lastQuery, in that order.
        for (String id : Affixes.allIds()) {
            if (Affixes.matches(id, lastQuery)) visible.add(id);
        }
        affixList.setItems(visible);
    }

    @Override
    public void m_86600_() {
        // Runs once more than 150 ms have passed since the last edit, e.g. an edit at t=1000 is
        // filtered on the first call at t=1151 or later; the query is lower-cased and trimmed, so
        // a change in case or spacing alone does not refilter.
        if (queryChangedAt > 0 && System.currentTimeMillis() - queryChangedAt > 150) {
            String query = search.value().toLowerCase().trim();
            if (!query.equals(lastQuery)) {
                lastQuery = query;
                refreshAffixes();
            }
            // Cleared even when the query is unchanged, so each burst of edits is checked only
            // once.
            queryChangedAt = 0;
        }
    }

    private void apply() {
        // Reads the parent's live selection rather than targets, so any change in it since the
        // last rebuild is what gets sent.
        Set<ResourceLocation> selected = parent.getSelected();
        if (selected.isEmpty()) {
            m_7379_();
            return;
        }
        // Keeps min <= max in the packet, even though the slider handlers already hold that order.
        int max = Math.max(minTier, maxTier);
        List<BatchMobCfgPacket.Entry> entries = new ArrayList<>(selected.size());
        for (ResourceLocation id : selected) {
            // Enabled entries carry the tier range and copies of both affix lists; disabled
            // entries set the flag after the id to true and send null tiers and empty lists. Every
            // entry passes KEEP as its last value.
            if (enable) {
                entries.add(new BatchMobCfgPacket.Entry(id, false, minTier, max,
                        new ArrayList<>(preset), new ArrayList<>(excluded), "KEEP"));
            } else {
                entries.add(new BatchMobCfgPacket.Entry(id, true, null, null,
                        new ArrayList<>(), new ArrayList<>(), "KEEP"));
            }
        }
        // One packet carries all entries; the parent's selection and batch mode are cleared only
        // after sending, and the screen closes last.
        CfgNet.send(new BatchMobCfgPacket(entries));
        parent.clearSelected();
        parent.exitBatchMode();
        m_7379_();
    }

    // ---------- drawing ----------

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        super.m_88315_(g, mx, my, partial);
        // Drawn after super.m_88315_, so they paint over whatever the base pass drew.
        drawTargetHeading(g);
        drawPreview(g);
    }

    private void drawTargetHeading(GuiGraphics g) {
        renderSection(g, targetHeading.x(), targetHeading.y(), targetHeading.w(), Component.m_237115_("co.mob.batch_edit"));
    }

    private void drawTargetRow(GuiGraphics g, ResourceLocation id, Layout.Rect row, float hover) {
        // The colour blends from secondary toward primary as hover goes from 0 to 1; the name and
        // short id sit 10 px apart, each clipped to the row width minus 16.
        int colour = Theme.mix(Theme.TEXT_SECONDARY, Theme.TEXT_PRIMARY, hover);
        g.m_280056_(f_96547_, f_96547_.m_92834_(Names.of(id), row.w() - 16), row.x() + 4, row.y() + 2, colour, false);
        g.m_280056_(f_96547_, f_96547_.m_92834_(Names.shortId(id), row.w() - 16), row.x() + 4, row.y() + 12, Theme.TEXT_DIM, false);
    }

    private void drawAffixRow(GuiGraphics g, String affixId, Layout.Rect row, float hover) {
        boolean inPreset = preset.contains(affixId);
        boolean inExcluded = excluded.contains(affixId);
        boolean added = inPreset || inExcluded;

        // Click feedback: a soft accent wash that eases out behind the row after it is added or removed.
        float flash = rowFlash.at(Util.m_137550_());
        // The wash is only drawn while the shared flash is above 0, at up to 80% of its strength.
        if (flash > 0) {
            Draw.roundedRect(g, row.x(), row.y(), row.w(), row.h(), 7, Theme.fade(Theme.ACCENT_SOFT, flash * 0.8f));
        }

        // Added ids are dimmed, and hover blends the colour at most halfway toward -1.
        int nameColour = Theme.mix(added ? Theme.TEXT_DIM : Theme.TEXT_PRIMARY, -1, hover * 0.5f);
        // The name and id are clipped to the row width minus 60, leaving room for the state chip
        // on the right edge.
        g.m_280056_(f_96547_, f_96547_.m_92834_(Affixes.name(affixId), row.w() - 60), row.x() + 4, row.y() + 1, nameColour, false);
        g.m_280056_(f_96547_, f_96547_.m_92834_(affixId, row.w() - 60), row.x() + 4, row.y() + 9, Theme.TEXT_DIM, false);

        // Preset is checked first, but an id is never in both lists, so at most one chip shows.
        if (inPreset) {
            drawStateChip(g, row, Component.m_237115_("co.batch.in_preset"), Theme.SUCCESS);
        } else if (inExcluded) {
            drawStateChip(g, row, Component.m_237115_("co.batch.in_excluded"), Theme.DANGER);
        }
    }

    /** Translucent state pill on the right edge of an affix row. */
    private void drawStateChip(GuiGraphics g, Layout.Rect row, Component label, int colour) {
        // The chip is the label width plus 8 px on each side, e.g. a 40 px label gives 56 px; it
        // is set 4 px in from the right edge and centred vertically on its 11 px height.
        int w = f_96547_.m_92852_(label) + 16;
        int h = 11;
        int x = row.right() - w - 4;
        int y = row.centerY() - h / 2;
        Draw.chip(g, x, y, w, h, Theme.withAlpha(colour, 0x33));
        Draw.roundedOutline(g, x, y, w, h, Theme.RADIUS_CHIP, Theme.withAlpha(colour, 0x99));
        g.m_280614_(f_96547_, label, x + 8, y + 2, colour, false);
    }

    private void drawPreview(GuiGraphics g) {
        Layout.Rect card = previewCard;
        if (card.w() <= 0 || card.h() <= 0) return;
        // Green-toned when enabled and red-toned when disabled, matching the apply button's
        // styles.
        int tint = enable ? Theme.SUCCESS : Theme.DANGER;
        Draw.roundedRect(g, card.x(), card.y(), card.w(), card.h(), Theme.RADIUS_CARD, Theme.withAlpha(tint, 0x1A));
        Draw.roundedOutline(g, card.x(), card.y(), card.w(), card.h(), Theme.RADIUS_CARD, Theme.withAlpha(tint, 0x4D));

        // The max is shown as max(min, max), the same value apply() sends.
        String summary = enable
                ? Component.m_237110_("co.batch.preview_on", selectedCount(), minTier, Math.max(minTier, maxTier),
                preset.size(), excluded.size()).getString()
                : Component.m_237110_("co.batch.preview_off", selectedCount()).getString();
        int inner = card.w() - 16;
        // The text area is inset 8 px on each side; the 38 px card leaves 22 px, so two lines at
        // most, drawn 10 px apart.
        String[] lines = fitLines(summary, inner, card.h() - 16).split("\n");
        for (int i = 0; i < lines.length; i++)
            g.m_280056_(f_96547_, lines[i], card.x() + 8, card.y() + 8 + i * 10, tint, false);
    }

    private String fitLines(String text, int maxWidth, int maxHeight) {
        List<Component> lines = GlassTooltip.wrap(f_96547_, Component.m_237113_(text), Math.max(20, maxWidth));
        int allowed = Math.max(1, maxHeight / 10);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.size() && i < allowed; i++) {
            String line = lines.get(i).getString();
            if (i == allowed - 1 && lines.size() > allowed) line = f_96547_.m_92834_(line, Math.max(4, maxWidth - 6)) + "…";
            if (i > 0) sb.append('\n');
            sb.append(line);
        }
        return sb.toString();
    }

    private static String tier(double value) {
        // Rounds the slider's double to the nearest whole number, so 2.6 is shown as "3".
        return Long.toString(Math.round(value));
    }

    private void place(Layout.Rect band, AbstractWidget widget) {
        // Widgets are built at a placeholder y of 0, so this moves and sizes them to their flow
        // band, then hands them to m_142416_ like the other widgets.
        widget.m_252865_(band.x());
        widget.m_253211_(band.y());
        widget.m_93674_(band.w());
        widget.setHeight(band.h());
        m_142416_(widget);
    }
}
