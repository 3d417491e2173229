package dev.calrilia.client;

import dev.calrilia.client.ui.Layout;
import dev.calrilia.client.ui.Theme;
import dev.calrilia.client.ui.widgets.GlassButton;
import dev.calrilia.client.ui.widgets.GlassScrollPane;
import dev.calrilia.client.ui.widgets.GlassSegmented;
import dev.calrilia.client.ui.widgets.GlassTextField;
import dev.calrilia.client.ui.widgets.GlassToggle;
import dev.calrilia.network.CfgNet;
import dev.calrilia.network.HostCommonCfgPacket;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Server-host common-config editor. On open the client asks for a snapshot of
 * the host's common config; Save sends the edited values back.
 *
 * <p>Everything scrolls inside a {@link GlassScrollPane}. The snapshot is
 * grouped into sections of compact label-and-control cells: numerics as
 * {@link GlassTextField}, booleans as {@link GlassToggle}, the permission policy
 * as {@link GlassSegmented}, and every registry-backed list ({@code dimensionList},
 * {@code entitiesList}, {@code bossBarBlackList}) as one button that opens
 * {@link RegistryListEditor}. A list's entry count is painted right-aligned
 * over its button and scrolls with the form.
 */
@SuppressWarnings("exports")
public class HostCommonConfigScreen extends BaseScreen {

    /* Rhythm: row heights, gaps and widths of the form's cells. */
    private static final int FIELD_ROW_HEIGHT = 22;
    private static final int TOGGLE_ROW_HEIGHT = 20;
    private static final int SECTION_GAP = 8;
    private static final int HEADING_HEIGHT = 12;
    private static final int NOTE_HEIGHT = 12;
    private static final int TOGGLE_TRACK_WIDTH = 40;
    private static final int FIELD_INSET = 2;
    private static final int FOOTER_BUTTON_WIDTH = 110;
    /** Right inset reserved past the form rect so the scroll-pane paints its own
     *  scrollbar into a dedicated lane rather than over a control. */
    private static final int SCROLLBAR_RESERVE = 9;
    /** Height of the rect the form flows into; the pane's content height comes
     *  from what the flow actually used. */
    private static final int VIRTUAL_FORM_HEIGHT = 4096;

    /**
     * These three keys decide which candidate ids candidatesFor offers; any other list key gets
     * none.
     */
    private static final String KEY_DIMENSION_LIST = "dimensionList";
    private static final String KEY_ENTITY_LIST = "entitiesList";
    private static final String KEY_BOSS_BAR_LIST = "bossBarBlackList";

    /** A label and the band its caption paints to. */
    private record Labelled(Layout.Rect cell, Component text) {}

    /** Form cell: enough to build a control and its label each time the
     *  form is rebuilt. */
    private sealed interface Cell permits FieldCell, ToggleCell, ChoiceCell, ListCell {}
    private record FieldCell(String key, Component label, String value) implements Cell {}
    private record ToggleCell(String key, Component label, boolean initial,
                              GlassToggle.OnChange onChange) implements Cell {}
    private record ChoiceCell(String key, Component label, List<String> options,
                              String initial,
                              Consumer<String> onChange) implements Cell {}
    private record ListCell(String key, Component label, List<String> entries,
                            Consumer<List<String>> onChange) implements Cell {}

    /**
     * Text fields of the current build only; cleared and refilled on each rebuild.
     */
    private final Map<String, GlassTextField> boxes = new LinkedHashMap<>();
    /**
     * Text typed in earlier builds, keyed like boxes. seedFromServer never clears it, so typed
     * text wins over snapshot values after the first snapshot arrives.
     */
    private final Map<String, String> typed = new LinkedHashMap<>();
    /**
     * Switches and choices hold only values the user has changed since seeding. Untouched controls
     * read the snapshot and are never put here, so save sends them only once changed.
     */
    private final Map<String, Boolean> switches = new LinkedHashMap<>();
    /**
     * Lists are stored on first build via computeIfAbsent, so every list present in the snapshot
     * is sent on save, edited or not.
     */
    private final Map<String, List<String>> lists = new LinkedHashMap<>();
    private final Map<String, String> choices = new LinkedHashMap<>();
    /**
     * Set once by seedFromServer when the first snapshot is present; it never goes back to false.
     */
    private boolean seeded;
    private Layout.Rect loadingNote;
    private GlassScrollPane form;
    private final List<AbstractWidget> controls = new ArrayList<>();
    private final List<Labelled> labels = new ArrayList<>();

    public HostCommonConfigScreen(BaseScreen parent) {
        super(Component.m_237115_("co.hc.title"), parent);
    }

    @Override
    protected void computeWindowSize() {
        setWindow(560, 460);
    }

    @Override
    protected Component subtitle() {
        return Component.m_237115_("co.hc.hint");
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        ClientHostCommonCfgState.requestSnapshot();

        /* Keep what has been typed so far across the rebuild. */
        for (Map.Entry<String, GlassTextField> e : boxes.entrySet()) {
            typed.put(e.getKey(), e.getValue().value());
        }
        seedFromServer();

        labels.clear();
        boxes.clear();
        controls.clear();
        listSummaries.clear();

        Layout.Rect viewport = content();
        // The form is 9 px narrower than the viewport to leave the scrollbar lane, with a floor of
        // 40 px. A 520-wide viewport gives a 511-wide form.
        Layout.Rect virtualForm = new Layout.Rect(
                viewport.x(), viewport.y(),
                Math.max(40, viewport.w() - SCROLLBAR_RESERVE),
                VIRTUAL_FORM_HEIGHT);
        Layout.Flow flow = new Layout.Flow(virtualForm, SECTION_GAP);
        loadingNote = null;
        // Without a snapshot only the loading note is laid out; no controls are built.
        if (!ClientHostCommonCfgState.hasData()) {
            loadingNote = flow.next(NOTE_HEIGHT);
        } else {
            buildForm(flow);
        }

        form = new GlassScrollPane(viewport.x(), viewport.y(),
                viewport.w(), viewport.h());
        // The content height is what the flow actually used plus one gap. If the rows took 300 px,
        // the pane scrolls over 308.
        form.contentHeight(flow.used() + SECTION_GAP);
        form.decorator(this::drawFormText);
        for (AbstractWidget widget : controls) {
            form.add(widget);
        }
        m_142416_(form);

        Layout.Rect[] footer = footerSplit(FOOTER_BUTTON_WIDTH,
                FOOTER_BUTTON_WIDTH, 8);
        button(footer[0], "co.hc.back", GlassButton.Style.SECONDARY,
                this::m_7379_);
        GlassButton save = button(footer[1], "co.hc.save",
                GlassButton.Style.PRIMARY, this::save);
        // Tied to hasData() at build time only; it does not change until the screen is built
        // again.
        save.f_93623_ = ClientHostCommonCfgState.hasData();
    }

    /** Lays the snapshot out as sections, each a heading followed by rows of
     *  up to two label-and-control cells side by side. */
    private void buildForm(Layout.Flow flow) {
        /* Spawning: beacon range and death-message tier (ints), spawners flag. */
        heading(flow, Component.m_237115_("co.hc.spawning"));
        fieldRow(flow, intField("beaconProtectionRange",   "co.hc.beaconProtectionRange"),
                       intField("deathMessageTier",        "co.hc.deathMessageTier"));
        fieldRow(flow, boolField("championSpawners",       "co.hc.championSpawners"), null);
        flow.skip(SECTION_GAP);

        /* Display: HUD, particle and TOP flags, then the boss-bar blacklist. */
        heading(flow, Component.m_237115_("co.hc.display"));
        fieldRow(flow,
                boolField("showHud",             "co.hc.showHud"),
                boolField("showParticles",       "co.hc.showParticles"));
        fieldRow(flow,
                boolField("enableTOPIntegration", "co.hc.enableTOPIntegration"),
                null);
        fieldRow(flow, listField("bossBarBlackList", "co.hc.bossBarBlackList"), null);
        flow.skip(SECTION_GAP);

        /* Filters: each list on its own row, followed by its permission policy. */
        heading(flow, Component.m_237115_("co.hc.filters"));
        fieldRow(flow, listField(KEY_DIMENSION_LIST,
                        "co.hc.dimensionList"), null);
        fieldRow(flow, enumField("dimensionPermission",
                        "co.hc.dimensionPermission"), null);
        fieldRow(flow, listField(KEY_ENTITY_LIST,
                        "co.hc.entitiesList"), null);
        fieldRow(flow, enumField("entitiesPermission",
                        "co.hc.entitiesPermission"), null);
        flow.skip(4);
        fieldRow(flow, boolField("allowChampionsList", "co.hc.allowChampionsList"),
                enumField("allowChampionsPermission",
                        "co.hc.allowChampionsPermission"));
        flow.skip(SECTION_GAP);

        /* Debug. */
        heading(flow, Component.m_237115_("co.hc.debug"));
        fieldRow(flow, boolField("enableDebug", "co.hc.enableDebug"), null);
    }

    /** A full-width section heading. */
    private void heading(Layout.Flow flow, Component label) {
        Layout.Rect band = flow.next(HEADING_HEIGHT);
        labels.add(new Labelled(band, label));
        /* Painted in drawFormText at the band's left edge. */
    }

    /** Shows up to two controls side by side on one row (a null cell leaves the
     *  column blank; two nulls add no row). Rows holding a text field or a list
     *  button are a little taller than toggle rows. */
    private void fieldRow(Layout.Flow flow, Cell left, Cell right) {
        if (left == null && right == null) return;
        // A row holding a text field or a list button takes 22 px; a row of toggles and choices
        // takes 20 px.
        boolean tall = left instanceof FieldCell || right instanceof FieldCell
                || left instanceof ListCell || right instanceof ListCell;
        Layout.Rect band = flow.next(tall ? FIELD_ROW_HEIGHT
                : TOGGLE_ROW_HEIGHT);
        /* Two equal columns with a 16px gutter; each cell splits into its
         * own label and control. */
        Layout.Rect[] halves = Layout.columns(band, 2, 16);
        place(halves[0], left);
        place(halves[1], right);
    }

    /** A labelled int text field, or null when the key is not in the
     *  snapshot. */
    private Cell intField(String key, String labelKey) {
        String value = ClientHostCommonCfgState.value(key);
        // A key missing from the snapshot gives null, and fieldRow then leaves that column blank.
        if (value == null) return null;
        return new FieldCell(key, Component.m_237115_(labelKey), value);
    }

    /** A labelled on/off switch, or null when the key is not in the
     *  snapshot. */
    private Cell boolField(String key, String labelKey) {
        String value = ClientHostCommonCfgState.value(key);
        if (value == null) return null;
        // A flipped switch survives rebuilds because the map value wins over the snapshot.
        boolean initial = switches.getOrDefault(key, Boolean.parseBoolean(value));
        return new ToggleCell(key, Component.m_237115_(labelKey), initial,
                v -> switches.put(key, v));
    }

    /** A labelled permission segmented control, fed by the option names
     *  carried in the snapshot's {@code permissions} block. The chosen value
     *  lands in {@link #choices}, so the save writes it back. The cell drops
     *  entirely when the key or the permissions block is missing. */
    private Cell enumField(String key, String labelKey) {
        String value = ClientHostCommonCfgState.value(key);
        if (value == null) return null;
        List<String> options = permissionOptions();
        // An empty permissions block drops the cell even when the key itself is present.
        if (options.isEmpty()) return null;
        String initial = choices.getOrDefault(key, value);
        // A stored or snapshot value that is not among the options shows as the first option. That
        // fallback is not put into choices, so it is sent only if the user picks it.
        if (!options.contains(initial)) initial = options.get(0);
        return new ChoiceCell(key, Component.m_237115_(labelKey),
                options, initial, v -> choices.put(key, v));
    }

    /** A labelled button that opens {@link RegistryListEditor} on the list's
     *  entries, or null when the key is not in the snapshot. The live entry
     *  count is painted over the button in {@link #drawFormText}. */
    private Cell listField(String key, String labelKey) {
        String value = ClientHostCommonCfgState.value(key);
        if (value == null) return null;
        // computeIfAbsent keeps the edited list across rebuilds. The ListCell holds this same list
        // object until onChange replaces the map entry.
        List<String> entries = lists.computeIfAbsent(key,
                k -> splitLines(value));
        return new ListCell(key, Component.m_237115_(labelKey),
                entries, updated -> lists.put(key, updated));
    }

    private void place(Layout.Rect cell, Cell content) {
        // A null cell matches no branch and places nothing.
        if (content instanceof FieldCell f) placeField(cell, f);
        else if (content instanceof ToggleCell t) placeToggle(cell, t);
        else if (content instanceof ChoiceCell c) placeChoice(cell, c);
        else if (content instanceof ListCell c) placeList(cell, c);
    }

    private void placeField(Layout.Rect cell, FieldCell f) {
        Layout.Rect slot = labelIn(cell, f.label());
        GlassTextField box = new GlassTextField(slot.x(),
                slot.y() + FIELD_INSET, slot.w(),
                Math.max(0, slot.h() - FIELD_INSET * 2));
        box.setValueQuietly(typed.getOrDefault(f.key(), f.value()));
        boxes.put(f.key(), box);
        controls.add(box);
    }

    private void placeToggle(Layout.Rect area, ToggleCell t) {
        Layout.Rect slot = labelIn(area, t.label());
        // The track is capped at 40 px or the slot width, whichever is smaller. Its height comes
        // from the whole row, not the label split.
        int track = Math.min(TOGGLE_TRACK_WIDTH, slot.w());
        controls.add(new GlassToggle(slot.x(), slot.y(), track, area.h(),
                t.label(), t.initial(), t.onChange()));
    }

    private void placeChoice(Layout.Rect cell, ChoiceCell c) {
        Layout.Rect slot = labelIn(cell, c.label());
        controls.add(new GlassSegmented(slot.x(), slot.y(), slot.w(), slot.h(),
                c.options(), c.initial(),
                name -> Component.m_237115_("co.hc.permission." + name),
                c.onChange()));
    }

    private void placeList(Layout.Rect cell, ListCell c) {
        Layout.Rect slot = labelIn(cell, c.label());
        controls.add(new GlassButton(slot.x(), slot.y(), slot.w(), slot.h(),
                Component.m_237115_("co.hc.list_open"),
                () -> openList(c)));
        /* The trailing summary is painted in drawFormText so it stays glued to
         * the list control's right edge without fighting the GlassButton caption. */
        listSummaries.add(new ListSummary(c.key(), slot));
    }

    private void openList(ListCell c) {
        if (f_96541_ == null) return;
        // The editor gets a copy of the entries, so the stored list changes only through the
        // onChange callback.
        f_96541_.m_91152_(new RegistryListEditor(
                this, c.label(), new ArrayList<>(c.entries()),
                candidatesFor(c.key()),
                updated -> c.onChange().accept(updated)));
    }

    /** Candidate ids the open list editor offers: every live dimension for the
     *  dimension list, every registered entity type for the entity and boss-bar
     *  lists, and none for any other key. */
    private static List<String> candidatesFor(String key) {
        if (KEY_DIMENSION_LIST.equals(key)) return dimensionCandidates();
        // Entity ids come in registry iteration order, not sorted.
        if (!KEY_ENTITY_LIST.equals(key) && !KEY_BOSS_BAR_LIST.equals(key)) return List.of();
        List<String> ids = new ArrayList<>();
        for (ResourceLocation id : ForgeRegistries.ENTITY_TYPES.getKeys()) ids.add(id.toString());
        return ids;
    }

    /** Dimension ids of the current world, sorted, with the overworld/nether/end
     *  triad as a fallback when no registry access is available. */
    private static List<String> dimensionCandidates() {
        // The TreeSet sorts the ids and drops duplicates.
        TreeSet<String> ids = new TreeSet<>();
        try {
            Minecraft mc = Minecraft.m_91087_();
            RegistryAccess access = (mc.f_91073_ != null) ? mc.f_91073_.m_9598_() : null;
            if (access != null) {
                var reg = access.m_175515_(Registries.f_256862_);
                for (ResourceLocation id : reg.m_6566_()) ids.add(id.toString());
            }
        } catch (Throwable ignored) { }
        if (ids.isEmpty()) ids.addAll(List.of("minecraft:overworld", "minecraft:the_nether",
                "minecraft:the_end"));
        return new ArrayList<>(ids);
    }

    /** Splits {@code band} into a label and a control area, records the label
     *  for painting in drawFormText, and returns the control area. */
    private Layout.Rect labelIn(Layout.Rect band, Component label) {
        Layout.Rect[] split = Layout.labelAndControl(band, 8);
        labels.add(new Labelled(split[0], label));
        return split[1];
    }

    private GlassButton button(Layout.Rect r, String key,
                               GlassButton.Style style,
                               Runnable run) {
        GlassButton b = new GlassButton(r.x(), r.y(), r.w(), r.h(),
                Component.m_237115_(key), run);
        b.style(style);
        m_142416_(b);
        return b;
    }

    /** On the first snapshot, drops any local switch, list and choice state so
     *  every control starts from the server's values. */
    @SuppressWarnings("UnusedVariable")
    private void seedFromServer() {
        if (seeded || !ClientHostCommonCfgState.hasData()) return;
        seeded = true;
        switches.clear();
        lists.clear();
        choices.clear();
        /* Each control is seeded when the form is built below. */
    }

    /** Permission option names, encoded one-per-line under the reserved key
     *  {@code \0permissions}; empty when the snapshot has no such block. */
    private static List<String> permissionOptions() {
        String raw = ClientHostCommonCfgState.value("\0permissions");
        if (raw == null || raw.isBlank()) return List.of();
        List<String> out = new ArrayList<>();
        // The -1 limit keeps trailing empty pieces, and the isEmpty check then drops them along
        // with blank lines.
        for (String line : raw.split("\n", -1)) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty()) out.add(trimmed);
        }
        return out;
    }

    /** Splits a newline-joined list value back into trimmed, non-empty
     *  entries, keeping their order. */
    private static List<String> splitLines(String raw) {
        List<String> out = new ArrayList<>();
        if (raw == null || raw.isEmpty()) return out;
        // Blank and whitespace-only lines are dropped and the rest are trimmed: "a\n\n b \n" gives
        // [a, b].
        for (String line : raw.split("\n", -1)) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty()) out.add(trimmed);
        }
        return out;
    }

    @Override
    public void m_86600_() {
        // Acts only until seeding: once the first snapshot is seeded, this method does nothing.
        // While no data has arrived, it requests another snapshot on every call.
        if (!seeded && ClientHostCommonCfgState.hasData()) {
            m_232761_();
        } else if (!seeded) {
            /* No data has come back yet: ask again. */
            ClientHostCommonCfgState.requestSnapshot();
        }
    }

    /** Sends every field, switch, choice and list back to the server and
     *  closes the screen. */
    private void save() {
        Map<String, String> vals = new LinkedHashMap<>();
        // Later loops overwrite earlier ones for the same key. The key sets are kept apart by cell
        // type, so in practice each value comes from one map.
        for (Map.Entry<String, GlassTextField> e : boxes.entrySet()) {
            vals.put(e.getKey(), e.getValue().value());
        }
        for (Map.Entry<String, Boolean> e : switches.entrySet()) {
            vals.put(e.getKey(), String.valueOf(e.getValue()));
        }
        for (Map.Entry<String, String> e : choices.entrySet()) {
            vals.put(e.getKey(), e.getValue());
        }
        for (Map.Entry<String, List<String>> e : lists.entrySet()) {
            // Lists go out newline-joined, the same form splitLines reads back.
            vals.put(e.getKey(), String.join("\n", e.getValue()));
        }
        CfgNet.send(new HostCommonCfgPacket(vals));
        m_7379_();
    }

    /* Scroll-pane decorator: paints the loading note, the headings and row
     * labels, and the right-aligned list summaries, all shifted by the scroll
     * offset so they slide with their controls. */
    private void drawFormText(GuiGraphics g, float scrollOffset) {
        // The offset is rounded once, so all text shifts by the same whole pixel amount as the
        // controls.
        int shift = Math.round(scrollOffset);
        if (loadingNote != null) {
            g.m_280614_(f_96547_, Component.m_237115_("co.hc.loading"),
                    loadingNote.x(), loadingNote.centerY() - 4 - shift,
                    Theme.TEXT_DIM, false);
        }
        for (Labelled l : labels) {
            // Labels are clipped to their cell width so a long caption does not run into its
            // control.
            g.m_280056_(f_96547_, clipTo(l.text().getString(),
                            l.cell().w()), l.cell().x(),
                    l.cell().centerY() - 4 - shift, Theme.TEXT_SECONDARY, false);
        }
        /* Entry count at the trailing edge of each list button. */
        for (ListSummary s : listSummaries) {
            List<String> entries = lists.get(s.key());
            Component summary = Component.m_237110_("co.hc.list_count",
                    entries == null ? 0 : entries.size());
            int y = s.cell().centerY() - 4 - shift;
            // Right-aligned 4 px in from the button's right edge, using the measured width of the
            // formatted summary.
            int x = s.cell().right()
                    - f_96547_.m_92852_(summary) - 4;
            g.m_280056_(f_96547_, summary.getString(),
                    x, y, Theme.TEXT_DIM, false);
        }
    }

    /** A list summary recorded for painting in the pane's decorator:
     *  {@code key} plus the band the button occupies (the summary lands
     *  right-aligned in it). */
    private record ListSummary(String key, Layout.Rect cell) {}

    /**
     * Cleared and refilled on each build together with the controls, so summaries always match the
     * current buttons.
     */
    private final List<ListSummary> listSummaries = new ArrayList<>();
}
