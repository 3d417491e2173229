/*
 * A grid picker that lists item ids, either every registered item or the items in the player's
 * inventory with summed counts, narrowed by a vanilla or modded scope and a search text. Changing
 * source or scope calls rebuild at once, while search edits only set a timestamp that m_86600_
 * turns into a rebuild after a short pause. rebuild chains candidates, then filter, into visible,
 * which the grid, tile renderer and footer all index into. Clicking a tile hands its id to onPick
 * and calls m_7379_. The full registry list is cached statically across instances and rebuilt when
 * the client language changes, because its search text contains translated names.
 */
package dev.calrilia.client;

import dev.calrilia.client.ui.Draw;
import dev.calrilia.client.ui.GridMath;
import dev.calrilia.client.ui.Layout;
import dev.calrilia.client.ui.Theme;
import dev.calrilia.client.ui.widgets.GlassButton;
import dev.calrilia.client.ui.widgets.GlassGrid;
import dev.calrilia.client.ui.widgets.GlassSegmented;
import dev.calrilia.client.ui.widgets.GlassTextField;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class ItemPickerScreen extends BaseScreen {

    private static final int COUNT_HEIGHT = 10;
    private static final int TILE = 20;
    private static final int TILE_GAP = 2;

    private static final int SOURCE_LABEL_WIDTH = 52;

    private static final String VANILLA = "minecraft";

    private enum Source {
        ALL("co.item.source.all"),
        INVENTORY("co.item.source.inventory");

        private final String key;
        Source(String key) { this.key = key; }
        Component label() { return Component.m_237115_(key); }
    }

    private enum Scope {
        ALL("co.item.scope.all"),
        VANILLA("co.item.scope.vanilla"),
        MODDED("co.item.scope.modded");

        private final String key;
        Scope(String key) { this.key = key; }
        Component label() { return Component.m_237115_(key); }
    }

    /**
     * haystack is the lower-cased name and id joined by a newline, so a query can match either
     * one. count is 0 for registry entries and the summed stack size for inventory entries.
     */
    private record Entry(ResourceLocation id, ItemStack stack, String name, String haystack, int count) {}

    private final Consumer<ResourceLocation> onPick;
    /**
     * The id shown as already chosen. Its tile gets an accent outline and the grid selects it
     * whenever it is visible; it may be null.
     */
    private final ResourceLocation current;

    private GlassTextField search;
    private GlassGrid<Entry> grid;
    private Layout.Rect countBand = new Layout.Rect(0, 0, 0, 0);
    private Layout.Rect sourceLabel = new Layout.Rect(0, 0, 0, 0);
    private Layout.Rect scopeLabel = new Layout.Rect(0, 0, 0, 0);
    private Source source = Source.ALL;
    private Scope scope = Scope.ALL;

    /**
     * Static, so every picker reuses one registry list; allCacheLanguage records which language
     * its names were built in.
     */
    private static List<Entry> allCache;
    private static String allCacheLanguage;
    private List<Entry> visible = List.of();
    /**
     * The size of the list before the search filter, shown in the footer as "visible of total".
     */
    private int candidateTotal;

    /**
     * The time of the latest search edit, or 0 when no edit is waiting for the debounce in
     * m_86600_.
     */
    private long queryChangedAt;
    /**
     * The last query applied, kept lower-cased and trimmed. It also refills the search box when
     * m_7856_ runs again, so the filter survives layout passes.
     */
    private String lastQuery = "";

    public ItemPickerScreen(Screen parent, Consumer<ResourceLocation> onPick) {
        this(parent, null, onPick);
    }

    public ItemPickerScreen(Screen parent, ResourceLocation current, Consumer<ResourceLocation> onPick) {
        super(Component.m_237115_("co.title.item_picker"), parent);
        this.current = current;
        this.onPick = onPick;
    }

    @Override protected void computeWindowSize() { setWindow(440, 360); }

    @Override
    protected void m_7856_() {
        // The window size is set before the flow is read, so every band below is measured against
        // the current window.
        computeWindowSize();

        Layout.Flow flow = flow();

        Layout.Rect filterBand = flow.next();
        Layout.Rect[] halves = Layout.columns(filterBand, 2, 16);
        sourceLabel = caption(halves[0]);
        Layout.Rect sourceArea = afterCaption(halves[0], sourceLabel);
        scopeLabel = caption(halves[1]);
        Layout.Rect scopeArea = afterCaption(halves[1], scopeLabel);
        m_142416_(new GlassSegmented<>(sourceArea.x(), sourceArea.y(), sourceArea.w(), sourceArea.h(),
                List.of(Source.values()), source, Source::label, value -> {
                    source = value;
                    rebuild();
                }));
        m_142416_(new GlassSegmented<>(scopeArea.x(), scopeArea.y(), scopeArea.w(), scopeArea.h(),
                List.of(Scope.values()), scope, Scope::label, value -> {
                    scope = value;
                    rebuild();
                }));

        flow.skip(4);
        Layout.Rect searchBand = flow.next();
        search = new GlassTextField(searchBand.x(), searchBand.y(), searchBand.w(), searchBand.h())
                .placeholder(Component.m_237115_("co.item.search"))
                .onChange(q -> queryChangedAt = System.currentTimeMillis());
        // This sets the text without firing onChange, so restoring the old query does not start a
        // debounce.
        search.setValueQuietly(lastQuery);
        m_142416_(search);

        countBand = flow.bandAtBottom(0, COUNT_HEIGHT);
        int gridTop = searchBand.bottom() + 8;
        // The grid fills the space between the search field and the footer, less 8 pixels on each
        // side, but is never shorter than one tile; GridMath.rowsHeight then fixes the final
        // height.
        int available = Math.max(TILE, countBand.y() - 8 - gridTop);
        int gridHeight = GridMath.rowsHeight(available, TILE, 2);
        Layout.Rect gridArea = new Layout.Rect(searchBand.x(), gridTop, searchBand.w(), gridHeight);
        grid = new GlassGrid<Entry>(gridArea.x(), gridArea.y(), gridArea.w(), gridArea.h(), this::renderTile)
                .tileSize(TILE).gap(TILE_GAP)
                .onPick(this::pick);
        m_142416_(grid);

        Layout.Rect back = footerButtons(2, 4)[1];
        m_142416_(new GlassButton(back.x(), back.y(), back.w(), back.h(),
                Component.m_237115_("co.mob.back"), this::m_7379_));

        // rebuild runs before super.m_7856_() and after grid exists, since it fills the grid and
        // sets its selection.
        rebuild();
        super.m_7856_();
    }

    private Layout.Rect caption(Layout.Rect band) {
        return new Layout.Rect(band.x(), band.y(), SOURCE_LABEL_WIDTH, band.h());
    }

    private Layout.Rect afterCaption(Layout.Rect band, Layout.Rect caption) {
        return new Layout.Rect(caption.right() + 8, band.y(),
                Math.max(0, band.right() - caption.right() - 8), band.h());
    }

    private void rebuild() {
        String query = search.value().toLowerCase(Locale.ROOT).trim();
        List<Entry> candidates = candidates();
        candidateTotal = candidates.size();
        visible = filter(candidates, query);
        // The inventory-specific message is shown only when the inventory source has no candidates
        // at all; a search that matches nothing shows the generic message.
        grid.emptyMessage(Component.m_237115_(candidates.isEmpty() && source == Source.INVENTORY
                ? "co.item.inventory_empty" : "co.edit.empty"));
        grid.setItems(visible);

        // The selection is recomputed for every new list, because the current item's index moves,
        // or disappears, as filters change.
        grid.select(indexOfCurrent());
    }

    private List<Entry> candidates() {
        // The scope filter is ignored for the inventory source.
        if (source == Source.INVENTORY) return inventoryEntries();
        if (scope == Scope.ALL) return all();
        boolean wantVanilla = scope == Scope.VANILLA;
        List<Entry> matches = new ArrayList<>();
        // An entry counts as vanilla when its id's m_135827_() equals "minecraft"; MODDED keeps
        // every other entry.
        for (Entry entry : all()) if (VANILLA.equals(entry.id().m_135827_()) == wantVanilla) matches.add(entry);
        return matches;
    }

    private static List<Entry> filter(List<Entry> from, String query) {
        // An empty query returns the same list unchanged, so visible and the candidates are then
        // one list.
        if (query.isEmpty()) return from;
        List<Entry> matches = new ArrayList<>();
        for (Entry entry : from) if (entry.haystack().contains(query)) matches.add(entry);
        return matches;
    }

    private int indexOfCurrent() {
        if (current == null) return -1;
        for (int i = 0; i < visible.size(); i++) {
            if (visible.get(i).id().equals(current)) return i;
        }
        return -1;
    }

    // Sums stack counts per item id across the player's inventory.
    private List<Entry> inventoryEntries() {
        // With no f_96541_ or no f_91074_ there is nothing to read, so the inventory source shows
        // as empty.
        if (f_96541_ == null || f_96541_.f_91074_ == null) return List.of();
        Inventory inventory = f_96541_.f_91074_.m_150109_();

        Map<ResourceLocation, Integer> totals = new LinkedHashMap<>();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (stack == null || stack.m_41619_()) continue;
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            // Counts are summed per id, so stacks of 64 and 10 of the same item give one entry
            // with count 74. LinkedHashMap keeps the order of each id's first slot.
            if (id != null) totals.merge(id, stack.m_41613_(), Integer::sum);
        }
        List<Entry> entries = new ArrayList<>(totals.size());
        for (Map.Entry<ResourceLocation, Integer> e : totals.entrySet()) {
            Item item = ForgeRegistries.ITEMS.getValue(e.getKey());
            // An id that no longer resolves to an item is skipped.
            if (item != null) entries.add(entryOf(item, e.getKey(), e.getValue()));
        }
        return entries;
    }

    private static List<Entry> all() {
        String language = currentLanguage();
        // The cache is reused only while the language matches; a change rebuilds it so that names
        // and haystacks are translated again.
        if (allCache != null && language.equals(allCacheLanguage)) return allCache;

        List<Entry> built = new ArrayList<>();
        for (Item item : ForgeRegistries.ITEMS) {
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
            if (id != null) built.add(entryOf(item, id, 0));
        }
        // The list is stored unmodifiable because every picker shares it.
        allCache = List.copyOf(built);
        allCacheLanguage = language;
        return allCache;
    }

    @SuppressWarnings("resource")
    private static String currentLanguage() {
        try {
            return Minecraft.m_91087_().m_91102_().m_264236_();
        } catch (Throwable t) {
            return "";
        }
    }

    private static Entry entryOf(Item item, ResourceLocation id, int count) {
        ItemStack stack = new ItemStack(item);
        String name = stack.m_41786_().getString();
        return new Entry(id, stack, name,
                (name + "\n" + id).toLowerCase(Locale.ROOT), count);
    }

    private void pick(int index) {
        // The grid may report an index outside visible; such an index, like -1, does nothing.
        Entry entry = index >= 0 && index < visible.size() ? visible.get(index) : null;
        if (entry == null) return;
        if (onPick != null) onPick.accept(entry.id());
        m_7379_();
    }

    @Override
    public void m_86600_() {
        // Debounce search input before filtering.
        if (queryChangedAt > 0 && System.currentTimeMillis() - queryChangedAt > 150) {
            String query = search.value().toLowerCase(Locale.ROOT).trim();
            if (!query.equals(lastQuery)) {
                lastQuery = query;
                rebuild();
            }
            queryChangedAt = 0;
        }
    }

    @Override
    protected void renderOverlays(GuiGraphics g, int mx, int my, float pt) {
        g.m_280614_(f_96547_, Component.m_237115_("co.item.source"),
                sourceLabel.x(), sourceLabel.centerY() - 4,
                Theme.TEXT_SECONDARY, false);
        g.m_280614_(f_96547_, Component.m_237115_("co.item.scope"),
                scopeLabel.x(), scopeLabel.centerY() - 4,
                Theme.TEXT_SECONDARY, false);

        // The footer line is redrawn every frame from the tile under the cursor; with none, it
        // falls back to the counts.
        int index = grid == null ? -1 : grid.indexAt(mx, my);
        Entry hovered = index >= 0 && index < visible.size() ? visible.get(index) : null;
        drawFooterLine(g, hovered);
    }

    private void drawFooterLine(GuiGraphics g, Entry hovered) {
        if (hovered == null) {
            Component count = Component.m_237110_("co.item.count",
                    String.valueOf(visible.size()), String.valueOf(candidateTotal));
            g.m_280056_(f_96547_, ellipsize(count.getString(), countBand.w()),
                    countBand.x(), countBand.y(), Theme.TEXT_DIM, false);
            return;
        }
        StringBuilder line = new StringBuilder(hovered.name())
                .append("  ·  ").append(hovered.id());
        // Registry entries carry count 0, so "owned" appears only for inventory entries.
        if (hovered.count() > 0) {
            line.append("  ·  ").append(Component.m_237110_("co.item.owned",
                    String.valueOf(hovered.count())).getString());
        }
        g.m_280056_(f_96547_, ellipsize(line.toString(), countBand.w()),
                countBand.x(), countBand.y(), Theme.TEXT_PRIMARY, false);
    }

    private void renderTile(GuiGraphics g, Entry entry, Layout.Rect tile, int index,
                            boolean selected, boolean hovered, float hoverAmount) {
        // A tile is marked when its id equals current, whether or not the grid's selection sits on
        // it.
        boolean marked = current != null && entry.id().equals(current);

        Draw.roundedRect(g, tile.x(), tile.y(), tile.w(), tile.h(), 7,
                Theme.fade(Theme.GLASS_CARD, 1f));
        if (hoverAmount > 0.01f) {
            Draw.roundedRect(g, tile.x(), tile.y(), tile.w(), tile.h(), 7,
                    Theme.fade(788529151, hoverAmount));
        }
        // The current item keeps a full fill and the accent outline whatever its hover state.
        // Other tiles get the light-edge outline, opaque when selected and otherwise faded by
        // hoverAmount.
        if (marked) {
            Draw.roundedRect(g, tile.x(), tile.y(), tile.w(), tile.h(), 7, Theme.fade(788529151, 1f));
            Draw.roundedOutline(g, tile.x(), tile.y(), tile.w(), tile.h(), 7, Theme.ACCENT);
        } else if (hoverAmount > 0.01f || selected) {
            Draw.roundedOutline(g, tile.x(), tile.y(), tile.w(), tile.h(), 7,
                    Theme.fade(Theme.EDGE_LIGHT_SIDE, Math.max(hoverAmount, selected ? 1f : 0f)));
        }
        g.m_280480_(entry.stack(), tile.x() + 2, tile.y() + 2);
        // A count of 1 draws no number, matching how single stacks usually look.
        if (entry.count() > 1) {
            String text = String.valueOf(entry.count());
            g.m_280056_(f_96547_, text,
                    tile.right() - 1 - f_96547_.m_92895_(text), tile.bottom() - 9,
                    Theme.TEXT_PRIMARY, true);
        }
    }

    private String ellipsize(String text, int maxWidth) {
        if (text == null) return "";
        if (f_96547_.m_92895_(text) <= maxWidth) return text;
        // 6 pixels are held back for the ellipsis, so a 100-pixel limit keeps up to 94 pixels of
        // text.
        return f_96547_.m_92834_(text, Math.max(0, maxWidth - 6)) + "…";
    }
}
