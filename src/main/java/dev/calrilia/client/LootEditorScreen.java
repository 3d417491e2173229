package dev.calrilia.client;

import dev.calrilia.client.ui.Draw;
import dev.calrilia.client.ui.Layout;
import dev.calrilia.client.ui.Theme;
import dev.calrilia.client.ui.widgets.GlassButton;
import dev.calrilia.client.ui.widgets.GlassList;
import dev.calrilia.client.ui.widgets.GlassSlider;
import dev.calrilia.client.ui.widgets.GlassToggle;
import dev.calrilia.client.ui.widgets.GlassTooltip;
import dev.calrilia.compat.RankCompat;
import dev.calrilia.loot.LootDropCodec;
import dev.calrilia.loot.LootTable;
import dev.calrilia.network.CfgNet;
import dev.calrilia.network.LootCfgPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.UnaryOperator;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The loot editor. A {@link GlassList} of ranks on the left, the selected
 * rank's drops on the right with the controls for the chosen drop below.
 *
 * <p>Next to every drop the screen shows its chance of appearing, rebuilt
 * live from the weights in the working draft. Changes are sent to the
 * server through {@link LootCfgPacket}.
 */
public class LootEditorScreen extends BaseScreen {

    /** The item id a fresh drop starts from. */
    private static final String DEFAULT_ITEM = "minecraft:stone";

    private static final int HEADING_HEIGHT = 10;
    /** Height of the unreadable-entries note under the rank list. */
    private static final int WARNING_HEIGHT = 10;

    private static final Component NO_RANK_CAPSULE = Component.m_237115_("co.edit.no_rank");

    private static final int COUNT_MIN = 1;
    private static final int COUNT_MAX = 64;
    private static final int WEIGHT_MIN = 0;
    private static final int WEIGHT_MAX = 1000;

    private final List<LootDropCodec.Drop> draft = new ArrayList<>();
    /** Number of entries the server said it could not read. */
    private int rejected;
    private boolean loaded;

    /** The rank being edited; {@code -1} = none. */
    private int selectedTier = -1;
    /** The selected drop, as an index into {@link #rowsForSelectedTier()}; {@code -1} = none. */
    private int selectedRow = -1;
    /**
     * The controls' last values, used as the template when a drop is
     * added or the selection is empty.
     */
    private String templateItem = DEFAULT_ITEM;
    private int templateCount = 1;
    private boolean templateEnchant = false;
    private int templateWeight = 1;

    /** Ranks the server knows, ascending. */
    private List<Integer> rankTiers = List.of();
    /** Colour keyed by tier. */
    private Map<Integer, Integer> tierColors = Map.of();
    /** Prebuilt rank labels: {@link #renderTierRow} only draws them. */
    private final Map<Integer, Component> tierLabels = new HashMap<>();
    /** Drop count per rank, recomputed in {@link #rebuild()}. */
    private final Map<Integer, Integer> tierCounts = new HashMap<>();

    private GlassList<Integer> tierList;
    private GlassList<Row> dropList;
    private GlassButton itemButton;
    private GlassButton addButton;
    private GlassButton upButton;
    private GlassButton downButton;
    private GlassButton removeButton;
    private GlassButton saveButton;
    private GlassSlider countSlider;
    private GlassSlider weightSlider;
    private GlassToggle enchantToggle;

    private Layout.Rect tierArea = new Layout.Rect(0, 0, 0, 0);
    private Layout.Rect warningBand = new Layout.Rect(0, 0, 0, 0);
    /** Band holding the source note and its button; {@code null} when the config is read. */
    private Layout.Rect sourceBanner;
    private Layout.Rect sourceBannerButton = new Layout.Rect(0, 0, 0, 0);
    /** The loot source the widgets were last built for. */
    private String builtForSource = "";
    /** Minimum banner height, and vertical padding around the wrapped note. */
    private static final int BANNER_MIN_HEIGHT = 22;
    private static final int BANNER_PAD_Y = 3;
    /** The note, wrapped to the band width. */
    private List<Component> sourceBannerLines = List.of();
    private Layout.Rect dropHeading = new Layout.Rect(0, 0, 0, 0);
    private Layout.Rect dropArea = new Layout.Rect(0, 0, 0, 0);
    private Layout.Rect itemRow = new Layout.Rect(0, 0, 0, 0);
    private Layout.Rect[] numberRow = new Layout.Rect[0];
    private Layout.Rect[] actionRow = new Layout.Rect[0];
    private static final String CONFIG_AND_LOOT_TABLE = "CONFIG_AND_LOOT_TABLE";

    public LootEditorScreen(Screen parent) {
        super(Component.m_237115_("co.title.loot"), parent);
    }

    @Override
    protected void computeWindowSize() {
        setWindow(560, 360);
    }

    @Override
    protected Component subtitle() {
        return Component.m_237115_("co.loot.hint");
    }

    @Override
    protected void m_7856_() {
        computeWindowSize();
        // Ask the server for a fresh snapshot every time the screen is set up.
        ClientLootState.requestSnapshot();
        // Read first, so that loading the draft can select the lowest server rank.
        rankTiers = readRankTiers();
        // A draft already loaded is kept when the screen is re-initialised; a
        // snapshot that arrives later is picked up in m_86600_.
        if (!loaded && ClientLootState.hasData()) {
            loadFromServer();
        }
        tierColors = RankCompat.rankColors();
        tierLabels.clear();
        for (Integer tier : rankTiers) {
            tierLabels.put(tier, Component.m_237110_("co.loot.tier", String.valueOf(tier)));
        }
        // This is recorded so m_86600_ can tell when the server's source changes while the screen
        // is open.
        builtForSource = ClientLootState.source();
        buildLayout();
        buildWidgets();
        rebuild();
        super.m_7856_();
    }

    public void m_86600_() {
        // The snapshot may arrive after the screen opened: load it and rebuild.
        if (!loaded && ClientLootState.hasData()) {
            loadFromServer();
            // The return skips the source check for this call. The rebuilt screen records the new
            // source in m_7856_.
            m_232761_();
            return;
        }
        // Until a draft is loaded, a snapshot is requested on every call.
        if (!loaded) ClientLootState.requestSnapshot();
        // The server's loot source changed: rebuild the widgets for it.
        if (loaded && !ClientLootState.source().equals(builtForSource)) m_232761_();
    }

    /** Has the server's loot snapshot arrived yet. */
    private boolean synced() {
        return ClientLootState.hasData();
    }

    /** May the player change anything right now. */
    private boolean editable() {
        return ClientLootState.hasData() && ClientLootState.supported()
                && ClientAccess.mayEdit();
    }

    /** Does the server's loot source read the config's drops? */
    private static boolean sourceIncludesConfig() {
        String source = ClientLootState.source();
        return "CONFIG".equals(source) || CONFIG_AND_LOOT_TABLE.equals(source);
    }

    /** The button on the source banner that switches the server to a source reading the config. */
    private void buildSourceBanner() {
        // This is the same width rule buildLayout uses for textRoom, applied to a band exactly as
        // wide as the content area, so the button fills the room the wrapped note left for it. At
        // 528 px wide it is min(200, max(80, 176)) = 176 px.
        int buttonWidth = Math.min(200, Math.max(80, sourceBanner.w() / 3));
        // The height is kept between 10 and 20 px, and 2 px short of the band where the band
        // allows.
        int buttonHeight = Math.min(20, Math.max(10, sourceBanner.h() - 2));
        sourceBannerButton = new Layout.Rect(sourceBanner.right() - buttonWidth,
                sourceBanner.centerY() - buttonHeight / 2, buttonWidth, buttonHeight);
        GlassButton fix = new GlassButton(sourceBannerButton.x(), sourceBannerButton.y(),
                sourceBannerButton.w(), sourceBannerButton.h(),
                Component.m_237115_("co.loot.source_fix"), this::useConfigSource);
        fix.style(GlassButton.Style.PRIMARY);
        m_142416_(fix);
    }

    private void useConfigSource() {
        // Only the source argument is given. The others are null, the same way save() passes null
        // for what it does not send.
        CfgNet.send(LootCfgPacket.edit(null, CONFIG_AND_LOOT_TABLE, null, null));
    }

    /** Copy the server's drops into the working draft, counting the entries it could not read. */
    private void loadFromServer() {
        LootDropCodec.Parsed parsed = ClientLootState.parsed();
        draft.clear();
        draft.addAll(parsed.drops());
        rejected = parsed.rejected().size();
        loaded = true;
        List<Integer> tiers = tierUnion();
        // The lowest rank, whether known to the server or only having drops, is selected first.
        // With no ranks at all the selection is -1.
        selectedTier = tiers.isEmpty() ? -1 : tiers.get(0);
        selectedRow = -1;
    }

    /** The ranks the server knows, ascending; empty if they cannot be read. */
    private static List<Integer> readRankTiers() {
        try {
            TreeSet<Integer> tiers = new TreeSet<>();
            for (RankCompat.RankView rank : RankCompat.readRanks()) {
                tiers.add(rank.tier());
            }
            return new ArrayList<>(tiers);
        } catch (Throwable t) {
            return List.of();
        }
    }

    /**
     * Every rank that has drops or is known to the server, ascending, so
     * entries at ranks that do not exist stay reachable.
     */
    private List<Integer> tierUnion() {
        // Ranks that appear only in the draft are kept, so their drops can still be edited.
        TreeSet<Integer> tiers = new TreeSet<>(LootTable.of(draft).tiers());
        tiers.addAll(rankTiers);
        return new ArrayList<>(tiers);
    }

    /** Was this field of the payload absent, so that saving must not touch it? */
    private static boolean missing(String field) {
        return ClientLootState.unavailable().contains(field);
    }

    // ---- rows ------------------------------------------------------------

    /**
     * One drop row, with its item stack, name and detail text computed once
     * when the row is built instead of every frame. {@link #equals} and
     * {@link #hashCode} cover index and drop, so the list can skip
     * re-setting rows that did not change.
     */
    private static final class Row {
        private final int index;
        private final LootDropCodec.Drop drop;
        private final ItemStack stack;
        private final String name;
        private final String detail;

        Row(int index, LootDropCodec.Drop drop) {
            this.index = index;
            this.drop = drop;
            Item item = itemOf(drop.itemId());
            this.stack = item == null ? null : new ItemStack(item);
            String id = drop.itemId();
            // An unknown item falls back to its raw id, and a null id to an empty name.
            this.name = stack == null ? (id == null ? "" : id) : stack.m_41786_().getString();
            this.detail = Component.m_237115_("co.loot.count").getString() + " " + drop.count()
                    + "  " + "\u00b7" + "  " + Component.m_237115_("co.loot.weight").getString()
                    + " " + drop.weight()
                    + (drop.enchant() ? "  " + "\u00b7" + "  "
                       + Component.m_237115_("co.loot.enchant").getString() : "")
                    + (drop.weight() <= 0 ? "  " + "\u00b7" + "  "
                       + Component.m_237115_("co.loot.weight_zero").getString() : "");
        }

        int index() { return index; }
        LootDropCodec.Drop drop() { return drop; }

        @Override
        public boolean equals(Object other) {
            // Index and drop both count, so the same drop moved to another draft index is a
            // different row.
            return other instanceof Row row && (row.index == index && row.drop.equals(drop));
        }

        @Override
        public int hashCode() {
            return 31 * index + drop.hashCode();
        }
    }

    /** Every row in one rank, carrying its draft index. */
    private List<Row> rowsFor(int tier) {
        List<Row> rows = new ArrayList<>();
        // A tier of -1, meaning no rank, gives an empty list.
        if (tier < 0) return rows;
        for (int i = 0; i < draft.size(); i++) {
            LootDropCodec.Drop drop = draft.get(i);
            if (drop.tier() == tier) rows.add(new Row(i, drop));
        }
        return rows;
    }

    /** Rows of the selected rank. */
    private List<Row> rowsForSelectedTier() {
        return rowsFor(selectedTier);
    }

    /** The selected row, or {@code null}. */
    private Row selected() {
        List<Row> rows = rowsForSelectedTier();
        // An out-of-range index gives null, as happens after a row is removed.
        return selectedRow >= 0 && selectedRow < rows.size() ? rows.get(selectedRow) : null;
    }

    // ---- layout ----------------------------------------------------------

    private void buildLayout() {
        Layout.Rect area = content();
        sourceBanner = null;
        sourceBannerButton = new Layout.Rect(0, 0, 0, 0);
        sourceBannerLines = List.of();
        // When the server's source ignores the config, a banner above the
        // editor says so and offers the switch.
        if (synced() && !sourceIncludesConfig()) {
            int buttonWidth = Math.min(200, Math.max(80, area.w() / 3));
            // The text gets the width less the button, an 8 px gap and 16 px of padding, and never
            // less than 24 px. At 528 px wide that is 528 - 176 - 24 = 328 px.
            int textRoom = Math.max(24, area.w() - buttonWidth - 8 - 16);
            sourceBannerLines = GlassTooltip.wrap(
                    this.f_96547_, Component.m_237115_("co.loot.source_ignored"), textRoom);
            // Each wrapped line takes 10 px. The band grows past BANNER_MIN_HEIGHT only when the
            // note plus its padding needs more.
            int textHeight = Math.max(10, sourceBannerLines.size() * 10);
            int bannerHeight = Math.max(BANNER_MIN_HEIGHT, textHeight + BANNER_PAD_Y * 2);
            sourceBanner = new Layout.Rect(area.x(), area.y(), area.w(), bannerHeight);
            // An 8 px gap separates the banner from the editor below it, and the remaining height
            // never goes negative.
            area = new Layout.Rect(area.x(), area.y() + bannerHeight + 8, area.w(),
                    Math.max(0, area.h() - bannerHeight - 8));
        }
        Layout.Rect[] columns = Layout.columns(area, 2, 16);
        Layout.Rect left = columns[0];
        // The unreadable-entries note needs a line of its own; only carve it
        // out when there is something unreadable to report.
        int warning = rejected > 0 ? WARNING_HEIGHT + 4 : 0;
        // The rank list keeps at least 24 px even when the note's band is carved out.
        tierArea = new Layout.Rect(left.x(), left.y(), left.w(), Math.max(24, left.h() - warning));
        warningBand = new Layout.Rect(left.x(), tierArea.bottom() + 4, left.w(), WARNING_HEIGHT);

        // The right column sizes its list by how much room is left after the
        // heading and controls: measure with a probe, then lay out for real.
        Layout.Flow probe = new Layout.Flow(columns[1], 4);
        layoutRight(probe, 0);
        // The probe pass lays out the right column with a zero-height list, so whatever height
        // remains is exactly what the list may take in the second pass. The heading and control
        // rows keep their fixed heights in both passes.
        layoutRight(new Layout.Flow(columns[1], 4), probe.remaining());
    }

    private void layoutRight(Layout.Flow flow, int listHeight) {
        dropHeading = flow.next(HEADING_HEIGHT);
        dropArea = flow.next(listHeight);
        itemRow = flow.next();
        numberRow = flow.nextRow(Theme.CONTROL_HEIGHT, 2, 8);
        actionRow = flow.nextRow(Theme.CONTROL_HEIGHT, 4, 4);
    }

    // ---- widgets ---------------------------------------------------------

    private void buildWidgets() {
        buildFooter();
        // Before the snapshot arrives only the footer exists. The list and control fields stay
        // null, which rebuild() and syncForm() check for.
        if (!synced()) return;

        if (sourceBanner != null) buildSourceBanner();

        tierList = new GlassList<Integer>(tierArea.x(), tierArea.y(), tierArea.w(), tierArea.h(),
                (g, tier, row, index, selected, hovered, hoverAmount) ->
                        renderTierRow(g, tier, row, hoverAmount))
                .rowHeight(Theme.ROW_HEIGHT)
                .emptyMessage(Component.m_237115_("co.edit.empty"))
                // Highlighting alone switches the rank.
                .onHighlight(this::selectTier)
                .onSelect(this::selectTier);
        m_142416_(tierList);

        dropList = new GlassList<Row>(dropArea.x(), dropArea.y(), dropArea.w(), dropArea.h(),
                (g, row, rect, index, selected, hovered, hoverAmount) ->
                        renderDropRow(g, row, rect, hoverAmount))
                .rowHeight(Theme.ROW_HEIGHT)
                // Unsupported says why once, in its banner.
                .emptyMessage(ClientLootState.supported()
                        ? Component.m_237115_("co.loot.empty_tier") : null)
                .onSelect(index -> { selectedRow = index; syncForm(); })
                .onHighlight(index -> { selectedRow = index; syncForm(); })
                .onActivate(index -> openItemPicker());
        dropList.f_93623_ = editable();
        m_142416_(dropList);

        buildRowForm();
        syncForm();
    }

    /**
     * The count slider's upper end: at least {@link #COUNT_MAX}, stretched
     * to the largest count in the table so a loaded value is not clipped.
     */
    private int countCeiling() {
        int ceiling = COUNT_MAX;
        for (LootDropCodec.Drop drop : draft) {
            ceiling = Math.max(ceiling, drop.count());
        }
        return ceiling;
    }

    /** The weight slider's upper end; see {@link #countCeiling()}. */
    private int weightCeiling() {
        int ceiling = WEIGHT_MAX;
        for (LootDropCodec.Drop drop : draft) {
            ceiling = Math.max(ceiling, drop.weight());
        }
        return ceiling;
    }

    private void buildRowForm() {
        // The item button takes the first three cells, the enchant toggle the last two.
        Layout.Rect[] itemCells = Layout.columns(itemRow, 5, 4);
        Layout.Rect itemSlot = new Layout.Rect(itemCells[0].x(), itemCells[0].y(),
                itemCells[2].right() - itemCells[0].x(), itemCells[0].h());
        Layout.Rect enchantSlot = new Layout.Rect(itemCells[3].x(), itemCells[3].y(),
                itemCells[4].right() - itemCells[3].x(), itemCells[3].h());

        itemButton = new GlassButton(itemSlot.x(), itemSlot.y(), itemSlot.w(), itemSlot.h(),
                Component.m_237119_(), this::openItemPicker).align(GlassButton.Align.LEFT);
        m_142416_(itemButton);

        enchantToggle = new GlassToggle(enchantSlot.x(), enchantSlot.y(), enchantSlot.w(), enchantSlot.h(),
                Component.m_237115_("co.loot.enchant"), templateEnchant, value -> {
                    templateEnchant = value;
                    applyToSelection(drop -> new LootDropCodec.Drop(drop.tier(), drop.itemId(),
                            drop.count(), value, drop.weight()));
                });
        m_142416_(enchantToggle);

        countSlider = new GlassSlider(numberRow[0].x(), numberRow[0].y(),
                numberRow[0].w(), numberRow[0].h(), Component.m_237115_("co.loot.count"),
                COUNT_MIN, countCeiling(), 1, templateCount,
                v -> String.valueOf(Math.round(v.doubleValue())), value -> {
                    templateCount = (int) value;
                    applyToSelection(drop -> new LootDropCodec.Drop(drop.tier(), drop.itemId(),
                            (int) value, drop.enchant(), drop.weight()));
                });
        m_142416_(countSlider);

        weightSlider = new GlassSlider(numberRow[1].x(), numberRow[1].y(),
                numberRow[1].w(), numberRow[1].h(), Component.m_237115_("co.loot.weight"),
                WEIGHT_MIN, weightCeiling(), 1, templateWeight,
                v -> String.valueOf(Math.round(v.doubleValue())), value -> {
                    templateWeight = (int) value;
                    applyToSelection(drop -> new LootDropCodec.Drop(drop.tier(), drop.itemId(),
                            drop.count(), drop.enchant(), (int) value));
                });
        m_142416_(weightSlider);

        addButton = new GlassButton(actionRow[0].x(), actionRow[0].y(), actionRow[0].w(), actionRow[0].h(),
                Component.m_237115_("co.loot.add"), this::addDrop);
        m_142416_(addButton);

        upButton = new GlassButton(actionRow[1].x(), actionRow[1].y(), actionRow[1].w(), actionRow[1].h(),
                Component.m_237115_("co.loot.move_up"), () -> moveSelected(-1));
        m_142416_(upButton);

        downButton = new GlassButton(actionRow[2].x(), actionRow[2].y(), actionRow[2].w(), actionRow[2].h(),
                Component.m_237115_("co.loot.move_down"), () -> moveSelected(1));
        m_142416_(downButton);

        removeButton = new GlassButton(actionRow[3].x(), actionRow[3].y(), actionRow[3].w(), actionRow[3].h(),
                Component.m_237115_("co.loot.remove"), this::removeSelected)
                .style(GlassButton.Style.DANGER);
        m_142416_(removeButton);
    }

    private void buildFooter() {
        Layout.Rect bar = footer();
        // Both footer buttons share at most 300 px at the right edge of the bar.
        Layout.Rect[] slots = Layout.columns(bar.alignRight(Math.min(bar.w(), 300)), 2, 8);
        saveButton = new GlassButton(slots[0].x(), slots[0].y(), slots[0].w(), slots[0].h(),
                Component.m_237115_("co.edit.ok"), this::save).style(GlassButton.Style.PRIMARY);
        m_142416_(saveButton);
        m_142416_(new GlassButton(slots[1].x(), slots[1].y(), slots[1].w(), slots[1].h(),
                Component.m_237115_("co.mob.back"), this::m_7379_));
    }

    // ---- state -----------------------------------------------------------

    /** Recompute derived state and display after the draft or selection changed. */
    private void rebuild() {
        tierCounts.clear();
        // Drops are counted per rank. Ranks without drops get no entry and show 0.
        for (LootDropCodec.Drop drop : draft) tierCounts.merge(drop.tier(), 1, Integer::sum);

        // Only set a list's contents when they actually differ: otherwise an
        // edit to one drop resets the scroll position and rebuilds the rest.
        if (tierList != null) {
            List<Integer> tiers = tierUnion();
            if (!tierList.items().equals(tiers)) tierList.setItems(tiers);
            int index = tiers.indexOf(selectedTier);
            // A rank missing from the union clears the selection, and select(-1) is passed on to
            // the list as well.
            if (index < 0) selectedTier = -1;
            tierList.select(index);
        }
        if (dropList != null) {
            List<Row> rows = rowsForSelectedTier();
            if (!dropList.items().equals(rows)) dropList.setItems(rows);
            // A stale row index, as after a removal or a rank switch, falls back to -1.
            selectedRow = selectedRow >= 0 && selectedRow < rows.size() ? selectedRow : -1;
            dropList.select(selectedRow);
        }
        syncForm();
    }

    /** Point the controls at the selection and set which ones are active. */
    private void syncForm() {
        Row row = selected();
        LootDropCodec.Drop drop = row == null ? null : row.drop();
        boolean editable = editable();
        // With a rank but no row selected, the controls edit only the template that addDrop()
        // uses.
        boolean hasTier = selectedTier >= 0;
        int rowCount = rowsForSelectedTier().size();

        if (itemButton != null) {
            itemButton.label(itemLabel(drop == null ? templateItem : drop.itemId()));
            itemButton.f_93623_ = editable && hasTier;
        }
        if (countSlider != null) {
            countSlider.setValueQuietly(drop == null ? templateCount : drop.count());
            countSlider.f_93623_ = editable && hasTier;
        }
        if (weightSlider != null) {
            weightSlider.setValueQuietly(drop == null ? templateWeight : drop.weight());
            weightSlider.f_93623_ = editable && hasTier;
        }
        if (enchantToggle != null) {
            enchantToggle.setValueQuietly(drop == null ? templateEnchant : drop.enchant());
            enchantToggle.f_93623_ = editable && hasTier;
        }
        if (addButton != null) addButton.f_93623_ = editable && hasTier;
        // Up needs a row above the selection and down needs a row below it. rowCount is the number
        // of rows in the selected rank.
        if (upButton != null) upButton.f_93623_ = editable && selectedRow > 0;
        if (downButton != null) downButton.f_93623_ = editable && selectedRow >= 0
                && selectedRow < rowCount - 1;
        if (removeButton != null) removeButton.f_93623_ = editable && selectedRow >= 0;
        if (saveButton != null) saveButton.f_93623_ = editable;
        if (dropList != null) dropList.f_93623_ = editable;
    }

    /** Rewrite the selected drop, if any, and refresh the controls. */
    private void applyToSelection(UnaryOperator<LootDropCodec.Drop> edit) {
        Row row = selected();
        if (row != null) {
            LootDropCodec.Drop updated = edit.apply(row.drop());
            // row.index() points into the whole draft, while selectedRow counts only the selected
            // rank's rows.
            draft.set(row.index(), updated);
            // Only this row is replaced, so the list keeps its scroll position. The edit never
            // moves the drop, so both its draft index and its row position stay valid.
            if (dropList != null) dropList.update(selectedRow, new Row(row.index(), updated));
        }
        syncForm();
    }

    /**
     * The chance of one drop appearing, rebuilt from the weights on screen.
     * A drop only competes with its own rank; when the rank's weights sum to
     * zero, its first drop is shown as certain and the others as never.
     */
    private double liveProbabilityOf(LootDropCodec.Drop target) {
        int tier = target.tier();
        int total = 0;
        for (LootDropCodec.Drop drop : draft) {
            if (drop.tier() == tier) total += Math.max(0, drop.weight());
        }
        if (total <= 0) {
            for (LootDropCodec.Drop drop : draft) {
                // This compares by value, so a later drop equal to the rank's first drop is also
                // shown as certain.
                if (drop.tier() == tier) return drop.equals(target) ? 1D : 0D;
            }
            return 0;
        }
        // Negative weights count as zero. With weights 3, 1 and 0 in one rank the total is 4, so
        // the three drops show 75%, 25% and 0%.
        return Math.max(0, target.weight()) / (double) total;
    }

    /** Switch to the rank at {@code index} and clear the drop selection. */
    private void selectTier(int index) {
        // Both highlighting and selecting land here. An index outside the list is ignored.
        List<Integer> tiers = tierList == null ? List.<Integer>of() : tierList.items();
        if (index < 0 || index >= tiers.size()) return;
        selectedTier = tiers.get(index);
        selectedRow = -1;
        rebuild();
    }

    private void addDrop() {
        if (selectedTier < 0 || !editable()) return;
        draft.add(new LootDropCodec.Drop(selectedTier, templateItem, templateCount,
                templateEnchant, templateWeight));
        // The new drop is appended to the end of the draft, which always makes it the last row of
        // its rank.
        selectedRow = rowsForSelectedTier().size() - 1;
        rebuild();
        if (dropList != null) dropList.selectAndReveal(selectedRow);
    }

    private void moveSelected(int direction) {
        Row row = selected();
        if (row == null || !editable()) return;
        List<Row> rows = rowsForSelectedTier();
        int target = selectedRow + direction;
        if (target < 0 || target >= rows.size()) return;

        // Swap the two entries inside the full list; anything else around
        // them keeps its place.
        int otherIndex = rows.get(target).index();
        LootDropCodec.Drop mine = row.drop();
        LootDropCodec.Drop other = draft.get(otherIndex);
        draft.set(otherIndex, mine);
        draft.set(row.index(), other);

        selectedRow = target;
        rebuild();
        if (dropList != null) dropList.selectAndReveal(target);
    }

    private void removeSelected() {
        Row row = selected();
        if (row == null || !editable()) return;
        // Removing shifts every later draft index down by one. rebuild() then builds fresh rows
        // that carry the new indices.
        draft.remove(row.index());
        selectedRow = -1;
        rebuild();
    }

    /** Open the item picker; the chosen item comes back through {@link #setItem}. */
    private void openItemPicker() {
        if (!editable() || selectedTier < 0) return;
        Row row = selected();
        String itemId = row == null ? templateItem : row.drop().itemId();
        ResourceLocation current;
        try {
            // An id that ResourceLocation rejects opens the picker with no current item.
            current = itemId == null ? null : new ResourceLocation(itemId);
        } catch (Throwable t) {
            current = null;
        }
        f_96541_.m_91152_(new ItemPickerScreen(this, current, this::setItem));
    }

    private void setItem(ResourceLocation id) {
        // A null result leaves both the template and the drop unchanged.
        if (id == null) return;
        templateItem = id.toString();
        applyToSelection(drop -> new LootDropCodec.Drop(drop.tier(), id.toString(),
                drop.count(), drop.enchant(), drop.weight()));
    }

    private void save() {
        if (!editable()) return;
        // Leave out the drops if the server did not send them, and switch the
        // source to one that reads the config if it does not already.
        CfgNet.send(LootCfgPacket.edit(
                missing("lootDrops") ? null : LootDropCodec.encodeAll(draft),
                sourceIncludesConfig() ? null : CONFIG_AND_LOOT_TABLE,
                null, null));
        // The screen closes right after sending; nothing waits for the server's reply.
        m_7379_();
    }

    // ---- rendering -------------------------------------------------------

    @Override
    protected void renderOverlays(GuiGraphics g, int mx, int my, float pt) {
        if (!synced()) {
            renderEmptyState(g, content(), Component.m_237115_("co.loot.loading"));
            return;
        }

        Component tierHeading = Component.m_237110_("co.loot.tier",
                selectedTier < 0 ? "\u2014" : String.valueOf(selectedTier));
        // The heading says when the controls are CREATING a drop rather than
        // editing one, so a player does not assume "+" acts on the selected row.
        if (selectedRow < 0) {
            tierHeading = tierHeading.m_6881_().m_7220_(Component.m_237113_("  \u00b7  "))
                    .m_7220_(Component.m_237115_("co.loot.template"));
        }
        renderSection(g, dropHeading.x(), dropHeading.y(), dropHeading.w(), tierHeading);
        // A rank that is never rolled gets a note beside the heading.
        if (rollsForSelection() == 0) {
            Component note = Component.m_237115_("co.loot.never");
            g.m_280614_(this.f_96547_, note,
                    dropHeading.right() - this.f_96547_.m_92852_(note), dropHeading.y(), Theme.WARNING, false);
            hoverTooltip(g, mx, my, dropHeading, Component.m_237115_("co.loot.never_hint"));
        }

        // Why the config is not driving the rolls, and where to turn it on.
        if (sourceBanner != null) {
            // The text stops 8 px short of the button. With no button laid out, it takes the whole
            // band.
            int room = sourceBannerButton.w() > 0
                    ? Math.max(24, sourceBannerButton.x() - sourceBanner.x() - 8) : sourceBanner.w();
            Layout.Rect textBand = new Layout.Rect(sourceBanner.x(), sourceBanner.y(), room, sourceBanner.h());
            renderBanner(g, textBand, sourceBannerLines, Theme.WARNING);
            hoverTooltip(g, mx, my, textBand, Component.m_237115_("co.loot.source_ignored_hint"));
        }
        if (!ClientLootState.supported()) {
            renderBanner(g, dropArea, wrapBanner(dropArea, Component.m_237115_("co.loot.unsupported")), Theme.DANGER);
        } else if (!ClientAccess.mayEdit()) {
            // Say why the inputs do nothing instead of greying them silently.
            renderBanner(g, dropArea, wrapBanner(dropArea, Component.m_237115_("co.loot.locked")), Theme.WARNING);
        }

        // The unreadable-entries note, shortened to its band; full line on hover.
        if (rejected > 0) {
            Component note = Component.m_237110_("co.loot.unreadable", String.valueOf(rejected));
            g.m_280056_(this.f_96547_,
                    ellipsize(note.getString(), warningBand.w()), warningBand.x(), warningBand.y(),
                    Theme.WARNING, false);
            hoverTooltip(g, mx, my, warningBand, note);
        }

        // The full item id on hover over the item button.
        Row row = selected();
        // This is reached only when synced, so buildWidgets has already created itemButton.
        hoverTooltip(g, mx, my, itemButton, Component.m_237113_(row == null ? templateItem : row.drop().itemId()));
    }

    /**
     * How many rolls the selected rank gets under the server's loot
     * scaling; {@code 1} when no rank is selected.
     */
    private int rollsForSelection() {
        return selectedTier < 0 ? 1
                : LootDropCodec.rollsFor(selectedTier, ClientLootState.lootScaling());
    }

    private void renderBanner(GuiGraphics g, Layout.Rect area, List<Component> lines, int colour) {
        Draw.roundedRect(g, area.x(), area.y(), area.w(), area.h(), 10,
                Theme.withAlpha(colour, 42));
        Draw.roundedOutline(g, area.x(), area.y(), area.w(), area.h(), 10,
                Theme.withAlpha(colour, 128));
        // Drawing starts half the block's height (lines × 10 / 2) above the centre, so the lines
        // sit centred in the area.
        int y = area.centerY() - lines.size() * 5;
        for (Component line : lines) {
            g.m_280614_(this.f_96547_, line, area.x() + 8, y, colour, false);
            y += 10;
        }
    }

    /** Wrap a banner message to the width of its area. */
    private List<Component> wrapBanner(Layout.Rect area, Component message) {
        return GlassTooltip.wrap(this.f_96547_, message, Math.max(24, area.w() - 16));
    }

    private void renderTierRow(GuiGraphics g, Integer tier, Layout.Rect row, float hoverAmount) {
        Component label = tierLabels.get(tier);
        if (label == null) label = Component.m_237110_("co.loot.tier", String.valueOf(tier));
        // This centres an 8 px line of text in the row.
        int textY = row.y() + (row.h() - 8) / 2;

        // A rank with a colour gets a small bar before its label.
        Integer colour = tierColors.get(tier);
        int textX = row.x() + 4;
        if (colour != null) {
            Draw.roundedRect(g, textX, row.centerY() - 4, 3, 9, 1, Theme.withAlpha(colour, 255));
            textX += 7;
        }
        g.m_280614_(this.f_96547_, label, textX, textY,
                Theme.mix(Theme.TEXT_SECONDARY, Theme.TEXT_PRIMARY, hoverAmount), false);

        String count = String.valueOf(tierCounts.getOrDefault(tier, 0));
        // A rank with no colour has no matching mob rank: mark it with a
        // capsule, drawn only where it fits beside the label.
        if (colour == null) {
            Component orphan = NO_RANK_CAPSULE;
            int width = this.f_96547_.m_92852_(orphan) + 8;
            int countWidth = this.f_96547_.m_92895_(count);
            // Reading from the right: a 4 px pad, the count, a 4 px gap, then the capsule. The
            // capsule is drawn only if its left edge stays more than 4 px right of where the label
            // starts.
            int capsuleX = row.right() - 4 - countWidth - 4 - width;
            if (capsuleX > textX + 4) {
                capsule(g, orphan, capsuleX, row.centerY() - 7, Theme.WARNING);
            }
        }
        g.m_280056_(this.f_96547_, count,
                row.right() - 4 - this.f_96547_.m_92895_(count), textY, Theme.TEXT_DIM, false);
    }

    private void renderDropRow(GuiGraphics g, Row row, Layout.Rect rect, float hoverAmount) {
        LootDropCodec.Drop drop = row.drop;
        int iconSize = 16;
        int iconX = rect.x() + 4;
        if (row.stack != null) {
            g.m_280480_(row.stack, iconX, rect.y() + (rect.h() - iconSize) / 2);
        }

        // When the rank gets no rolls, the "never" text replaces the weight share.
        String chanceText = rollsForSelection() == 0
                ? Component.m_237115_("co.loot.never").getString() : Component.m_237115_("co.loot.chance").getString() + " "
                + String.format(Locale.ROOT, "%.1f%%", liveProbabilityOf(drop) * 100);
        int chanceWidth = this.f_96547_.m_92895_(chanceText);

        int textX = iconX + iconSize + 4;
        // The text gets the room between the icon and the chance text, less 4 px of padding and an
        // 8 px gap, and never less than 8 px.
        int textWidth = Math.max(8, rect.right() - 4 - chanceWidth - 8 - textX);
        // The name and the detail line take 18 px together, with the detail drawn 10 px below the
        // name.
        int textY = rect.y() + (rect.h() - 18) / 2;
        // Names and fixed detail words are both budgeted before drawing.
        g.m_280056_(this.f_96547_, ellipsize(row.name, textWidth),
                textX, textY, Theme.mix(Theme.TEXT_SECONDARY, Theme.TEXT_PRIMARY, hoverAmount), false);
        g.m_280056_(this.f_96547_, ellipsize(row.detail, textWidth),
                textX, textY + 10, drop.weight() <= 0 ? Theme.WARNING : Theme.TEXT_DIM, false);

        g.m_280056_(this.f_96547_, chanceText,
                rect.right() - 4 - chanceWidth, rect.y() + (rect.h() - 8) / 2,
                drop.weight() <= 0 ? Theme.TEXT_DIM : Theme.ACCENT, false);
    }

    private Component itemLabel(String itemId) {
        Component prefix = Component.m_237115_("co.loot.item");
        // The button does not exist yet the first time this runs; fall back
        // to an estimate from the row width.
        int width = itemButton == null ? itemRow.w() * 3 / 5 : itemButton.m_5711_();
        // The prefix width and 24 px of slack are taken off, and at least 24 px is always left for
        // the name.
        int room = Math.max(24, width - this.f_96547_.m_92852_(prefix) - 24);
        String name = nameOf(itemId);
        String shown = this.f_96547_.m_92895_(name) <= room ? name
                : this.f_96547_.m_92834_(name, Math.max(0, room - 6)) + "\u2026";
        return prefix.m_6881_().m_7220_(Component.m_237113_(": " + shown));
    }

    private static Item itemOf(String itemId) {
        try {
            ResourceLocation id = itemId == null ? null : new ResourceLocation(itemId);
            return id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        } catch (Throwable t) {
            return null;
        }
    }

    /** The item's display name, or the raw id if the item is unknown. */
    private static String nameOf(String itemId) {
        Item item = itemOf(itemId);
        if (item == null) return itemId == null ? "" : itemId;
        return new ItemStack(item).m_41786_().getString();
    }

    /** Shorten text to a pixel budget, ending in an ellipsis when cut. */
    private String ellipsize(String text, int maxWidth) {
        if (text == null) return "";
        if (this.f_96547_.m_92895_(text) <= maxWidth) return text;
        // Six pixels are held back for the ellipsis character.
        return this.f_96547_.m_92834_(text, Math.max(0, maxWidth - 6)) + "\u2026";
    }
}
