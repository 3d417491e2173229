package dev.calrilia.client;

import dev.calrilia.Config;
import dev.calrilia.client.ui.Draw;
import dev.calrilia.client.ui.Layout;
import dev.calrilia.client.ui.Theme;
import dev.calrilia.client.ui.widgets.GlassButton;
import dev.calrilia.client.ui.widgets.GlassGrid;
import dev.calrilia.client.ui.widgets.GlassList;
import dev.calrilia.client.ui.widgets.GlassSegmented;
import dev.calrilia.client.ui.widgets.GlassTextField;
import dev.calrilia.network.SyncEntitiesPacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Browse every registered entity as a rich card grid (or a compact list),
 * filter by name/source/state, multi-select into batch editing, and open a mob
 * to edit or preview it.
 */
public class MobList extends BaseScreen {

    enum Type { HEADER, MOB }
    enum View { LIST, CARDS }

    /** The visibility filters. "all" shows everything; the others narrow within or across mods. */
    static final String[] FILTERS = {"all", "hostile", "nonhostile", "configured"};
    /**
     * Label lookups elsewhere fall back to "co.filter.all" for keys missing here.
     */
    static final Map<String, String> FILTER_LABEL_KEY = new HashMap<>();
    static {
        FILTER_LABEL_KEY.put("all", "co.filter.all");
        FILTER_LABEL_KEY.put("hostile", "co.filter.hostile");
        FILTER_LABEL_KEY.put("nonhostile", "co.filter.nonhostile");
        FILTER_LABEL_KEY.put("configured", "co.filter.configured");
    }

    /** Header chip zone reserved on the right of a group header. */
    private static final int HEADER_CHIP_ZONE = 64;
    private static final int SUMMARY_HEIGHT = 12;

    private static final Component CONFIGURED_BADGE = Component.m_237115_("co.mob.configured");
    /** Capsule labels on each card: configured state, threat category, then the tier range. */
    private static final Component HOSTILE_BADGE = Component.m_237115_("co.mob.hostile");
    private static final Component NONHOSTILE_BADGE = Component.m_237115_("co.mob.nonhostile");
    private static final Component PASSIVE_BADGE = Component.m_237115_("co.mob.passive");
    private static final Component CFG_YES_CAPSULE = Component.m_237115_("co.mob.cfg_yes");
    private static final Component CFG_NO_CAPSULE = Component.m_237115_("co.mob.cfg_no");

    /** Card grid geometry. */
    private static final int CARD_WIDTH = 100;
    private static final int CARD_HEIGHT = 96;
    private static final int CARD_COLUMNS = 5;
    private static final int CARD_INSET = 3;
    private static final int CARD_NAME_HEIGHT = 10;
    private static final int CARD_PORTRAIT_MIN = 16;
    private static final int CARD_TEXT_GAP = 4;

    /** Capsule chip height. */
    private static final int CARD_CAPSULE_HEIGHT = 14;

    private GlassTextField search;
    private GlassList<Row> list;
    private GlassGrid<Row> grid;
    private Layout.Rect listArea = new Layout.Rect(0, 0, 0, 0);

    /** Every row across every namespace, with headers. */
    private final List<Row> allRows = new ArrayList<>();
    /** Source filter per namespace. */
    private final Map<String, String> nsFilter = new HashMap<>();
    private final Set<String> collapsed = new HashSet<>();
    /** Cache: namespace -> mod display name. */
    private final Map<String, String> modNameCache = new HashMap<>();

    private long queryChangedAt;
    private String lastQuery = "";

    private boolean batchMode = false;
    private final Set<ResourceLocation> selected = new HashSet<>();
    private View view = View.CARDS;
    private String cardFilter = "all";
    private GlassButton applyButton;
    private int configuredCount;
    private int visibleCount;
    /** The currently visible rows (filtered), set by {@link #rebuildRows()}. */
    private List<Row> visibleRows = List.of();
    /** The currently visible mob rows, for grid index mapping. */
    private List<Row> visibleMobs = List.of();
    /** The mob to re-select and reveal after a back-navigation. */
    private ResourceLocation lastOpened;
    private boolean restoreScroll;

    /** Last pointer x, used to tell a header's filter chip from the rest of the row. */
    private double hoverX;
    /** Whether the entity-sync snapshot has been adopted yet. */
    private boolean badgesAdopted;

    public MobList(Screen parent) {
        super(Component.m_237115_("co.title.mobs"), parent);
    }

    @Override
    protected void computeWindowSize() {
        setWindow(460, 400);
    }

    private String nsFilterOf(String ns) {
        return nsFilter.getOrDefault(ns, "all");
    }

    @Override
    protected void m_7856_() {
        computeWindowSize();
        // The map is copied before nsFilter is cleared, so each namespace's source filter survives
        // a re-init, such as a view toggle. Namespaces that no longer exist drop out, and new ones
        // start at "all".
        Map<String, String> previousFilters = new HashMap<>(nsFilter);
        allRows.clear();
        nsFilter.clear();
        modNameCache.clear();
        // A TreeMap keeps namespace groups in sorted order.
        Map<String, List<ResourceLocation>> byNs = new TreeMap<>();
        for (EntityType<?> t : ForgeRegistries.ENTITY_TYPES) {
            ResourceLocation id = EntityType.m_20613_(t);
            if (id == null) continue;
            byNs.computeIfAbsent(id.m_135827_(), k -> new ArrayList<>()).add(id);
        }
        ClientEntityState.requestSnapshot();
        for (var e : byNs.entrySet()) {
            // The namespace's source filter is restored or defaults to "all" before its rows are
            // added.
            nsFilter.put(e.getKey(), previousFilters.getOrDefault(e.getKey(), "all"));
            allRows.add(new Row(Type.HEADER, e.getKey(), null, false, false));
            // Mobs within a group are ordered by their full id string.
            e.getValue().sort(Comparator.comparing(ResourceLocation::toString));
            for (ResourceLocation id : e.getValue()) {
                EntityType<?> t = ForgeRegistries.ENTITY_TYPES.getValue(id);
                MobCategory cat = t != null ? t.m_20674_() : null;
                // Only MONSTER counts as hostile. A null category reads as non-hostile.
                boolean hostile = cat == MobCategory.MONSTER;
                allRows.add(new Row(Type.MOB, e.getKey(), id, hostile, false, null));
            }
        }

        // The snapshot may land after the screen opens: badge at once when it is already here, otherwise once it arrives.
        badgesAdopted = ClientEntityState.hasData();
        // Rows are rebuilt here, before the widgets exist. rebuildRows later filters on the
        // configured and tier state set here.
        applySnapshotToRows();

        Layout.Flow flow = flow();
        Layout.Rect searchBand = flow.next();
        int toggleWidth = 46;
        Layout.Rect toggleBand = new Layout.Rect(
                searchBand.right() - toggleWidth, searchBand.y(), toggleWidth, searchBand.h());
        search = new GlassTextField(searchBand.x(), searchBand.y(),
                Math.max(60, searchBand.w() - toggleWidth - 8),
                searchBand.h())
                .placeholder(Component.m_237115_("co.mob.search"))
                .onChange(q -> queryChangedAt = System.currentTimeMillis());
        // lastQuery holds the lowercased, trimmed query, so the restored field shows that
        // normalised form.
        if (!lastQuery.isEmpty()) search.setValueQuietly(lastQuery);
        m_142416_(search);

        GlassButton viewToggle = new GlassButton(toggleBand.x(), toggleBand.y(),
                toggleBand.w(), toggleBand.h(),
                Component.m_237115_(view == View.LIST ? "co.mob.view_cards" : "co.mob.view_list"), () -> {
            view = view == View.LIST ? View.CARDS : View.LIST;
            // This flag makes the rebuilt screen re-select the last opened mob.
            restoreScroll = true;
            m_232761_();
        });
        m_142416_(viewToggle);

        // Cards view adds a filter row above the grid.
        int gridTop = searchBand.bottom() + 8;
        if (view == View.CARDS) {
            Layout.Rect filterBand = flow.next();
            m_142416_(new GlassSegmented<>(filterBand.x(), filterBand.y(),
                    filterBand.w(), filterBand.h(),
                    Arrays.asList(FILTERS), cardFilter,
                    f -> Component.m_237115_(FILTER_LABEL_KEY.getOrDefault(f, "co.filter.all")),
                    f -> { cardFilter = f; applyFilter(); }));
            gridTop = filterBand.bottom() + 8;
        }

        // The grid fills to just above the summary band, which bandAtBottom reserves.
        Layout.Rect summaryBand = flow.bandAtBottom(0, SUMMARY_HEIGHT);
        // The view area is never shorter than 22 px, one list row.
        int available = Math.max(Theme.ROW_HEIGHT, summaryBand.y() - 8 - gridTop);
        listArea = new Layout.Rect(searchBand.x(), gridTop, searchBand.w(), available);
        if (view == View.CARDS) {
            // Fixed-size cells in a fixed number of columns.
            int gap = 4;
            grid = new GlassGrid<>(listArea.x(), listArea.y(),
                    listArea.w(), listArea.h(), this::renderCard)
                    .cellSize(CARD_WIDTH, CARD_HEIGHT)
                    .columns(CARD_COLUMNS)
                    .gap(gap)
                    .fillHeight(true)
                    .emptyMessage(Component.m_237115_("co.edit.empty"))
                    .onPick(this::onCardChosen);
            m_142416_(grid);
            // Exactly one of list and grid is non-null. rebuildRows and the restore step choose
            // the view by which one is set.
            list = null;
        } else {
            list = new GlassList<Row>(listArea.x(), listArea.y(),
                    listArea.w(), listArea.h(),
                    (g, row, rect, rowIndex, isSelected, hovered, hoverAmount) ->
                            renderRow(g, row, rect, rowIndex, isSelected, hoverAmount))
                    .rowHeight(Theme.ROW_HEIGHT)
                    .emptyMessage(Component.m_237115_("co.edit.empty"))
                    .onSelect(this::onRowChosen)
                    .onActivate(this::onRowActivated);
            m_142416_(list);
            grid = null;
        }
        buildFooter();

        // This must run after search and the view widget exist, or rebuildRows returns without
        // doing anything.
        rebuildRows();

        if (restoreScroll) {
            restoreScroll = false;
            if (grid != null) {
                int idx = indexOfVisibleMob(lastOpened);
                if (idx >= 0) grid.select(idx);
            } else if (list != null) {
                int idx = indexOfRow(lastOpened);
                if (idx >= 0) list.selectAndReveal(idx);
            }
        }

        super.m_7856_();
    }

    private void buildFooter() {
        // Batch mode adds an Apply slot between Batch edit and Back.
        Layout.Rect[] slots = batchMode ? footerButtons(3, 8) : footerButtons(2, 8);

        Layout.Rect back = slots[slots.length - 1];
        m_142416_(new GlassButton(back.x(), back.y(), back.w(), back.h(),
                Component.m_237115_("co.mob.back"), this::m_7379_));

        Layout.Rect batchSlot = slots[0];
        GlassButton batch = new GlassButton(batchSlot.x(), batchSlot.y(),
                batchSlot.w(), batchSlot.h(),
                Component.m_237115_("co.mob.batch_edit"), () -> {
            batchMode = !batchMode;
            // Toggling batch mode either way drops all ticks and any list selection.
            selected.clear();
            if (list != null) list.select(-1);
            restoreScroll = true;
            m_232761_();
        }).style(batchMode ? GlassButton.Style.PRIMARY : GlassButton.Style.SECONDARY);
        m_142416_(batch);
        applyButton = null;
        if (batchMode) {
            Layout.Rect applySlot = slots[1];
            applyButton = new GlassButton(applySlot.x(), applySlot.y(), applySlot.w(), applySlot.h(),
                Component.m_237115_("co.batch.apply"), () -> {
                // A click with nothing ticked does nothing.
                if (!selected.isEmpty()) f_96541_.m_91152_(new BatchEditScreen(this));
            }).style(GlassButton.Style.PRIMARY);
            refreshApplyState();
            m_142416_(applyButton);
        }
    }

    private void refreshApplyState() {
        // This is recomputed after every tick change and when the footer is built.
        if (applyButton != null) applyButton.f_93623_ = !selected.isEmpty();
    }

    private void rebuildRows() {
        if (search == null || (list == null && grid == null)) return;
        String q = search.value().toLowerCase().trim();
        boolean cards = view == View.CARDS;
        // List view shows group headers and honours fold + source state; cards view is a flat mob-only grid.
        boolean showHeaders = q.isEmpty() && !cards;
        List<Row> rows = new ArrayList<>();
        List<Row> mobs = new ArrayList<>();
        for (Row r : allRows) {
            if (r.type == Type.HEADER) {
                if (showHeaders) rows.add(r);
                continue;
            }
            if (showHeaders && collapsed.contains(r.ns)) continue;
            // The per-namespace filter applies in both views. In cards view a mob must also pass
            // cardFilter.
            String ft = nsFilterOf(r.ns);
            if (ft.equals("hostile") && !r.hostile) continue;
            if (ft.equals("nonhostile") && r.hostile) continue;
            if (ft.equals("configured") && !r.configured) continue;
            if (cards && ((cardFilter.equals("hostile") && !r.hostile)
                    || (cardFilter.equals("nonhostile") && r.hostile)
                    || (cardFilter.equals("configured") && !r.configured))) continue;
            if (!q.isEmpty()) {
                String n = r.label.toLowerCase();
                // Substring match on the display name or the id.
                if (!n.contains(q) && !r.id.toString().contains(q)) continue;
            }
            // rows may include headers but mobs never does. List indices map into visibleRows, and
            // grid indices map into visibleMobs.
            rows.add(r);
            mobs.add(r);
        }
        visibleCount = mobs.size();
        visibleRows = rows;
        visibleMobs = mobs;
        if (grid != null) grid.setItems(mobs);
        else if (list != null) list.setItems(rows);
    }

    private void applyFilter() {
        rebuildRows();
    }

    /** Index of a mob's row in the visible list (headers included), for reveal-after-back. */
    private int indexOfRow(ResourceLocation id) {
        if (id == null || list == null) return -1;
        List<Row> rows = list.items();
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            if (r.type == Type.MOB && id.equals(r.id)) return i;
        }
        return -1;
    }

    /** Index of a mob within the visible mob-only grid, for reveal-after-back. */
    private int indexOfVisibleMob(ResourceLocation id) {
        if (id == null) return -1;
        for (int i = 0; i < visibleMobs.size(); i++) {
            if (id.equals(visibleMobs.get(i).id)) return i;
        }
        return -1;
    }

    /** Cycle a group's source filter and re-filter. */
    void cycleNsFilter(String ns) {
        String cur = nsFilterOf(ns);
        int idx = Arrays.asList(FILTERS).indexOf(cur);
        // An unknown current value gives index -1, which wraps to FILTERS[0], "all". The last
        // filter, "configured" (index 3), also wraps to "all" because 4 % 4 = 0.
        nsFilter.put(ns, FILTERS[(idx + 1) % FILTERS.length]);
        applyFilter();
    }

    void toggleFold(String ns) {
        if (collapsed.contains(ns)) collapsed.remove(ns);
        else collapsed.add(ns);
        applyFilter();
    }

    /** Cached namespace -> mod display name. */
    String modName(String ns) {
        return modNameCache.computeIfAbsent(ns, Names::modName);
    }

    // ---- row rendering ----------------------------------------------------

    /**
     * Paints one list row: header rows delegate to the header painter; mob rows
     * show the name and short id on the left and the configured and threat
     * badges on the right.
     */
    private void renderRow(GuiGraphics g, Row row, Layout.Rect area, int index,
                           boolean isSelected, float hoverAmount) {
        if (row.type == Type.HEADER) {
            renderHeaderRow(g, row, area);
            return;
        }
        // The active row always reads as selected; hover adds on top of it.
        float emphasis = Math.max(hoverAmount, isSelected ? 0.6f : 0f);
        boolean ticked = batchMode && selected.contains(row.id);
        // Centre the two-line (18 px) block in the row.
        int textY = area.y() + (area.h() - 18) / 2;
        if (batchMode) {
            g.m_280056_(f_96547_, ticked ? "\u2611" : "\u2610",
                    area.x() + 4, textY + 2,
                    Theme.mix(Theme.TEXT_DIM, Theme.SUCCESS, ticked ? 1f : emphasis), false);
        }
        // In batch mode the text shifts 14 px right to clear the checkbox.
        int contentX = area.x() + 4 + (batchMode ? 14 : 0);
        // Width reserved on the right for the configured badge and the threat category.
        int strip = f_96547_.m_92852_(CONFIGURED_BADGE) + 8
                + f_96547_.m_92852_(row.hostile ? HOSTILE_BADGE : NONHOSTILE_BADGE) + 8;
        // Because the strip always reserves the configured badge width, the name column is the
        // same width whether or not the mob is configured.
        int textWidth = Math.max(8, area.right() - 4 - strip - contentX);
        int nameCol = row.configured
                ? Theme.mix(-278748, -854792, emphasis * 0.4f)
                : Theme.mix(row.hostile ? Theme.TEXT_SECONDARY : Theme.TEXT_DIM, Theme.TEXT_PRIMARY, emphasis);
        g.m_280056_(f_96547_, ellipsize(row.label, textWidth), contentX, textY,
                nameCol, false);
        g.m_280056_(f_96547_, ellipsize(Names.shortId(row.id), textWidth), contentX, textY + 10,
                Theme.mix(Theme.TEXT_DIM, Theme.TEXT_SECONDARY, emphasis), false);
        // Badges are laid out right to left from the row's right edge.
        int sx = area.right() - 4;
        if (row.configured) {
            sx -= f_96547_.m_92852_(CONFIGURED_BADGE);
            g.m_280614_(f_96547_, CONFIGURED_BADGE, sx, textY + 2, Theme.ACCENT, false);
            sx -= 8;
        }
        Component threat = row.hostile ? HOSTILE_BADGE : NONHOSTILE_BADGE;
        g.m_280614_(f_96547_, threat, sx - f_96547_.m_92852_(threat), textY + 2,
                row.hostile ? Theme.DANGER : Theme.TEXT_DIM, false);
    }

    /**
     * Paints one grid card: the glass surface, the preview portrait on top, then
     * the name, the configured capsule and the threat and tier capsules beneath.
     */
    private void renderCard(GuiGraphics g, Row row, Layout.Rect card, int index,
                             boolean isSelected, boolean hovered, float hoverAmount) {
        boolean ticked = batchMode && selected.contains(row.id);
        // Card surface; ticked cards draw emphasised.
        Draw.glassCard(g, card.x(), card.y(), card.w(), card.h(), 7, ticked, hoverAmount);

        // The card's content column: portrait on top, stacked text chips beneath.
        int cx = card.x() + CARD_INSET, cw = card.w() - 2 * CARD_INSET;
        int textBlock = 44;
        // With the fixed 96 px card this is 96 - 6 - 4 - 44 = 42 px of portrait. It never goes
        // below CARD_PORTRAIT_MIN.
        int py = CARD_INSET, ph = Math.max(CARD_PORTRAIT_MIN,
                card.h() - 2 * CARD_INSET - CARD_TEXT_GAP - textBlock);
        Layout.Rect portrait = new Layout.Rect(card.x() + CARD_INSET, card.y() + py, cw, ph);
        // For a 96 px card the stack height is 96 - 3 - (3 + 42 + 4) = 44 px, which matches
        // textBlock. That is enough for the name (10) and two capsules (14 each), each followed by
        // the stack's 1 px gap.
        Layout.Flow stack = new Layout.Flow(new Layout.Rect(cx, portrait.bottom() + CARD_TEXT_GAP,
                cw, Math.max(0, card.bottom() - CARD_INSET - (portrait.bottom() + CARD_TEXT_GAP))),
                1);

        // Portrait well, the quiet backing the 3D preview renders over.
        Draw.roundedRect(g, portrait.x(), portrait.y(), portrait.w(), portrait.h(), 5,
                Theme.fade(1073741824, 0.5f));
        if (Config.gridPreviews()) {
            // Any failure while drawing the preview is swallowed, so one entity cannot stop the
            // grid painting.
            try {
                Preview.draw(g, row.id, portrait.x(), portrait.y(),
                        portrait.w(), portrait.h());
            } catch (Throwable ignored) {
                // leave the empty well
            }
        }

        // Chip stack under the portrait: name, configured capsule, then threat and tier capsules.
        Layout.Rect r;
        r = stack.next(CARD_NAME_HEIGHT);
        if (r.h() > 0) {
            g.m_280056_(f_96547_, ellipsize(row.label, cw), r.x(), r.y(),
                    Theme.mix(row.configured ? Theme.TEXT_PRIMARY : Theme.TEXT_SECONDARY,
                            Theme.TEXT_PRIMARY, hoverAmount), false);
        }
        r = stack.next(CARD_CAPSULE_HEIGHT);
        // A capsule is drawn only when the stack has its full height left.
        if (r.h() >= CARD_CAPSULE_HEIGHT) {
            capsule(g, row.configured ? CFG_YES_CAPSULE : CFG_NO_CAPSULE,
                    r.x(), r.y(), row.configured ? Theme.ACCENT : Theme.TEXT_DIM);
        }
        r = stack.next(CARD_CAPSULE_HEIGHT);
        if (r.h() >= CARD_CAPSULE_HEIGHT) {
            int tx = r.x(), rightEdge = r.right();
            int chipW = capsule(g, row.hostile ? HOSTILE_BADGE : PASSIVE_BADGE,
                    tx, r.y(), row.hostile ? Theme.DANGER : Theme.TEXT_DIM);
            // The next chip starts 3 px after this one.
            tx += chipW + 3;
            // Tier range chip, only when the mob has one and there is room left.
            if (row.tiers != null && tx < rightEdge) {
                capsule(g, Component.m_237113_(row.tiers), tx, r.y(), -11870592);
            }
        }

        if (batchMode) {
            String box = ticked ? "\u2611" : "\u2610";
            g.m_280056_(f_96547_, box, card.right() - 4 - f_96547_.m_92895_(box),
                    card.y() + 3, ticked ? Theme.SUCCESS : Theme.TEXT_DIM, false);
        }
    }

    private void renderHeaderRow(GuiGraphics g, Row row, Layout.Rect area) {
        String chev = collapsed.contains(row.ns) ? "\u25b6" : "\u25bc";
        int ty = area.y() + (area.h() - 8) / 2;
        g.m_280056_(f_96547_, chev, area.x() + 4, ty, Theme.ACCENT, false);

        // The filter chip sits at the right; the display name fills the space left of it, so long names never collide with it.
        Component chip = Component.m_237115_(
                FILTER_LABEL_KEY.getOrDefault(nsFilterOf(row.ns), "co.filter.all"));
        int chipW = f_96547_.m_92852_(chip) + 16;
        // At least HEADER_CHIP_ZONE - 8 = 56 px is reserved, even for a short chip. For example, a
        // 30 px label gives chipW 46, so the name still stops 68 px from the edge.
        int chipX = area.right() - 4 - Math.max(chipW, HEADER_CHIP_ZONE - 8);
        int nameX = area.x() + 4 + 12;
        int nameW = Math.max(8, chipX - 8 - nameX);
        g.m_280056_(f_96547_, ellipsize(modName(row.ns), nameW), nameX, ty, Theme.TEXT_PRIMARY, false);
        renderChip(g, area.right() - 4 - chipW,
                area.y() + (area.h() - 12) / 2, chip, -11870592);
    }

    /** Trims text to the pixel width with a trailing ellipsis, so long mod names never collide with the filter chip. */
    private String ellipsize(String text, int maxWidth) {
        if (text == null) return "";
        if (f_96547_.m_92895_(text) <= maxWidth) return text;
        // 6 px are kept back for the ellipsis character.
        return f_96547_.m_92834_(text, Math.max(0, maxWidth - 6)) + "\u2026";
    }

    // ---- interaction ------------------------------------------------------

    private void onRowChosen(int index) {
        Row row = rowAt(index);
        if (row == null) return;
        if (row.type == Type.MOB) {
            if (batchMode) {
                toggleTick(row);
                // In batch mode ticks mark the choice, so the list highlight is cleared.
                if (list != null) list.select(-1);
            }
            // Single mode keeps the row selected but does nothing; activating it edits it.
            return;
        }
        // Header: the filter chip cycles, anywhere else folds.
        if (hoverX >= listArea.right() - HEADER_CHIP_ZONE) cycleNsFilter(row.ns);
        else toggleFold(row.ns);
        // Only the list reports picks here, and headers appear only in list view, so list is set.
        list.select(-1);
    }

    /** A pick in the card grid: tick in batch mode, else open the mob for edit. Indices are into visibleMobs. */
    private void onCardChosen(int index) {
        // Out-of-range grid indices are ignored.
        Row row = index >= 0 && index < visibleMobs.size() ? visibleMobs.get(index) : null;
        if (row == null) return;
        if (batchMode) {
            toggleTick(row);
            return;
        }
        // This is remembered so the mob is re-selected and revealed on return.
        lastOpened = row.id;
        restoreScroll = true;
        f_96541_.m_91152_(new EditMob(this, row.id));
    }

    /** Toggle a mob's batch tick and refresh the Apply button. */
    private void toggleTick(Row row) {
        // remove returns false when the id was absent, so this toggles membership.
        if (!selected.remove(row.id)) selected.add(row.id);
        refreshApplyState();
    }

    /** Activating a row edits the mob outside batch mode. */
    private void onRowActivated(int index) {
        Row row = rowAt(index);
        if (row != null && row.type == Type.MOB && !batchMode) {
            lastOpened = row.id;
            restoreScroll = true;
            f_96541_.m_91152_(new EditMob(this, row.id));
        }
    }

    private Row rowAt(int index) {
        // visibleRows is the same list handed to the list widget, so the indices line up.
        List<Row> rows = visibleRows;
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        hoverX = mx;
        return super.m_6375_(mx, my, button);
    }

    @Override
    public void m_94757_(double mx, double my) {
        hoverX = mx;
        super.m_94757_(mx, my);
    }

    public void m_86600_() {
        // This debounces typing. The filter reruns only once 150 ms have passed since the last
        // edit, and zero means no edit is pending.
        if (queryChangedAt > 0 && System.currentTimeMillis() - queryChangedAt > 150) {
            String q = search.value().toLowerCase().trim();
            // An edit that leaves the normalised query unchanged, such as added spaces, skips the
            // rebuild.
            if (!q.equals(lastQuery)) {
                lastQuery = q;
                applyFilter();
            }
            queryChangedAt = 0;
        }
    }

    @Override
    protected void renderOverlays(GuiGraphics g, int mx, int my, float pt) {
        // Adopt the snapshot once it first lands: repaints the configured and tier state.
        if (!badgesAdopted && ClientEntityState.hasData()) {
            badgesAdopted = true;
            applySnapshotToRows();
            rebuildRows();
        }
        Layout.Rect summary = content().alignBottom(SUMMARY_HEIGHT);
        Component summaryText = Component.m_237110_("co.mob.count",
                String.valueOf(visibleCount),
                String.valueOf(allRows.size() - nsFilter.size()),
                String.valueOf(configuredCount));
        g.m_280056_(f_96547_, ellipsize(summaryText.getString(), summary.w()),
                summary.x(), summary.y(), Theme.TEXT_DIM, false);

        hoverTooltip(g, mx, my, search, Component.m_237115_("co.mob.hint"));
    }

    /**
     * Re-derives each mob row's configured flag and tier-range badge from the
     * latest entity-sync snapshot. A mob is configured when the snapshot has an
     * entry for it.
     */
    private void applySnapshotToRows() {
        configuredCount = 0;
        List<Row> rebuilt = new ArrayList<>(allRows.size());
        for (Row r : allRows) {
            if (r.type == Type.HEADER) { rebuilt.add(r); continue; }
            SyncEntitiesPacket.EntityEntry entry = ClientEntityState.entry(r.id);
            boolean configured = entry != null;
            String tiers = null;
            if (configured) {
                Integer lo = entry.minTier();
                Integer hi = entry.maxTier();
                // The tier chip appears only when both bounds are present. A configured mob
                // missing either bound has no chip.
                if (lo != null && hi != null) {
                    // Equal bounds give a single tier, for example 2 and 2 gives "T2". Otherwise
                    // the form is a range, for example 1 and 3 gives "T1-3".
                    tiers = "T" + lo + (hi.equals(lo) ? "" : "-" + hi);
                }
                configuredCount++;
            }
            // Row fields are final, so a new Row is built rather than updated in place, and its
            // label is derived again.
            rebuilt.add(new Row(r.type, r.ns, r.id, r.hostile, configured, tiers));
        }
        // The list is refilled in place because allRows is final and shared with rebuildRows.
        allRows.clear();
        allRows.addAll(rebuilt);
    }

    /**
     * This returns the live set, not a copy.
     */
    public Set<ResourceLocation> getSelected() { return selected; }

    public void clearSelected() { selected.clear(); }

    /**
     * Only the flag is reset; ticks and the layout stay as they are.
     */
    public void exitBatchMode() { batchMode = false; }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent());
    }

    @Override
    public void m_7861_() {
        Preview.clear();
        super.m_7861_();
    }

    /**
     * One row in the entity list: either a mod-group {@link Type#HEADER}, or a mob
     * row carrying its id plus derived flags - whether the mob is hostile,
     * whether it has a config entry, and a short form of its tier range.
     */
    static class Row {
        final Type type; final String ns; final ResourceLocation id; final boolean hostile;
        final boolean configured; final String tiers;
        /** Display name, derived once at construction. */
        final String label;
        Row(Type t, String ns, ResourceLocation id, boolean h, boolean c) {
            this(t, ns, id, h, c, null);
        }
        Row(Type t, String ns, ResourceLocation id, boolean h, boolean c, String tiers) {
            this.type = t; this.ns = ns; this.id = id; this.hostile = h;
            this.configured = c; this.tiers = tiers;
            // Header rows carry a null id and an empty label.
            this.label = id == null ? "" : Names.of(id);
        }
    }
}
