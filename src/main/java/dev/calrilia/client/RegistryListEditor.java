package dev.calrilia.client;

import dev.calrilia.client.ui.Layout;
import dev.calrilia.client.ui.Theme;
import dev.calrilia.client.ui.widgets.GlassButton;
import dev.calrilia.client.ui.widgets.GlassList;
import dev.calrilia.client.ui.widgets.GlassTextField;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.glfw.GLFW;

/**
 * Edits a list of id strings, with an optional set of {@code available} entries to pick from:
 *
 * <ul>
 *   <li>the ADD panel is a text field whose input is checked by the caller's {@code validator},
 *       plus an ADD button and, when there is anything available, a PICK button;</li>
 *   <li>PICK swaps the action area to a searchable list of {@code available} for click-to-add;</li>
 *   <li>REMOVE is a click on any entry row.</li>
 * </ul>
 */
public class RegistryListEditor extends BaseScreen {

    private static final int ROW_HEIGHT = 20;
    private static final int HINT_HEIGHT = 10;

    /** Default entry validation: a parseable resource id. */
    public static final Predicate<String> RESOURCE_ID = entry -> ResourceLocation.m_135820_(entry) != null;

    /**
     * Working copy. The caller sees it only through onDone when DONE is pressed.
     */
    private final List<String> entries;
    private final List<String> available;
    private final Consumer<List<String>> onDone;
    private final Predicate<String> validator;
    private final String invalidKey;

    private GlassList<String> list;
    private GlassTextField input;
    private GlassTextField filterBox;
    private Component status;
    private boolean picking;
    /**
     * Survives rebuilds: it restores the filter box text and reapplies the filter when the mode
     * switches.
     */
    private String lastFilter = "";
    /** When a live-filter change was typed; the filter is applied after a short debounce. */
    private long filterChangedAt = 0L;
    /**
     * Exactly the rows the list shows. Row indices from onSelect index into this list, not into
     * entries.
     */
    private List<String> visible = List.of();

    public RegistryListEditor(BaseScreen parent, Component title, List<String> initial, List<String> available,
                              Consumer<List<String>> onDone) {
        this(parent, title, initial, available, onDone, RESOURCE_ID, "co.lst.invalid");
    }

    public RegistryListEditor(BaseScreen parent, Component title, List<String> initial, List<String> available,
                              Consumer<List<String>> onDone, Predicate<String> validator) {
        this(parent, title, initial, available, onDone, validator, "co.lst.invalid");
    }

    /**
     * @param validator  accepts/rejects a typed entry (structural check only)
     * @param invalidKey translation key for the reject message, with a single {@code %s} for the entry
     */
    public RegistryListEditor(BaseScreen parent, Component title, List<String> initial, List<String> available,
                              Consumer<List<String>> onDone, Predicate<String> validator, String invalidKey) {
        super(title, parent);
        this.entries = new ArrayList<>(initial);
        // List.copyOf throws NullPointerException for a null list or a null element, as new
        // ArrayList does above for a null initial.
        this.available = List.copyOf(available);
        this.onDone = onDone;
        this.validator = validator == null ? RESOURCE_ID : validator;
        this.invalidKey = invalidKey == null ? "co.lst.invalid" : invalidKey;
        this.status = Component.m_237115_("co.lst.enter_hint");
    }

    @Override
    protected void computeWindowSize() {
        setWindow(500, 340);
    }

    @Override
    protected void m_7856_() {
        computeWindowSize();
        Layout.Flow flow = flow();

        // ---- action band: manual ADD field + ADD/PICK, or the back strip while picking ----
        Layout.Rect addBand = flow.next();
        if (picking) {
            int w = Math.min(addBand.w(), 160);
            m_142416_(new GlassButton(addBand.x(), addBand.y(), w, addBand.h(),
                    Component.m_237115_("co.lst.back"), this::exitPicking));
        } else {
            boolean canPick = !available.isEmpty();
            // For a 400 px band the field takes 200 px when PICK exists, otherwise 240 px, minus 8
            // px of gap but never below 60 px.
            int fieldShare = canPick ? addBand.w() / 2 : (addBand.w() * 3) / 5;
            int fieldW = Math.max(60, fieldShare - 8);
            input = new GlassTextField(addBand.x(), addBand.y(), fieldW, addBand.h())
                    .placeholder(Component.m_237115_("co.lst.enter_hint"))
                    .onSubmit(this::commitTyped);
            m_142416_(input);

            int buttonX = addBand.x() + fieldShare;
            int buttonW;
            if (canPick) {
                // For a 400 px band at x 0: ADD spans 200 to 296 and PICK spans 304 to 400.
                buttonW = Math.max(30, (addBand.right() - buttonX - 8) / 2);
                m_142416_(new GlassButton(buttonX + buttonW + 8, addBand.y(), buttonW, addBand.h(),
                        Component.m_237115_("co.lst.pick"), this::enterPicking));
            } else {
                // Without PICK, ADD takes the rest of the band, 160 px in the 400 px example, but
                // at least 40 px.
                buttonW = Math.max(40, addBand.right() - buttonX);
            }
            m_142416_(new GlassButton(buttonX, addBand.y(), buttonW, addBand.h(),
                    Component.m_237115_("co.lst.add"), () -> commitTyped(input.value() == null ? "" : input.value())));
        }

        // ---- filter band (both modes) ----
        Layout.Rect filterBand = flow.next();
        // Changes are debounced: the visible subset is recomputed only after the user pauses typing.
        filterBox = new GlassTextField(filterBand.x(), filterBand.y(), filterBand.w(), filterBand.h())
                .placeholder(Component.m_237115_("co.lst.search"))
                .onChange(v -> filterChangedAt = System.currentTimeMillis());
        filterBox.setValueQuietly(lastFilter);
        m_142416_(filterBox);

        // ---- list fills the gap down to the hint band ----
        Layout.Rect hintBand = flow.bandAtBottom(50, ROW_HEIGHT);
        int listTop = filterBand.bottom() + 8;
        Layout.Rect listArea = new Layout.Rect(filterBand.x(), listTop, filterBand.w(),
                Math.max(ROW_HEIGHT + 4, hintBand.y() - 8 - listTop));
        list = new GlassList<String>(listArea.x(), listArea.y(), listArea.w(), listArea.h(),
                (g, id, row, index, selected, hovered, hover) -> renderRow(g, id, row, hover))
                .rowHeight(ROW_HEIGHT)
                .emptyMessage(Component.m_237115_(picking ? "co.lst.pick_empty" : "co.lst.empty"))
                .onSelect(picking ? this::addFromPick : this::removeAt);
        m_142416_(list);

        // ---- footer ----
        Layout.Rect[] footer = footerSplit(140, 140, 8);
        m_142416_(new GlassButton(footer[0].x(), footer[0].y(), footer[0].w(), footer[0].h(),
                Component.m_237115_("co.lst.done"), this::finish));

        // Must run after the list is created, because setFilter hands items to it.
        setFilter(lastFilter);
        super.m_7856_();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (picking && keyCode == GLFW.GLFW_KEY_ESCAPE) {
            exitPicking();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /** Validates and adds the typed entry. Every rejected input sets {@link #status}. */
    private void commitTyped(String submitted) {
        // Blank input is ignored without a status change. Otherwise checks run in order:
        // validator, control characters, then exact (case-sensitive) duplicate.
        String raw = submitted == null ? "" : submitted.trim();
        if (raw.isEmpty()) return;
        if (!validator.test(raw)) {
            status = Component.m_237110_(invalidKey, raw);
            return;
        }
        if (!isSaneEntry(raw)) {
            status = Component.m_237115_("co.lst.control_chars");
            return;
        }
        if (entries.contains(raw)) {
            status = Component.m_237115_("co.lst.duplicate");
            return;
        }
        entries.add(raw);
        // The field is cleared only on success, so rejected text stays for correction.
        input.setValueQuietly("");
        status = Component.m_237110_("co.lst.count", entries.size());
        setFilter(filterBox.value() == null ? "" : filterBox.value());
    }

    /**
     * The only check the editor makes itself: the entry contains no control characters other than
     * tab, so it is a single clean line. Everything semantic is the validator's call.
     */
    private static boolean isSaneEntry(String entry) {
        for (int i = 0; i < entry.length(); i++) {
            char c = entry.charAt(i);
            // Rejects every char below 0x20 except tab, which includes newline, CR and NUL.
            // Characters from 0x7F up pass.
            if (c == '\r' || c == '\0' || (c < 0x20 && c != '\t')) return false;
        }
        return true;
    }

    private void removeAt(int index) {
        String id = index >= 0 && index < visible.size() ? visible.get(index) : null;
        if (id == null) return;
        // Removes by value; the index only locates the id within the filtered rows.
        entries.remove(id);
        status = Component.m_237110_("co.lst.count", entries.size());
        setFilter(filterBox.value() == null ? "" : filterBox.value());
    }

    private void finish() {
        onDone.accept(new ArrayList<>(entries));
        m_7379_();
    }

    /** Recomputes the visible subset immediately and hands it to the list. */
    private void setFilter(String query) {
        // Case-insensitive substring match on the trimmed query. An empty query shows everything.
        String q = query == null ? "" : query.trim().toLowerCase();
        lastFilter = q;
        List<String> source = picking ? candidates() : entries;
        List<String> matches = new ArrayList<>();
        for (String id : source) {
            if (!q.isEmpty() && !id.toLowerCase().contains(q)) continue;
            matches.add(id);
        }
        visible = matches;
        list.setItems(matches);
    }

    /** PICK mode lists only entries not yet in the list — adding can then never duplicate. */
    private List<String> candidates() {
        // Returns the immutable available list itself; callers only read it.
        if (entries.isEmpty()) return available;
        Set<String> present = new HashSet<>(entries);
        List<String> out = new ArrayList<>(available.size());
        for (String id : available) {
            if (!present.contains(id)) out.add(id);
        }
        return out;
    }

    // ---- picking mode ----

    private void enterPicking() {
        picking = true;
        // The rebuild swaps the action band and rebinds the list's click action and empty message.
        m_232761_();
    }

    private void exitPicking() {
        picking = false;
        m_232761_();
    }

    /** Click-to-add in PICK mode, then refilters so the added entry leaves the picker. */
    private void addFromPick(int index) {
        String id = index >= 0 && index < visible.size() ? visible.get(index) : null;
        if (id == null || entries.contains(id)) return;
        entries.add(id);
        status = Component.m_237110_("co.lst.count", entries.size());
        setFilter(filterBox == null ? "" : filterBox.value());
    }

    // ---- live debounce ----

    @Override
    public void m_86600_() {
        // A 150 ms debounce, with 0 meaning nothing pending. Keystrokes at 1000 and 1100 ms apply
        // on the first tick after 1250 ms.
        if (filterChangedAt > 0L && System.currentTimeMillis() - filterChangedAt > 150L) {
            filterChangedAt = 0L;
            setFilter(filterBox.value());
        }
    }

    // ---- rendering ----

    private void renderRow(GuiGraphics g, String id, Layout.Rect area, float hover) {
        int textX = area.x() + 4;
        // Leaves 24 px of right margin, but never less than 8 px of text.
        int textWidth = Math.max(8, area.w() - 24);
        // Centres 8 px text: in a 20 px row, y is the row top + 6.
        int y = area.y() + (area.h() - 8) / 2;
        int color = Theme.mix(Theme.TEXT_SECONDARY, Theme.TEXT_PRIMARY, hover);
        g.m_280056_(f_96547_, ellipsize(id, textWidth), textX, y, color, false);
    }

    /** Clips {@code text} to {@code maxWidth} pixels and appends "…". */
    private String ellipsize(String text, int maxWidth) {
        if (text == null) return "";
        if (f_96547_.m_92895_(text) <= maxWidth) return text;
        // Reserves 6 px for the ellipsis glyph.
        return f_96547_.m_92834_(text, Math.max(0, maxWidth - 6)) + "…";
    }

    @Override
    protected void renderChrome(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderChrome(g, mouseX, mouseY, partialTick);
        // Hint and status are drawn on separate lines near the bottom of the content area.
        Layout.Rect hintArea = content().alignBottom(50);
        Layout.Rect statusArea = content().alignBottom(40);
        String hint = Component.m_237115_(picking ? "co.lst.pick_hint" : "co.lst.hint").getString();
        g.m_280056_(f_96547_, clipTo(hint, hintArea.w()), hintArea.x(), hintArea.y(), Theme.TEXT_DIM, false);
        g.m_280056_(f_96547_, clipTo(status.getString(), statusArea.w()), statusArea.x(), statusArea.y(), Theme.TEXT_DIM, false);
    }
}
