/*
 * A scrollable form that edits two newline-separated list settings, one for entity stage entries
 * and one for tier stage entries, whose values come from a snapshot held in
 * ClientHostStageCfgState. Until that snapshot exists the form shows only a loading note, and
 * m_86600_ keeps requesting it; once it exists, m_86600_ triggers m_232761_, and m_7856_ lays the
 * form out again with real rows. Each row's button opens a RegistryListEditor whose result
 * replaces that key's entry in lists. Save joins each list with newlines and sends the lists that
 * are present as a HostStageCfgPacket through CfgNet. All text is painted by a decorator on the
 * scroll pane, so it moves with the scroll offset.
 */
package dev.calrilia.client;

import dev.calrilia.client.ui.Layout;
import dev.calrilia.client.ui.Theme;
import dev.calrilia.client.ui.widgets.GlassButton;
import dev.calrilia.client.ui.widgets.GlassScrollPane;
import dev.calrilia.network.CfgNet;
import dev.calrilia.network.HostStageCfgPacket;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public class HostStageConfigScreen extends BaseScreen {

    private static final int BUTTON_ROW_HEIGHT = 22;
    private static final int HEADING_HEIGHT = 12;
    private static final int NOTE_HEIGHT = 12;
    private static final int SECTION_GAP = 8;
    private static final int FOOTER_BUTTON_WIDTH = 110;
    private static final int SCROLLBAR_RESERVE = 9;
    /**
     * The form is laid out into a rectangle this tall, but the pane's real scroll height comes
     * from flow.used(), so this only caps how far the layout can grow.
     */
    private static final int VIRTUAL_FORM_HEIGHT = 2048;

    private static final String KEY_ENTITY_STAGES = "entityStages";
    private static final String KEY_TIER_STAGES = "tierStages";

    /**
     * Text to paint at a fixed cell in form coordinates; drawFormText wraps the text to the cell's
     * width and clips it to the cell's height.
     */
    private record Labelled(Layout.Rect cell, Component text, int color) {}

    /**
     * Remembers each list button's rectangle so that drawFormText can right-align that list's
     * entry count inside it.
     */
    private record ListRow(Layout.Rect button, String key) {}

    /**
     * The working copies being edited, keyed by wire key. Entries survive layout passes because
     * listRow only fills a key that is still absent.
     */
    private final Map<String, List<String>> lists = new LinkedHashMap<>();
    /**
     * Set on the first layout pass that has snapshot data. It makes seedFromServer clear lists
     * only once and stops m_86600_ from rebuilding again.
     */
    private boolean seeded;

    private Layout.Rect loadingNote;
    private Layout.Rect warningArea;
    private List<String> warningLines = List.of();

    private GlassScrollPane form;
    private final List<AbstractWidget> controls = new ArrayList<>();
    private final List<Labelled> labels = new ArrayList<>();
    private final List<ListRow> listRows = new ArrayList<>();

    public HostStageConfigScreen(BaseScreen parent) {
        super(Component.m_237115_("co.hs.title"), parent);
    }

    @Override protected void computeWindowSize() { setWindow(560, 400); }
    @Override protected Component subtitle() { return Component.m_237115_("co.hs.hint"); }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // This asks for a fresh snapshot on every layout pass. seedFromServer must run before
        // listRow reads values so that a first pass with data starts from server values.
        ClientHostStageCfgState.requestSnapshot();
        seedFromServer();

        // These lists are filled during layout, so they are emptied here; without this a second
        // layout pass would paint every label and button twice.
        labels.clear();
        controls.clear();
        listRows.clear();

        Layout.Rect viewport = content();
        Layout.Rect virtualForm = new Layout.Rect(viewport.x(), viewport.y(),
                Math.max(40, viewport.w() - SCROLLBAR_RESERVE), VIRTUAL_FORM_HEIGHT);
        Layout.Flow flow = new Layout.Flow(virtualForm, SECTION_GAP);

        loadingNote = null;
        warningArea = null;
        warningLines = List.of();

        if (!ClientHostStageCfgState.hasData()) {
            loadingNote = flow.next(HEADING_HEIGHT);
        } else {
            buildForm(flow);
        }

        form = new GlassScrollPane(viewport.x(), viewport.y(), viewport.w(), viewport.h());
        form.contentHeight(flow.used() + SECTION_GAP);
        // Labels, counts and the warning are drawn by the decorator rather than as widgets, so
        // they receive the pane's scroll offset.
        form.decorator(this::drawFormText);
        for (AbstractWidget widget : controls) form.add(widget);
        m_142416_(form);

        Layout.Rect[] footer = footerSplit(FOOTER_BUTTON_WIDTH, FOOTER_BUTTON_WIDTH, SECTION_GAP);
        button(footer[0], "co.hs.back", GlassButton.Style.SECONDARY, this::m_7379_);
        GlassButton save = button(footer[1], "co.hs.save", GlassButton.Style.PRIMARY, this::save);

        // Save stays inactive until the snapshot has arrived and gameStagesLoaded() reports true;
        // the back button is always usable.
        save.f_93623_ = ClientHostStageCfgState.hasData() && ClientHostStageCfgState.gameStagesLoaded();
    }

    private void buildForm(Layout.Flow flow) {
        heading(flow, Component.m_237115_("co.hs.about"));
        note(flow, "co.hs.about_body_1");
        note(flow, "co.hs.about_body_2");
        flow.skip(SECTION_GAP);

        heading(flow, Component.m_237115_("co.hs.assignments"));
        listRow(flow, KEY_ENTITY_STAGES, "co.hs.entityStages", "co.hs.entityStages_format");
        listRow(flow, KEY_TIER_STAGES, "co.hs.tierStages", "co.hs.tierStages_format");
        flow.skip(SECTION_GAP);

        // The warning band is as tall as its wrapped lines. For example, 3 lines take 3 times the
        // font's line height, but never less than HEADING_HEIGHT.
        if (!ClientHostStageCfgState.gameStagesLoaded()) {
            warningLines = wrapTo(Component.m_237115_("co.hs.no_game_stages").getString(),
                    flow.area().w());
            warningArea = flow.next(Math.max(HEADING_HEIGHT, warningLines.size() * f_96547_.f_92710_));
        }
    }

    private void heading(Layout.Flow flow, Component label) {
        Layout.Rect band = flow.next(HEADING_HEIGHT);
        labels.add(new Labelled(band, label, Theme.TEXT_SECONDARY));
    }

    private void note(Layout.Flow flow, String translationKey) {
        Component text = Component.m_237115_(translationKey);
        Layout.Rect band = flow.next(NOTE_HEIGHT);

        // Reserve one extra band per additional wrapped line; the label's cell spans them all.
        List<String> lines = wrapTo(text.getString(), band.w());
        Layout.Rect last = band;
        // For example, text that wraps to 3 lines takes the first band plus 2 more. The cell then
        // runs from the first band's top to the last band's bottom.
        for (int i = 1; i < lines.size(); i++) last = flow.next(NOTE_HEIGHT);
        labels.add(new Labelled(band.withHeight(last.bottom() - band.y()), text, Theme.TEXT_DIM));
    }

    private void listRow(Layout.Flow flow, String key, String labelKey, String formatKey) {
        String value = ClientHostStageCfgState.value(key);
        // A key with no value in the snapshot gets no row at all: no label, no button and no
        // format note.
        if (value == null) return;
        // computeIfAbsent leaves an existing list alone, so edits made in the editor survive later
        // layout passes. For example, " a \n\n b " seeds the list [a, b].
        lists.computeIfAbsent(key, k -> splitLines(value));

        Layout.Rect band = flow.next(BUTTON_ROW_HEIGHT);
        Layout.Rect[] split = Layout.labelAndControl(band, SECTION_GAP);
        labels.add(new Labelled(split[0], Component.m_237115_(labelKey), Theme.TEXT_SECONDARY));

        GlassButton open = new GlassButton(split[1].x(), split[1].y(), split[1].w(), split[1].h(),
                Component.m_237115_("co.hs.list_open"), () -> openList(key, labelKey));
        controls.add(open);

        listRows.add(new ListRow(split[1], key));
        note(flow, formatKey);
    }

    private void openList(String key, String labelKey) {
        if (f_96541_ == null) return;

        List<String> current = lists.getOrDefault(key, List.of());
        // The editor gets a copy of the current list, so the stored list changes only when the
        // callback puts a new list under the key. Entries must pass isStageAssignment.
        f_96541_.m_91152_(new RegistryListEditor(this,
                Component.m_237115_(labelKey),
                new ArrayList<>(current),
                List.of(),
                value -> lists.put(key, value),
                HostStageConfigScreen::isStageAssignment,
                "co.hs.bad_entry"));
    }

    // An entry is two or three non-blank fields separated by ';'.
    private static boolean isStageAssignment(String entry) {
        // The limit -1 keeps trailing empty fields. So "a;b" passes, while "a;b;" splits into
        // three parts with the last blank and fails, as does "a;;b".
        String[] parts = entry.split(";", -1);
        if (parts.length < 2 || parts.length > 3) return false;
        for (String part : parts) if (part.trim().isEmpty()) return false;
        return true;
    }

    private GlassButton button(Layout.Rect r, String key, GlassButton.Style style, Runnable run) {
        GlassButton b = new GlassButton(r.x(), r.y(), r.w(), r.h(), Component.m_237115_(key), run);
        b.style(style);
        m_142416_(b);
        return b;
    }

    private void seedFromServer() {
        // The first call that finds snapshot data clears lists so that listRow reseeds every key
        // from server values; every later call returns at once.
        if (seeded || !ClientHostStageCfgState.hasData()) return;
        seeded = true;
        lists.clear();
    }

    private static List<String> splitLines(String raw) {
        List<String> out = new ArrayList<>();
        if (raw == null || raw.isEmpty()) return out;
        // Each line is trimmed and blank lines are dropped, so "x\n\n  y  " gives [x, y].
        for (String line : raw.split("\n", -1)) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty()) out.add(trimmed);
        }
        return out;
    }

    @Override
    public void m_86600_() {
        // Rebuild once the server snapshot has arrived; keep asking until then.
        if (!seeded && ClientHostStageCfgState.hasData()) m_232761_();
        else if (!seeded) ClientHostStageCfgState.requestSnapshot();
    }

    private void save() {
        Map<String, String> vals = new LinkedHashMap<>();
        // Only keys named by wireKeys that have a list are sent; a key whose row was never built
        // is left out of the packet.
        for (String key : HostStageCfgPacket.wireKeys()) {
            List<String> entries = lists.get(key);
            if (entries != null) vals.put(key, String.join("\n", entries));
        }
        CfgNet.send(new HostStageCfgPacket(vals));
        m_7379_();
    }

    private void drawFormText(GuiGraphics g, float scrollOffset) {
        // The offset is rounded once so that every piece of text shifts by the same whole number
        // of pixels.
        int shift = Math.round(scrollOffset);

        if (loadingNote != null) {
            g.m_280614_(f_96547_, Component.m_237115_("co.hs.loading"),
                    loadingNote.x(), loadingNote.centerY() - 4 - shift,
                    Theme.TEXT_DIM, false);
            // The loading note replaces all other text; labels and rows do not exist before data
            // arrives anyway.
            return;
        }
        for (Labelled l : labels) {
            drawWrapped(g, l.text().getString(), l.cell(), l.color(), shift);
        }

        for (ListRow row : listRows) {
            List<String> entries = lists.get(row.key());
            Component summary = Component.m_237110_("co.hs.list_count",
                    entries == null ? 0 : entries.size());
            int y = row.button().centerY() - 4 - shift;
            // The count is right-aligned 4 pixels inside the button's right edge, and drawn 4
            // pixels above the button's centre line.
            int x = row.button().right() - f_96547_.m_92852_(summary) - 4;
            g.m_280056_(f_96547_, summary.getString(), x, y, Theme.TEXT_DIM, false);
        }

        if (warningArea != null) {
            int y = warningArea.y() - shift;
            for (String line : warningLines) {
                g.m_280056_(f_96547_, line, warningArea.x(), y, Theme.WARNING, false);
                y += f_96547_.f_92710_;
            }
        }
    }

    private void drawWrapped(GuiGraphics g, String text, Layout.Rect area, int color, int shift) {
        int y = area.y() - shift;
        for (String line : wrapTo(text, area.w())) {
            g.m_280056_(f_96547_, clipTo(line, area.w()), area.x(), y, color, false);
            y += f_96547_.f_92710_;
            // Drawing stops once the next line would start at or below the cell's bottom, so a
            // cell sized in note() shows exactly its reserved lines.
            if (y >= area.bottom() - shift) return;
        }
    }

    private List<String> wrapTo(String text, int width) {
        List<String> out = new ArrayList<>();
        if (text == null || text.isEmpty() || width <= 0) return out;
        StringBuilder line = new StringBuilder();
        // Words are placed greedily. When adding a word pushes the measured width past the limit,
        // the line so far is emitted and the word starts a new line. A single word wider than the
        // limit still gets its own line; drawWrapped clips it.
        for (String word : text.split(" ")) {
            String candidate = line.length() == 0 ? word : line + " " + word;
            if (f_96547_.m_92895_(candidate) > width && line.length() > 0) {
                out.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(candidate);
            }
        }
        if (line.length() > 0) out.add(line.toString());
        return out;
    }
}
