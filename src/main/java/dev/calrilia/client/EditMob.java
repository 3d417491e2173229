/*
 * Edits one entity type's tier range and affix lists on the client and sends the result to the
 * server as a MobCfgPacket. The draft (on, min, max, preset, affixList, perm) is loaded once, on
 * the first m_7856_ call, from ClientEntityState and EntityManager. Layout and widgets are rebuilt
 * on every call from the same column and band geometry. When no entity snapshot has arrived yet,
 * the screen marks itself failed, keeps requesting one from m_86600_, and reloads the draft once
 * the data is there. Widgets write the draft fields directly, renderOverlays and the inner
 * AffixCard draw them, and left clicks on card rows remove entries.
 */
package dev.calrilia.client;

import com.google.common.collect.ImmutableSortedMap;

import dev.calrilia.CalriLia;
import dev.calrilia.client.ui.Draw;
import dev.calrilia.client.ui.Layout;
import dev.calrilia.client.ui.Theme;
import dev.calrilia.client.ui.widgets.GlassButton;
import dev.calrilia.client.ui.widgets.GlassSegmented;
import dev.calrilia.client.ui.widgets.GlassToggle;
import dev.calrilia.compat.AffixCompat;
import dev.calrilia.mixin.EntitySettingsAccessor;
import dev.calrilia.network.CfgNet;
import dev.calrilia.network.MobCfgPacket;
import dev.calrilia.network.RankCfgPacket;
import dev.calrilia.network.SyncEntitiesPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.champions.common.rank.Rank;
import top.theillusivec4.champions.common.rank.RankManager;
import top.theillusivec4.champions.common.util.EntityManager;

public class EditMob extends BaseScreen {
    private static final int TIER_ROW_HEIGHT = 20;

    private static final int AFFIX_ROW_HEIGHT = 12;

    private static final int HINT_HEIGHT = 9;

    private final ResourceLocation id;

    /**
     * min and max are null when the mob has no tier range. tiersEditable and save treat a null min
     * as off, while save replaces a null max with maxTier().
     */
    private Integer min, max;
    private List<String> preset = new ArrayList<>();
    private List<String> affixList = new ArrayList<>();
    private String perm = "BLACKLIST"; // "BLACKLIST" | "WHITELIST"
    /**
     * on mirrors the enable toggle and, through tiersEditable, decides whether the tier steppers
     * act.
     */
    private boolean on, configured;

    /**
     * When loadFailed is set, the toggle, permission control, save button and clicks on affix rows
     * are all turned off. loadFailureReason is then drawn under the error banner in
     * renderOverlays.
     */
    private boolean loadFailed;
    private String loadFailureReason = "";

    /**
     * Limits loadDraft to a single run across repeated m_7856_ calls, so rebuilding the widgets
     * never overwrites edits in progress.
     */
    private boolean draftLoaded;

    /**
     * Set only when loadDraft found no entity data at all; m_86600_ polls for the snapshot while
     * it is true.
     */
    private boolean waitingForEntitySnapshot;

    /**
     * These rects are filled by buildLayout and buildWidgets and read by renderOverlays. The
     * zero-size defaults make renderTierRow skip drawing before the first build.
     */
    private Layout.Rect previewPanel = new Layout.Rect(0, 0, 0, 0);
    private Layout.Rect minRow = new Layout.Rect(0, 0, 0, 0);
    private Layout.Rect minValue = new Layout.Rect(0, 0, 0, 0);
    private Layout.Rect maxRow = new Layout.Rect(0, 0, 0, 0);
    private Layout.Rect maxValue = new Layout.Rect(0, 0, 0, 0);
    private Layout.Rect presetButton = new Layout.Rect(0, 0, 0, 0);
    private Layout.Rect excludedButton = new Layout.Rect(0, 0, 0, 0);
    private Layout.Rect permRow = new Layout.Rect(0, 0, 0, 0);

    private AffixCard presetCard;
    private AffixCard excludedCard;

    private GlassToggle enableToggle;
    private GlassSegmented<String> permControl;
    private GlassButton saveButton;

    /**
     * Holds every button made by tierStepper so syncTierControls can switch them together.
     * buildWidgets clears it first so a rebuild does not keep stale buttons.
     */
    private final List<GlassButton> tierSteppers = new ArrayList<>();

    /**
     * Percentages of the footer width. The delete button takes LEFT_ACTION_SHARE minus 16 pixels
     * on the left, and save and cancel split RIGHT_GROUP_SHARE on the right.
     */
    private static final int LEFT_ACTION_SHARE = 28;
    private static final int RIGHT_GROUP_SHARE = 62;

    public EditMob(Screen parent, ResourceLocation id) {
        super(Component.m_237115_("co.title.edit"), parent);
        this.id = id;
    }

    /**
     * Prefers the highest tier among the ranks synced from the server, then the last key of the
     * local RankManager map, then 5. For synced tiers 1, 3, 2 it returns 3. If every synced tier
     * is 0, the loop result is ignored and the local ranks are used. An error in either source
     * falls through to the next one.
     */
    private int maxTier() {
        try {
            List<RankCfgPacket.RankData> synced = ClientRankState.ranks();
            if (!synced.isEmpty()) {
                int top = 0;
                for (RankCfgPacket.RankData r : synced) top = Math.max(top, r.tier);
                if (top > 0) return top;
            }
        } catch (Throwable ignored) {
        }
        try {
            ImmutableSortedMap<Integer, Rank> r = RankManager.getRanks();
            return r == null || r.isEmpty() ? 5 : r.lastKey();
        } catch (Throwable e) {
            return 5;
        }
    }

    /**
     * Builds "SimpleName: message", or only the class name when the message is null.
     */
    private static String describe(Throwable t) {
        return t.getClass().getSimpleName() + (t.getMessage() == null ? "" : ": " + t.getMessage());
    }

    /**
     * Replaces a list only when the accessor's list is non-null, so an absent list keeps the
     * current draft. Entries whose identifier comes back empty are dropped, and a null permission
     * resets perm to BLACKLIST.
     */
    private void applyAffixSettings(EntitySettingsAccessor accessor) {
        if (accessor.getPresetAffixes() != null) {
            preset = accessor.getPresetAffixes().stream()
                    .map(EditMob::affixId)
                    .filter(s -> !s.isEmpty())
                    .collect(Collectors.toList());
        }
        if (accessor.getAffixList() != null) {
            affixList = accessor.getAffixList().stream()
                    .map(EditMob::affixId)
                    .filter(s -> !s.isEmpty())
                    .collect(Collectors.toList());
        }
        perm = accessor.getAffixPermission() != null ? accessor.getAffixPermission().name() : "BLACKLIST";
    }

    /**
     * Returns an empty string on any failure, which applyAffixSettings filters out, so one
     * unreadable affix does not drop the rest of the list.
     */
    private static String affixId(Object affix) {
        try {
            return AffixCompat.idOf(affix);
        } catch (Throwable t) {
            CalriLia.LOGGER.debug("affix could not report an identifier", t);
            return "";
        }
    }

    @Override
    protected void computeWindowSize() {
        setWindow(520, 340);
    }

    /**
     * Tier steppers act only when the mob is on, the draft loaded, and a minimum exists. The max
     * steppers also check max themselves.
     */
    private boolean tiersEditable() {
        return on && !loadFailed && min != null;
    }

    @Override
    protected void m_7856_() {
        // The draft loads before the layout because buildWidgets seeds the toggle and the
        // segmented control from on and perm.
        computeWindowSize();
        if (!draftLoaded) {
            draftLoaded = true;
            loadDraft();
        }
        buildLayout();
        buildWidgets();
        super.m_7856_();
    }

    /**
     * Has four outcomes. An unregistered id fails for good. An entry from ClientEntityState
     * supplies the tiers and, when readable, the affix lists. No entry and no snapshot yet fails
     * for now and asks for one. No entry with a snapshot leaves the draft empty.
     */
    private void loadDraft() {
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
        if (type == null) {
            loadFailed = true;
            loadFailureReason = "unknown entity type: " + id;
            return;
        }

        SyncEntitiesPacket.EntityEntry entry = ClientEntityState.entry(id);
        if (entry != null) {
            // configured marks that the server already holds a config for this mob. It decides the
            // status caption and whether the delete button exists.
            configured = true;
            min = entry.minTier();
            max = entry.maxTier();
            try {
                // Reading the affix lists can fail separately. The failure is logged at debug
                // level and leaves only the tiers filled.
                Optional<EntityManager.EntitySettings> settings = EntityManager.getSettings(type);
                if (settings != null && settings.isPresent())
                    applyAffixSettings((EntitySettingsAccessor) settings.get());
            } catch (Throwable ex) {
                CalriLia.LOGGER.debug("could not read the affix lists for {} from the host", id, ex);
            }
        } else if (!ClientEntityState.hasData()) {
            loadFailed = true;
            loadFailureReason = "waiting for the server's entity configuration";
            waitingForEntitySnapshot = true;
            ClientEntityState.requestSnapshot();
            return;
        }
        // A configured entry with a null minimum stays off.
        on = min != null && !loadFailed;
        // An unconfigured MONSTER starts enabled with the full range, for example 0..5 when
        // maxTier() falls back to 5. Other categories start off with no tiers.
        if (!on && !configured && !loadFailed && type.m_20674_() == MobCategory.MONSTER) {
            on = true;
            min = 0;
            max = maxTier();
        }
    }

    /**
     * The left column holds the name and preview, the right column the form, with a 16-pixel gap
     * between them.
     */
    private Layout.Rect[] columns() {
        return Layout.columns(content(), 2, 16);
    }

    private Layout.Rect[] formBands() {
        // Each call builds a fresh flow over the right column, so buildLayout, buildWidgets and
        // renderOverlays get matching bands as long as content() is unchanged.
        Layout.Flow form = flow(columns()[1]);

        Layout.Rect[] bands = new Layout.Rect[5];

        bands[0] = form.next();            // enable toggle

        bands[1] = form.next(HINT_HEIGHT); // hint line

        bands[2] = form.next();            // permission segmented

        // Both tier rows share one band, two TIER_ROW_HEIGHT rows plus a 4-pixel gap, which
        // buildWidgets splits with Layout.rows.
        bands[3] = form.nextRow(TIER_ROW_HEIGHT * 2 + 4, 1, 0)[0];  // both tier rows

        bands[4] = form.next();            // preset / affix add buttons
        return bands;
    }

    /**
     * The preview panel fills the left column below the caption line. The two affix cards share
     * the right column below the picker band, 8 pixels apart. Each area keeps a height of at least
     * 24.
     */
    private void buildLayout() {
        Layout.Rect left = columns()[0];
        Layout.Rect right = columns()[1];
        Layout.Rect[] bands = formBands();
        Layout.Rect pickerBand = bands[4];

        Layout.Flow leftFlow = flow(left);
        Layout.Rect portraitHead = leftFlow.next();        // reserved for the caption

        int panelTop = portraitHead.bottom() + 8;
        previewPanel = new Layout.Rect(left.x(), panelTop, left.w(), Math.max(24, left.bottom() - panelTop));

        int cardTop = pickerBand.bottom() + 8;
        Layout.Rect cardArea = new Layout.Rect(right.x(), cardTop, right.w(), Math.max(24, right.bottom() - cardTop));
        Layout.Rect[] cards = Layout.columns(cardArea, 2, 8);
        presetCard = new AffixCard(cards[0], true);
        excludedCard = new AffixCard(cards[1], false);
        // Rows must exist before any render or click, since render and indexAt read only rows.
        presetCard.layoutRows();
        excludedCard.layoutRows();
    }

    private void buildWidgets() {
        tierSteppers.clear();
        Layout.Rect[] bands = formBands();
        Layout.Rect toggleBand = bands[0];
        Layout.Rect pickerBand = bands[4];
        Layout.Rect[] tierRows = Layout.rows(bands[3], 2, 4);
        int topTier = maxTier();

        // topTier is captured when the widgets are built. Turning the toggle off clears both tiers,
        // and turning it on again restores 0..topTier.
        enableToggle = new GlassToggle(toggleBand.x(), toggleBand.y(), toggleBand.w(), toggleBand.h(),
                Component.m_237115_("co.edit.enable"), on, value -> {
            on = value;
            if (!value) {
                min = null;
                max = null;
            } else if (min == null) {
                min = 0;
                max = topTier;
            }
            // Refreshes the stepper state at once, since the toggle does not know about the
            // steppers.
            syncTierControls();
        });
        enableToggle.f_93623_ = !loadFailed;
        m_142416_(enableToggle);

        // Row 1 — permission segmented
        permRow = bands[2];
        Layout.Rect[] permCells = Layout.labelAndControl(permRow, 8);
        permControl = new GlassSegmented<>(permCells[1].x(), permCells[1].y(), permCells[1].w(), permCells[1].h(),
                List.of("BLACKLIST", "WHITELIST"), perm, EditMob::permLabel, value -> perm = value);
        permControl.f_93623_ = !loadFailed;
        m_142416_(permControl);

        minRow = tierRows[0];
        Layout.Rect[] minCells = Layout.labelAndControl(minRow, 8);
        Layout.Rect[] minSteppers = Layout.columns(minCells[1].inset(2, 0), 3, 4);
        minValue = minSteppers[1];
        // Min steps stay within 0..topTier but are not bounded by max. save raises the sent
        // maximum to min when they cross, so min 3 with max 2 sends 3..3.
        m_142416_(tierStepper(minSteppers[0], "◀", () -> {
            if (tiersEditable()) min = Math.max(0, min - 1);
        }));
        m_142416_(tierStepper(minSteppers[2], "▶", () -> {
            if (tiersEditable()) min = Math.min(topTier, min + 1);
        }));

        maxRow = tierRows[1];
        Layout.Rect[] maxCells = Layout.labelAndControl(maxRow, 8);
        Layout.Rect[] maxSteppers = Layout.columns(maxCells[1].inset(2, 0), 3, 4);
        maxValue = maxSteppers[1];
        // Lowering max stops at min. Raising it is capped only by topTier.
        m_142416_(tierStepper(maxSteppers[0], "◀", () -> {
            if (!tiersEditable() || max == null) return;
            max = Math.max(0, max - 1);
            if (min != null && max < min) max = min;
        }));
        m_142416_(tierStepper(maxSteppers[2], "▶", () -> {
            if (!tiersEditable() || max == null) return;
            max = Math.min(topTier, max + 1);
        }));

        // Both buttons open AffixPicker with this screen, passing true for the preset list and
        // false for the excluded list.
        Layout.Rect[] pickers = Layout.columns(pickerBand, 2, 8);
        presetButton = pickers[0];
        excludedButton = pickers[1];
        m_142416_(new GlassButton(pickers[0].x(), pickers[0].y(), pickers[0].w(), pickers[0].h(),
                Component.m_237115_("co.edit.add_preset"),
                () -> f_96541_.m_91152_(new AffixPicker(this, true))));
        m_142416_(new GlassButton(pickers[1].x(), pickers[1].y(), pickers[1].w(), pickers[1].h(),
                Component.m_237115_("co.edit.add_affix"),
                () -> f_96541_.m_91152_(new AffixPicker(this, false))));

        // The footer is built before syncTierControls, so saveButton exists when its state is set.
        buildFooter();
        syncTierControls();
    }

    private void buildFooter() {
        Layout.Rect bar = footer();
        // With a 400-pixel footer, save and cancel share a 248-pixel group on the right, 8 pixels
        // apart. The delete rect on the left is 400*28/100 - 16 = 96 pixels wide. Integer division
        // truncates each share.
        Layout.Rect[] right = Layout.columns(bar.alignRight(bar.w() * RIGHT_GROUP_SHARE / 100), 2, 8);
        Layout.Rect delete = new Layout.Rect(bar.x(), bar.y(), Math.max(0, bar.w() * LEFT_ACTION_SHARE / 100 - 16), bar.h());
        saveButton = new GlassButton(right[0].x(), right[0].y(), right[0].w(), right[0].h(),
                Component.m_237115_("co.edit.ok"), this::save);
        saveButton.style(GlassButton.Style.PRIMARY);
        saveButton.f_93623_ = !loadFailed;
        m_142416_(saveButton);
        m_142416_(new GlassButton(right[1].x(), right[1].y(), right[1].w(), right[1].h(),
                Component.m_237115_("co.edit.cancel"), this::m_7379_));
        // Delete appears only for a mob the server already has. It sends the same removal packet
        // that save sends for a disabled mob, then leaves the screen.
        if (configured && !loadFailed) {
            m_142416_(new GlassButton(delete.x(), delete.y(), delete.w(), delete.h(),
                    Component.m_237115_("co.edit.delete"), () -> {
                CfgNet.send(new MobCfgPacket(id, true, null, null, new ArrayList<>(), new ArrayList<>(), "BLACKLIST"));
                m_7379_();
            }).style(GlassButton.Style.DANGER));
        }
    }

    /**
     * Every stepper goes through here so that it lands in tierSteppers.
     */
    private GlassButton tierStepper(Layout.Rect cell, String glyph, Runnable action) {
        GlassButton button = new GlassButton(cell.x(), cell.y(), cell.w(), cell.h(),
                Component.m_237113_(glyph), action).style(GlassButton.Style.GHOST);
        tierSteppers.add(button);
        return button;
    }

    private void syncTierControls() {
        boolean editable = tiersEditable();
        for (GlassButton stepper : tierSteppers) stepper.f_93623_ = editable;
        // The null checks cover calls made before permControl or saveButton is built.
        if (permControl != null) permControl.f_93623_ = !loadFailed;
        if (saveButton != null) saveButton.f_93623_ = !loadFailed;
    }

    /**
     * Duplicates are ignored, so adding an affix twice keeps one entry. The card rows are not
     * recomputed here; only layoutRows does that.
     */
    public void addPreset(String aid) {
        if (!preset.contains(aid)) preset.add(aid);
    }

    public void addAffix(String aid) {
        if (!affixList.contains(aid)) affixList.add(aid);
    }

    private static Component permLabel(String value) {
        return "WHITELIST".equals(value)
                ? Component.m_237115_("co.edit.perm_whitelist")
                : Component.m_237115_("co.edit.perm_blacklist");
    }

    /**
     * Read-only views over the live lists, so they reflect later additions and removals.
     */
    public List<String> presetAffixes() {
        return Collections.unmodifiableList(preset);
    }

    public List<String> excludedAffixes() {
        return Collections.unmodifiableList(affixList);
    }

    /**
     * Clamps the sent maximum step by step. A null max becomes maxTier(), then it is raised to
     * min, then capped at topTier. With min 2 and max null or 6, and topTier 4, it sends 2..4. The
     * lists are copied into new ArrayLists, so later edits do not change the packet.
     */
    private void save() {
        if (loadFailed) return;
        if (on && min != null) {
            int topTier = maxTier();
            int sentMax = max != null ? max : topTier;
            if (sentMax < min) sentMax = min;
            if (sentMax > topTier) sentMax = topTier;
            CfgNet.send(new MobCfgPacket(id, false, min, sentMax, new ArrayList<>(preset), new ArrayList<>(affixList), perm));
        } else
            CfgNet.send(new MobCfgPacket(id, true, null, null, new ArrayList<>(), new ArrayList<>(), "BLACKLIST"));
        m_7379_();
    }

    /**
     * Draws one of the two affix lists and maps click positions to list indexes. isPreset picks
     * preset or affixList, which is read fresh on each call.
     */
    private final class AffixCard {
        private final Layout.Rect card;
        private final boolean isPreset;
        private Layout.Rect[] rows = new Layout.Rect[0];

        AffixCard(Layout.Rect card, boolean isPreset) {
            this.card = card;
            this.isPreset = isPreset;
        }

        private List<String> items() {
            return isPreset ? preset : affixList;
        }

        /**
         * Leaves 20 pixels at the top for the title capsule and 4 at each side and the bottom. The
         * width stays at least 1 and the height at least 0.
         */
        private Layout.Rect body() {
            return new Layout.Rect(card.x() + 4, card.y() + 12 + 8,
                    Math.max(1, card.w() - 8), Math.max(0, card.h() - 12 - 8 - 4));
        }

        void layoutRows() {
            List<String> items = items();
            Layout.Rect body = body();
            // Only as many rows as fit are made. A 176-pixel body holds 176/12 = 14 rows, so with
            // 20 items 14 are shown and render prints "+6".
            int fit = Math.min(items.size(), Math.max(0, body.h() / AFFIX_ROW_HEIGHT));
            rows = new Layout.Rect[fit];
            for (int i = 0; i < fit; i++)
                rows[i] = new Layout.Rect(body.x(), body.y() + i * AFFIX_ROW_HEIGHT, body.w(), AFFIX_ROW_HEIGHT);
        }

        /**
         * Returns -1 when the point lies in no row, which m_6375_ treats as no hit.
         */
        int indexAt(double px, double py) {
            for (int i = 0; i < rows.length; i++)
                if (rows[i].contains(px, py)) return i;
            return -1;
        }

        void render(GuiGraphics g, int mx, int my) {
            Draw.glassPanel(g, card.x(), card.y(), card.w(), card.h(), Theme.RADIUS_CARD, 1f);
            Component title = Component.m_237115_(isPreset ? "co.edit.preset_title" : "co.edit.affix_title");
            int titleColour = isPreset ? -278748 : -495247;
            capsule(g, title, card.x() + 4, card.y() + 8, titleColour);
            // The removal hint shows anywhere over the card, not only over a row.
            if (card.contains(mx, my))
                tooltip(g, mx, my, Component.m_237115_("co.edit.remove_hint"));

            List<String> items = items();
            Layout.Rect body = body();
            if (items.isEmpty()) {
                g.m_280653_(f_96547_, Component.m_237115_("co.edit.empty"),
                        body.centerX(), body.y() + 4, Theme.TEXT_DIM);
                return;
            }
            for (int i = 0; i < rows.length; i++) {
                Layout.Rect row = rows[i];
                boolean hovered = row.contains(mx, my);
                if (hovered) Draw.roundedRect(g, row.x(), row.y(), row.w(), row.h(), 5, 452984831);
                // Keeps room at the right edge for the ✗ marker, with a floor of 8 pixels.
                int textWidth = Math.max(8, row.w() - 8 - 10);
                g.m_280056_(f_96547_, ellipsize(Affixes.name(items.get(i)), textWidth),
                        row.x(), row.y() + 2, hovered ? Theme.TEXT_PRIMARY : Theme.TEXT_SECONDARY, false);
                if (hovered)
                    g.m_280056_(f_96547_, "✗", row.right() - 8, row.y() + 2, Theme.DANGER, false);
            }
            if (rows.length < items.size()) {
                g.m_280056_(f_96547_, "+" + (items.size() - rows.length),
                        body.right() - f_96547_.m_92895_("+" + (items.size() - rows.length)), body.bottom() - 9,
                        Theme.TEXT_DIM, false);
            }
        }
    }

    /**
     * Text that already fits comes back unchanged and null becomes empty. Longer text is cut to
     * maxWidth minus 6 pixels and an ellipsis is appended.
     */
    private String ellipsize(String text, int maxWidth) {
        if (text == null) return "";
        if (f_96547_.m_92895_(text) <= maxWidth) return text;
        return f_96547_.m_92834_(text, Math.max(0, maxWidth - 6)) + "…";
    }

    @Override
    public boolean m_6375_(double mx, double my, int btn) {
        if (btn == 0 && !loadFailed) {
            int index;
            if (presetCard != null && (index = presetCard.indexAt(mx, my)) >= 0 && index < preset.size()) {
                preset.remove(index);
                presetCard.layoutRows();
                return true;
            }
            if (excludedCard != null && (index = excludedCard.indexAt(mx, my)) >= 0 && index < affixList.size()) {
                affixList.remove(index);
                excludedCard.layoutRows();
                return true;
            }
        }
        return super.m_6375_(mx, my, btn);
    }

    /**
     * Advances Preview on every call. While waiting, it either asks for the snapshot again or,
     * once ClientEntityState has data, clears the failure and runs loadDraft again.
     */
    public void m_86600_() {
        Preview.tick();
        if (waitingForEntitySnapshot) {
            if (ClientEntityState.hasData()) {
                waitingForEntitySnapshot = false;
                loadFailed = false;
                loadFailureReason = "";
                draftLoaded = false;
                loadDraft();
                // Set back to true before m_232761_, so a later m_7856_ does not load the draft a
                // second time.
                draftLoaded = true;
                m_232761_();
            } else {
                ClientEntityState.requestSnapshot();
            }
        }
    }

    @Override
    protected void renderOverlays(GuiGraphics g, int mx, int my, float pt) {
        Layout.Rect left = columns()[0];
        g.m_280056_(f_96547_, ellipsize(Names.of(id), left.w()), left.x(), left.y(), Theme.TEXT_SECONDARY, false);
        Draw.divider(g, left.x(), left.y() + 12, left.w(), 872415231);

        Draw.glassPanel(g, previewPanel.x(), previewPanel.y(), previewPanel.w(), previewPanel.h(), 10, 1f);
        // The bottom 25 pixels of the body hold the divider, the status caption and the entity
        // key.
        Layout.Rect body = previewPanel.inset(4, 4);
        Layout.Rect statusBand = new Layout.Rect(body.x(), body.bottom() - 20, body.w(), 10);
        Layout.Rect keyBand = new Layout.Rect(body.x(), body.bottom() - 11, body.w(), 10);
        Draw.divider(g, body.x(), body.bottom() - 25, body.w(), 872415231);

        if (loadFailed) {
            Draw.roundedRect(g, body.x(), body.y(), body.w(), 26, 5, Theme.withAlpha(Theme.DANGER, 42));
            Draw.roundedOutline(g, body.x(), body.y(), body.w(), 26, 5, Theme.withAlpha(Theme.DANGER, 128));
            g.m_280056_(f_96547_, ellipsize(Component.m_237115_("co.edit.load_failed").getString(), body.w() - 8),
                    body.x() + 4, body.y() + 5, Theme.DANGER, false);
            g.m_280056_(f_96547_, ellipsize(loadFailureReason, body.w() - 8),
                    body.x() + 4, body.y() + 15, Theme.TEXT_DIM, false);
        }
        g.m_280653_(f_96547_, Component.m_237115_(configured ? "co.edit.status_cfg" : "co.edit.status_new"),
                statusBand.centerX(), statusBand.y(), configured ? Theme.SUCCESS : Theme.ACCENT);
        g.m_280137_(f_96547_, ellipsize(id.toString(), keyBand.w()), keyBand.centerX(), keyBand.y(), Theme.TEXT_DIM);

        // The preview starts below the 26-pixel failure banner when shown. It is skipped unless it
        // would be more than 8 pixels tall, and its errors are swallowed so the rest of the
        // overlay still draws.
        int previewTop = body.y() + (loadFailed ? 30 : 0);
        int previewBottom = body.bottom() - 25;
        if (previewBottom > previewTop + 8)
            try {
                Preview.draw(g, id, body.x(), previewTop, body.w(), previewBottom - previewTop);
            } catch (Throwable ignored) {
            }

        // Right column — only the dynamic, colour-coded elements; trigger/card/value text is the widgets.
        Layout.Rect[] bands = formBands();
        g.m_280056_(f_96547_, ellipsize(Component.m_237115_("co.edit.hint_perm").getString(), bands[1].w()),
                bands[1].x(), bands[1].y(), Theme.TEXT_DIM, false);
        Layout.Rect permCaption = Layout.labelAndControl(permRow, 8)[0];
        g.m_280614_(f_96547_, Component.m_237115_("co.edit.perm"),
                permCaption.x(), permCaption.centerY() - 4, Theme.TEXT_SECONDARY, false);

        renderTierRow(g, minRow, minValue, "co.edit.min", min);
        renderTierRow(g, maxRow, maxValue, "co.edit.max", max);

        if (presetCard != null) presetCard.render(g, mx, my);
        if (excludedCard != null) excludedCard.render(g, mx, my);

        hoverTooltip(g, mx, my, presetButton, Component.m_237115_("co.edit.preset_list"));
        hoverTooltip(g, mx, my, excludedButton, Component.m_237115_("co.edit.preset_list"));
    }

    private void renderTierRow(GuiGraphics g, Layout.Rect row, Layout.Rect valueCell, String labelKey, Integer value) {
        // Skips rows not yet laid out. A null tier shows as a dash, and label and value are dimmed
        // when tiers cannot be edited.
        if (row.w() <= 0 || valueCell.w() <= 0) return;
        Layout.Rect[] cells = Layout.labelAndControl(row, 8);
        g.m_280614_(f_96547_, Component.m_237115_(labelKey),
                cells[0].x(), cells[0].centerY() - 4, tiersEditable() ? Theme.TEXT_SECONDARY : Theme.TEXT_DIM, false);
        String text = value == null ? "—" : String.valueOf(value);
        g.m_280137_(f_96547_, text, valueCell.centerX(), valueCell.centerY() - 4,
                tiersEditable() ? Theme.TEXT_PRIMARY : Theme.TEXT_DIM);
    }

    @Override
    public void m_7861_() {
        // Clears Preview before the base class handles m_7861_.
        Preview.clear();
        super.m_7861_();
    }

    @Override
    public void m_7379_() {
        // Passes parent() to m_91152_ instead of using the base behaviour. Save, cancel and delete
        // all end here.
        f_96541_.m_91152_(parent());
    }
}
