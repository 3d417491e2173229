package dev.calrilia.client;

import dev.calrilia.client.ui.Layout;
import dev.calrilia.client.ui.Theme;
import dev.calrilia.client.ui.widgets.GlassButton;
import dev.calrilia.client.ui.widgets.GlassList;
import dev.calrilia.client.ui.widgets.GlassTextField;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Picks an affix to add to the edited mob: a search field over a list of every known affix, with
 * names drawn from the Champions lang file.
 *
 * <p>
 * The filtered list sits below the search field; a hint line sits at the content bottom and the
 * Cancel button on the footer.
 */
public class AffixPicker extends BaseScreen {
    /**
     * Two text lines per row: the name at textY and the id 10 px below it, centred as an 18 px
     * block, so a 20 px row leaves 1 px above.
     */
    private static final int AFFIX_ROW_HEIGHT = 20;
    private static final int HINT_HEIGHT = 10;

    private final EditMob editMob;

    /** Whether this adds a preset affix (true) or an excluded affix (false). */
    private final boolean isPreset;
    private GlassList<String> list;
    private GlassTextField search;

    private final List<String> allIds = new ArrayList<>();
    /**
     * Always the exact list last handed to the list widget, so a selected index maps back to its
     * id; it is empty until the first filter.
     */
    private List<String> visible = List.of();
    /**
     * Kept across rebuilds of this screen, so the rebuilt search field and list come back with the
     * same filter.
     */
    private String lastQuery = "";
    /**
     * 0 means no typing is waiting to be filtered; onChange stamps the time of each keystroke.
     */
    private long queryChangedAt;

    public AffixPicker(EditMob editMob, boolean isPreset) {
        super(Component.m_237115_("co.title.affix_picker"), editMob);
        this.editMob = editMob;
        this.isPreset = isPreset;
    }

    @Override
    protected void computeWindowSize() {
        setWindow(460, 330);
    }

    @Override
    protected void m_7856_() {
        // The window bounds must exist before flow() and footerButtons() read them.
        computeWindowSize();
        // Building can run more than once, so clear first or every id would be listed again.
        allIds.clear();
        allIds.addAll(Affixes.allIds());

        // Top-down: the search grows down the content; the hint then anchors to the bottom edge,
        // so the list fills only what remains between them.
        var flow = flow();
        var searchBand = flow.next();
        search = new GlassTextField(searchBand.x(), searchBand.y(), searchBand.w(), searchBand.h())
                .placeholder(Component.m_237115_("co.affix.search"))
                .onChange(q -> queryChangedAt = System.currentTimeMillis());
        search.setValueQuietly(lastQuery);
        m_142416_(search);

        var hintBand = flow.bandAtBottom(20 + 10, HINT_HEIGHT);
        int listTop = searchBand.bottom() + 8;
        // The list is at least 24 px high, so a short window still shows a list even if it runs
        // into the hint band.
        var listArea = new Layout.Rect(searchBand.x(), listTop, searchBand.w(), Math.max(24, hintBand.y() - 8 - listTop));
        list = m_142416_(new GlassList<String>(listArea.x(), listArea.y(), listArea.w(), listArea.h(),
                (g, affixId, row, index, selected, hovered, hoverAmount) -> renderRow(g, affixId, row, hoverAmount))
                .rowHeight(AFFIX_ROW_HEIGHT)
                .emptyMessage(Component.m_237115_("co.edit.empty"))
                .onSelect(this::choose));

        // A single full-width footer column, right-aligned and capped at 140 px wide.
        var cancel = footerButtons(1, 0)[0].alignRight(Math.min(140, footerButtons(1, 0)[0].w()));
        m_142416_(new GlassButton(cancel.x(), cancel.y(), cancel.w(), cancel.h(),
                Component.m_237115_("co.edit.cancel"), this::m_7379_));

        // filter writes into the list, so it must run after the list is created.
        filter(lastQuery);
        // The base runs last; it sets the same window size again and may restart the entrance
        // animation.
        super.m_7856_();
    }

    private boolean alreadyAdded(String affixId) {
        return isPreset ? editMob.presetAffixes().contains(affixId) : editMob.excludedAffixes().contains(affixId);
    }

    private void filter(String query) {
        List<String> matches = new ArrayList<>();
        for (String id : allIds) {
            if (Affixes.matches(id, query)) matches.add(id);
        }
        visible = matches;
        list.setItems(matches);
    }

    @Override
    public void m_86600_() {
        // Debounce typing: filter once the query has been left alone for 150 ms.
        if (queryChangedAt > 0 && System.currentTimeMillis() - queryChangedAt > 150) {
            // Affixes.matches expects a lower-cased query, and trimming means a query that differs
            // only by spaces does not refilter.
            String q = search.value().toLowerCase().trim();
            if (!q.equals(lastQuery)) { lastQuery = q; filter(lastQuery); }
            // Cleared even when the query is unchanged, so the check does not repeat on every
            // tick.
            queryChangedAt = 0;
        }
    }

    private void renderRow(GuiGraphics g, String affixId, Layout.Rect area, float hoverAmount) {
        boolean added = alreadyAdded(affixId);
        // Room for the tick glyph plus an 8 px gap, so the text never runs under the tick.
        int tickWidth = f_96547_.m_92895_("\u2713") + 8;
        int textX = area.x() + 4;
        int textWidth = Math.max(8, area.right() - tickWidth - textX);
        // Name above the id in the row; both clipped to the space left of the tick.
        int textY = area.y() + (area.h() - 18) / 2;
        int nameColour = added ? Theme.TEXT_DIM : Theme.mix(Theme.TEXT_SECONDARY, Theme.TEXT_PRIMARY, hoverAmount);
        g.m_280056_(f_96547_, ellipsize(Affixes.name(affixId), textWidth), textX, textY, nameColour, false);
        g.m_280056_(f_96547_, ellipsize(affixId, textWidth), textX, textY + 10,
                Theme.mix(Theme.TEXT_DIM, Theme.TEXT_SECONDARY, hoverAmount * 0.6f), false);
        if (added) {
            // At least half strength, so the tick shows even without hovering.
            int colour = Theme.fade(Theme.SUCCESS, Math.max(0.5f, hoverAmount));
            g.m_280056_(f_96547_, "\u2713", area.right() - 4 - f_96547_.m_92895_("\u2713"),
                    textY + 2, colour, false);
        }
    }

    private String ellipsize(String text, int maxWidth) {
        if (text == null) return "";
        if (f_96547_.m_92895_(text) <= maxWidth) return text;
        // 6 px is left for the ellipsis: a 100 px limit cuts the text to 94 px and then adds "…".
        return f_96547_.m_92834_(text, Math.max(0, maxWidth - 6)) + "…";
    }

    /** Row chosen in the list: add it to this screen's preset or exclusion list side, then close. */
    private void choose(int index) {
        // An out-of-range index, such as -1 or an index from before a refilter, resolves to no
        // affix.
        String affixId = index >= 0 && index < visible.size() ? visible.get(index) : null;
        // Choosing an affix that is already added does nothing, and the picker stays open.
        if (affixId == null || alreadyAdded(affixId)) return;
        if (isPreset) editMob.addPreset(affixId);
        else editMob.addAffix(affixId);
        // Closes back to the edit screen passed in as parent.
        m_7379_();
    }

    @Override
    protected void renderOverlays(GuiGraphics g, int mx, int my, float pt) {
        // Drawn as an overlay, so the hint stays outside the entrance slide.
        var hint = content().alignBottom(40);
        g.m_280056_(f_96547_, ellipsize(Component.m_237115_("co.edit.picker_hint").getString(), hint.w()),
                hint.x(), hint.y(), Theme.TEXT_DIM, false);
    }
}
