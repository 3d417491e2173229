package dev.calrilia.client;

import dev.calrilia.client.ui.Anim;
import dev.calrilia.client.ui.Draw;
import dev.calrilia.client.ui.Layout;
import dev.calrilia.client.ui.Theme;
import dev.calrilia.client.ui.widgets.GlassButton;
import dev.calrilia.client.ui.widgets.GlassList;
import dev.calrilia.config.RankSchema;
import dev.calrilia.network.CfgNet;
import dev.calrilia.network.RankCfgPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Rank overview screen: a list of tier rows and a footer with add, duplicate, remove, save and
 * back. Selecting a row opens that rank's editor. Remove is a two-click confirm; SAVE sends the
 * whole rank list in one {@link RankCfgPacket}.
 */
public class RankListScreen extends BaseScreen {

    /** New tiers start gold, with one affix, growth 1 and weight 100. */
    private static final String NEW_TIER_COLOR = "#FFAA00";

    private static final int NEW_TIER_AFFIXES = 1;
    private static final int NEW_TIER_GROWTH = 1;
    private static final int NEW_TIER_WEIGHT = 100;

    private static final int DOT_SIZE = 10;
    private static final int DOT_GAP = 8;

    private final List<RankCfgPacket.RankData> ranks = new ArrayList<>();
    private GlassList<RankCfgPacket.RankData> list;
    private GlassButton addButton;
    private GlassButton removeButton;
    private GlassButton duplicateButton;
    private GlassButton saveButton;
    /**
     * Index of the row armed by the first REMOVE click, or -1. A second click deletes only if the
     * selection is still this index.
     */
    private int armedRemoval = -1;
    /**
     * Row last opened in the editor, or -1. It can fall out of range after removals, so every use
     * checks it against ranks.size().
     */
    private int lastEdited = -1;
    /** True only when we come back from an editor, so the highlight flashes then fades. */
    private boolean returning;
    /**
     * Guards the snapshot copy so it happens once per screen instance. Rebuilding after the editor
     * closes keeps unsaved edits in ranks.
     */
    private boolean loaded;
    private final Anim.Flash rowFlash = new Anim.Flash();
    /** Save was clicked while no snapshot was held. */
    private boolean saveRefused;
    /**
     * The snapshot is adopted into an empty list at most once. If the user later removes every
     * tier, the list stays empty and is not refilled.
     */
    private boolean snapshotAdopted;

    public RankListScreen(Screen parent) {
        super(Component.m_237115_("co.title.ranks"), parent);
    }

    @Override
    protected void computeWindowSize() {
        setWindow(420, 320);
    }

    @Override
    protected Component subtitle() {
        return Component.m_237115_("co.ranks.hint");
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        if (!loaded) {
            loaded = true;
            ranks.clear();
            // Ask for a fresh snapshot; the loading state below shows until the response arrives.
            ClientRankState.requestSnapshot();
            // This copies whatever the state holds right now, which may be nothing yet. If so,
            // renderOverlays adopts the snapshot on the first frame where hasData() is true.
            ranks.addAll(ClientRankState.ranks());
            snapshotAdopted = ClientRankState.hasData();
        }

        Layout.Rect area = content();
        list = new GlassList<>(area.x(), area.y(), area.w(), area.h(), this::drawRankRow);
        list.rowHeight(Theme.ROW_HEIGHT).padding(2).emptyMessage(Component.m_237115_("co.edit.empty")).onSelect(this::openEditor)
                .onActivate(this::openEditor);
        list.setItems(ranks);
        // Bounds-checked because lastEdited can point past the end after tiers were removed.
        if (lastEdited >= 0 && lastEdited < ranks.size()) {
            list.selectAndReveal(lastEdited);
            if (returning) {
                rowFlash.trigger(now(), Theme.DURATION_ROW_FLASH_MS);
            }
        }
        // Cleared so later rebuilds don't flash the row again. Only openEditor sets it.
        returning = false;
        m_142416_(list);

        buildFooter();
    }

    private void buildFooter() {
        // The five cells are used in this order: add, duplicate, remove, save, back.
        Layout.Rect[] cells = footerButtons(5, 4);

        GlassButton add = new GlassButton(cells[0].x(), cells[0].y(), cells[0].w(), cells[0].h(),
                Component.m_237115_("co.ranks.add"), this::addTier);
        add.style(GlassButton.Style.SECONDARY);
        addButton = add;
        m_142416_(add);

        GlassButton duplicate = new GlassButton(cells[1].x(), cells[1].y(), cells[1].w(), cells[1].h(),
                Component.m_237115_("co.ranks.duplicate"), this::duplicateTier);
        duplicate.style(GlassButton.Style.SECONDARY);
        duplicateButton = duplicate;
        m_142416_(duplicate);

        GlassButton remove = new GlassButton(cells[2].x(), cells[2].y(), cells[2].w(), cells[2].h(),
                Component.m_237115_("co.ranks.remove"), this::removeTier);
        remove.style(GlassButton.Style.DANGER);
        removeButton = remove;
        m_142416_(remove);

        GlassButton save = new GlassButton(cells[3].x(), cells[3].y(), cells[3].w(), cells[3].h(),
                Component.m_237115_("co.ranks.save"), this::saveAll);
        save.style(GlassButton.Style.PRIMARY);
        save.glyph("✓");
        saveButton = save;
        m_142416_(save);

        GlassButton back = new GlassButton(cells[4].x(), cells[4].y(), cells[4].w(), cells[4].h(),
                Component.m_237115_("co.ranks.back"), this::m_7379_);
        back.style(GlassButton.Style.SECONDARY);
        back.glyph("←");
        m_142416_(back);

        // Brings the enabled states and the remove label in line with the current data as soon as
        // the buttons exist.
        refreshList();
    }

    public RankCfgPacket.RankData get(int idx) { return ranks.get(idx); }

    /**
     * idx must be in range; ArrayList.set throws IndexOutOfBoundsException otherwise.
     */
    public void set(int idx, RankCfgPacket.RankData r) { ranks.set(idx, r); }

    public int count() { return ranks.size(); }

    /**
     * Does nothing for an out-of-range index or before server data arrives. Afterwards the
     * selection is cleared, because later rows shift down by one.
     */
    public void removeAt(int idx) {
        if (idx < 0 || idx >= ranks.size()) return;
        if (!ClientRankState.hasData()) return; // removing tiers without the server's current ranks would corrupt the config
        ranks.remove(idx);
        disarmRemoval();
        refreshList();
        if (list != null) list.select(-1);
    }

    private void openEditor(int index) {
        // Also guards against a double-click landing twice before the screen swap.
        if (f_96541_.f_91080_ != this) return;
        if (!ClientRankState.hasData()) return;
        disarmRemoval();
        // Set before the screen swap so the rebuild on return reselects this row and flashes it.
        lastEdited = index;
        returning = true;
        f_96541_.m_91152_(new RankEditScreen(this, index));
    }

    private void disarmRemoval() { armedRemoval = -1; }

    private void addTier() {
        // Without the server's current ranks the new tier would be computed from a partial list.
        if (!ClientRankState.hasData()) return;
        disarmRemoval();
        // One above the highest existing tier, at least 1. Tiers need not be contiguous: tiers 1,
        // 2, 5 give 6, and an empty list gives 1.
        int next = 1;
        try {
            for (RankCfgPacket.RankData existing : ranks) next = Math.max(next, existing.tier + 1);
        } catch (Throwable ignored) {
            // defensive: keep next = 1
        }
        ranks.add(new RankCfgPacket.RankData(next, NEW_TIER_AFFIXES, NEW_TIER_GROWTH, NEW_TIER_WEIGHT,
                NEW_TIER_COLOR, new ArrayList<>(), new ArrayList<>()));
        refreshList();
        // New tiers are always appended last, whatever their tier number.
        list.selectAndReveal(ranks.size() - 1);
        refreshList();
        // The flash is drawn on lastEdited, so the new row takes that place.
        lastEdited = ranks.size() - 1;
        rowFlash.trigger(now(), Theme.DURATION_ROW_FLASH_MS);
    }

    private void removeTier() {
        if (!ClientRankState.hasData()) return; // removing without the server's current ranks would corrupt the config
        int index = list == null ? -1 : list.selectedIndex();
        if (index < 0 || index >= ranks.size()) return;
        // Clicking REMOVE with a different row selected re-arms for that row instead of deleting.
        // With row 2 armed and row 4 selected, one click arms 4 and a second click deletes it.
        if (armedRemoval != index) {
            armedRemoval = index; // first click arms; the button label confirms
            refreshList();
            return;
        }
        disarmRemoval();
        ranks.remove(index);
        refreshList();
        if (list != null) list.select(-1);
    }

    private void duplicateTier() {
        // Without the server's current ranks the new tier would be computed from a partial list.
        if (!ClientRankState.hasData()) return;
        int index = list == null ? -1 : list.selectedIndex();
        if (index < 0 || index >= ranks.size()) return;
        RankCfgPacket.RankData source = ranks.get(index);
        // Same rule as addTier: the copy gets the next free tier, not the source's tier.
        int next = 1;
        for (RankCfgPacket.RankData existing : ranks) {
            next = Math.max(next, existing.tier + 1);
        }
        ranks.add(new RankCfgPacket.RankData(next, source.numAffixes, source.growthFactor, source.weight,
                source.defaultColor, new ArrayList<>(source.effects), new ArrayList<>(source.presetAffixes)));
        armedRemoval = -1;
        refreshList();
        list.selectAndReveal(ranks.size() - 1);
        refreshList();
        lastEdited = ranks.size() - 1;
        rowFlash.trigger(now(), Theme.DURATION_ROW_FLASH_MS);
    }

    private void refreshList() {
        // This is a content comparison, so the list is only reset when the rows actually differ.
        if (list != null && !list.items().equals(ranks)) list.setItems(ranks);
        int selected = list == null ? -1 : list.selectedIndex();
        int armed = armedRemoval;
        // Editing needs the server's current ranks; without them these buttons disable themselves.
        boolean editable = ClientRankState.hasData();
        if (addButton != null) addButton.f_93623_ = editable;
        if (removeButton != null) {
            boolean canRemove = editable && selected >= 0 && selected < ranks.size();
            removeButton.f_93623_ = canRemove;
            // The confirm label, with the tier number, shows only while the armed row is still the
            // selected one.
            removeButton.label(canRemove && armed == selected
                    ? Component.m_237110_("co.ranks.remove_confirm", String.valueOf(ranks.get(selected).tier))
                    : Component.m_237115_("co.ranks.remove"));
        }
        if (duplicateButton != null) duplicateButton.f_93623_ = editable && selected >= 0 && selected < ranks.size();
        if (saveButton != null) saveButton.f_93623_ = editable;
    }

    /** Sends the whole rank list in one {@link RankCfgPacket} batch. */
    private void saveAll() {
        // Any pending remove confirmation is cancelled by saving.
        disarmRemoval();
        refreshList();
        if (!ClientRankState.hasData()) {
            // Nothing confirmed from the server yet: refuse and say why.
            saveRefused = true;
            return;
        }
        saveRefused = false;
        // The packet gets its own copy of the list, so edits made after saving don't alter what
        // was sent.
        CfgNet.send(new RankCfgPacket(new ArrayList<>(ranks)));
    }

    @Override
    protected void renderOverlays(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Unsupported takes precedence over the loading state; no snapshot is requested then.
        if (ClientRankState.unsupported()) {
            Layout.Rect area = content();
            renderEmptyState(g, area, Component.m_237115_("co.ranks.unsupported"));
            return;
        }
        if (!ClientRankState.hasData()) {
            ClientRankState.requestSnapshot(); // retried every frame until the response lands
            Layout.Rect area = content();
            renderEmptyState(g, area, Component.m_237115_("co.ranks.loading"));
            if (saveRefused) {
                g.m_280653_(f_96547_, Component.m_237115_("co.ranks.not_synced"),
                        area.centerX(), area.centerY() + 12, Theme.TEXT_DIM);
            }
            return;
        }
        // Only the first ready frame with an empty list adopts the snapshot; snapshotAdopted
        // blocks refilling later.
        if (ranks.isEmpty() && !snapshotAdopted) {
            // First ready frame with an empty list: adopt the snapshot once.
            snapshotAdopted = true;
            ranks.addAll(ClientRankState.ranks());
            refreshList();
        }
    }

    /** One full-width rank row: chip, summary, colour dot + hex on the far right. */
    private void drawRankRow(GuiGraphics g, RankCfgPacket.RankData rank, Layout.Rect row, int index, boolean selected,
                             boolean hovered, float hover) {
        int tint = rankColor(rank);

        // Returning from the editor flashes the edited row, then it fades back to rest.
        if (index == lastEdited) {
            float flash = rowFlash.at(now());
            if (flash > 0f) Draw.roundedRect(g, row.x(), row.y(), row.w(), row.h(), 7, Theme.fade(Theme.ACCENT_SOFT, flash));
        }

        // Tier chip — tinted with the rank colour.
        int chipWidth = renderChip(g, row.x() + 8, row.centerY() - 6,
                Component.m_237110_("co.rank.tier", rank.tier), tint);

        // Right side: colour dot + hex value. The dot's position is derived from the hex's measured
        // width, so the hex never overlaps it; the summary gets whatever room is left.
        String hex = rank.defaultColor == null ? "" : rank.defaultColor;
        // With row.right() = 400 and a hex 42 px wide, dotX = 400 - 8 - 42 - 8 - 10 = 332. The hex
        // then starts at 350 and ends at 392, 8 px from the edge.
        int dotX = row.right() - 8 - f_96547_.m_92895_(hex) - DOT_GAP - DOT_SIZE;
        // A corner radius of half the size makes the dot a circle.
        Draw.roundedRect(g, dotX, row.centerY() - DOT_SIZE / 2, DOT_SIZE, DOT_SIZE, DOT_SIZE / 2, tint);
        g.m_280056_(f_96547_, hex, dotX + DOT_SIZE + DOT_GAP, row.centerY() - 4,
                Theme.mix(Theme.TEXT_DIM, Theme.TEXT_PRIMARY, hover), false);

        // Affix / growth / weight summary, clipped to the remaining space.
        String summary = Component.m_237110_("co.rank.affixes", rank.numAffixes).getString() + " "
                + Component.m_237110_("co.rank.growth", rank.growthFactor).getString() + " "
                + Component.m_237110_("co.rank.weight", rank.weight).getString();
        int summaryX = row.x() + 8 + chipWidth + 8;
        // The summary stops 8 px short of the dot. The room is clamped at 0, so a very wide chip
        // or hex hides the summary instead of giving a negative width.
        int summaryRoom = Math.max(0, dotX - 8 - summaryX);
        g.m_280056_(f_96547_, f_96547_.m_92834_(summary, summaryRoom), summaryX, row.centerY() - 4,
                Theme.mix(Theme.TEXT_SECONDARY, Theme.TEXT_PRIMARY, hover * 0.6f), false);
    }

    /**
     * The rank's accent, always opaque so the tints derived from it stay visible. A colour that
     * cannot be parsed falls back to the muted text colour.
     */
    private static int rankColor(RankCfgPacket.RankData rank) {
        Integer rgb = RankSchema.colorToLegacyInt(rank.defaultColor);
        return rgb == null ? Theme.TEXT_DIM : Theme.withAlpha(rgb, 0xFF);
    }
}
