package dev.calrilia.client;

import dev.calrilia.client.ui.Layout;
import dev.calrilia.client.ui.Theme;
import dev.calrilia.client.ui.widgets.GlassButton;
import dev.calrilia.client.ui.widgets.GlassScrollPane;
import dev.calrilia.client.ui.widgets.GlassSegmented;
import dev.calrilia.client.ui.widgets.GlassTextField;
import dev.calrilia.client.ui.widgets.GlassToggle;
import dev.calrilia.compat.LootConfigAccess;
import dev.calrilia.network.CfgNet;
import dev.calrilia.network.LootCfgPacket;
import dev.calrilia.network.ServerCfgPacket;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Server-config editor. A {@link GlassScrollPane} body holds two editor
 * modules: the server config ({@link ClientServerCfgState}) and the loot module's
 * {@code source} dropdown + flags ({@link ClientLootState}). On Save both are sent
 * ({@link ServerCfgPacket} then {@link LootCfgPacket}) and the screen closes.
 *
 * <p>Labels are painted by the screen beside their controls; two cells share a
 * row. Until a mirror has arrived, its section shows a loading note instead of
 * controls. The Back / Save footer buttons sit outside the scroll pane.</p>
 */
public class ServerConfigScreen extends BaseScreen {

    /** Height of a row holding a text field. */
    private static final int FIELD_ROW_HEIGHT = 22;
    /** Height of one toggle row. */
    private static final int TOGGLE_ROW_HEIGHT = 20;
    /** Gap between rows and sections. */
    private static final int SECTION_GAP = 8;
    /** Height of a section heading band. */
    private static final int HEADING_HEIGHT = 12;
    /** Height of the "waiting for server" note band. */
    private static final int NOTE_HEIGHT = 12;
    /** Width of a {@link GlassToggle}'s track. */
    private static final int TOGGLE_TRACK_WIDTH = 40;
    /** Vertical inset that shrinks a field row's {@link GlassTextField}. */
    private static final int FIELD_INSET = 2;
    /** Width of the footer Back/Save buttons. */
    private static final int FOOTER_BUTTON_WIDTH = 110;

    /** Width reserved on the right of the form viewport for the {@link GlassScrollPane} bar. */
    private static final int SCROLLBAR_RESERVE = 9;
    /** Height of the virtual rect the form flow lays out into. */
    private static final int VIRTUAL_FORM_HEIGHT = 4096;

    /** A painted label anchored to a rect. */
    private record Labelled(Layout.Rect cell, Component text) {}

    /** One cell of a two-column form row. */
    private sealed interface Cell permits FieldCell, ToggleCell, ChoiceCell {}

    /** One field cell: its packet key, the painted label, and the seeded value. */
    private record FieldCell(String key, Component label, String value) implements Cell {}
    /** One toggle cell: the packet key, painted label, current value, and change hook. */
    private record ToggleCell(String key, Component label, boolean initial, GlassToggle.OnChange onChange)
            implements Cell {}

    /** One single-select dropdown cell: the painted label, the options, the current
     * selection, the value labeller, and the change hook (drives {@link GlassSegmented}). */
    private record ChoiceCell(Component label, List<String> options, String initial,
            Function<String, Component> labeller, Consumer<String> onChange) implements Cell {}

    /** Live editable boxes (widget + key). */
    private final Map<String, GlassTextField> boxes = new LinkedHashMap<>();
    /** Screen-held shadow of each box's text (survives widget rebuilds). */
    private final Map<String, String> typed = new LinkedHashMap<>();
    /** Screen-held shadow of each flag toggle's check state (survives the rebuild). */
    private final Map<String, Boolean> switches = new LinkedHashMap<>();
    /** Screen-held shadow of each attribute-modifier operation dropdown (survives the rebuild). */
    private final Map<String, String> operations = new LinkedHashMap<>();
    /** Whether the flag toggles are seeded (one-shot from the mirror). */
    private boolean switchesSeeded;
    /** Whether the loot values are seeded (one-shot from the mirror). */
    private boolean lootSeeded;

    /** Wait-band rect for the loot section, when its mirror is absent; else null. */
    private Layout.Rect lootNote;
    /** Wait-band rect for the server-config section, when its mirror is absent; else null. */
    private Layout.Rect serverNote;

    /** Screen-held shadow of the loot source dropdown's selection (survives the rebuild). */
    private String tmpLootSource = "";
    /** Screen-held shadow of the loot fakeLoot flag toggle (survives the rebuild). */
    private boolean tmpFakeLoot;
    /** Screen-held shadow of the loot lootScaling flag toggle (survives the rebuild). */
    private boolean tmpLootScaling;

    /** The scrollable form viewport holding the editor controls + painted labels. */
    private GlassScrollPane form;
    /** Scrolling form controls + loot widgets, added to {@link #form} on each init. */
    private final List<AbstractWidget> controls = new ArrayList<>();
    /** Scrolling painted labels: the label rect and its text (drawn in-viewport). */
    private final List<Labelled> labels = new ArrayList<>();

    public ServerConfigScreen(Screen parent) {
        super(Component.m_237115_("co.title.server"), parent);
    }

    @Override
    protected void computeWindowSize() {
        // The window is suggested at 560 by 460 and grows only with the screen; the form scrolls inside it.
        setWindow(560, 460);
    }

    /** Shared subtitle — the server-tuning hint. */
    @Override
    protected Component subtitle() {
        return Component.m_237115_("co.server.hint");
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Pull both mirrors live on open so a just-flushed save is reflected.
        ClientServerCfgState.requestSnapshot();
        ClientLootState.requestSnapshot();

        // Harvest the boxes' current text before they're discarded, into the shadow.
        for (Map.Entry<String, GlassTextField> e : boxes.entrySet()) {
            // On the first open boxes is empty, so nothing is harvested. On later inits, typed
            // text survives the rebuild and outranks the mirror value in placeField.
            typed.put(e.getKey(), e.getValue().value());
        }
        // Seeding must run before any cell is built. toggle() reads switches and the loot cells
        // read the tmp fields.
        seedSwitchesFromServer();
        seedLootFromServer();
        labels.clear();
        boxes.clear();
        controls.clear();

        Layout.Rect viewport = content();

        // The form is TALLER than the viewport, so it scrolls. Reserve the pane's
        // scrollbar band so no control/label tucks under it.
        Layout.Rect virtualForm = new Layout.Rect(viewport.x(), viewport.y(),
                Math.max(40, viewport.w() - SCROLLBAR_RESERVE), VIRTUAL_FORM_HEIGHT);
        Layout.Flow flow = new Layout.Flow(virtualForm, SECTION_GAP);

        // ---- Server config module ----
        serverNote = null;
        // The section shows either the waiting note or the fields, never both. The note rect is
        // kept so drawFormText can paint it.
        if (!serverSynced()) {
            // Server config not received yet — a waiting note holds the band.
            serverNote = flow.next(NOTE_HEIGHT);
        } else {
            buildServerFields(flow);
        }

        // ---- Loot module (source dropdown + flags) ----
        flow.skip(SECTION_GAP);
        heading(flow, Component.m_237115_("co.svc.loot"));
        lootNote = null;
        // The loot heading is always shown; only its body switches between the note and the
        // controls.
        if (!lootSynced()) {
            // Loot mirror not received yet — a waiting note holds the band.
            lootNote = flow.next(NOTE_HEIGHT);
        } else {
            // The source dropdown gets its own row, the two flags share one.
            // A field the loot module reports unavailable gets no control.
            if (lootFieldAvailable("lootSource")) {
                List<String> options = LootConfigAccess.sourceValues();
                // An empty source list yields no dropdown row at all.
                if (!options.isEmpty()) {
                    fieldRow(flow, null, choice("co.svc.lootSource", options, tmpLootSource, v -> tmpLootSource = v));
                }
            }
            // When both flags are unavailable, both cells are null and fieldRow skips the row.
            fieldRow(flow,
                    lootFieldAvailable("fakeLoot")
                            ? toggle(null, "co.svc.fakeLoot", tmpFakeLoot, v -> tmpFakeLoot = v) : null,
                    lootFieldAvailable("lootScaling")
                            ? toggle(null, "co.svc.lootScaling", tmpLootScaling, v -> tmpLootScaling = v) : null);
        }

        // The scrolling form: reserve the viewport, register the editor controls.
        form = new GlassScrollPane(viewport.x(), viewport.y(), viewport.w(), viewport.h());
        // The scroll height is what the flow actually used, plus one gap of bottom padding.
        form.contentHeight(flow.used() + SECTION_GAP);
        form.decorator(this::drawFormText);
        // Only widgets added to the pane scroll. The footer buttons go straight to the screen
        // through button().
        for (AbstractWidget widget : controls) {
            form.add(widget);
        }
        // The pane is registered before the footer buttons, which stay fixed outside the scrolling
        // area.
        m_142416_(form);

        // ---- Fixed bottom actions: Back + Save (outside the pane) ----
        Layout.Rect[] footer = footerSplit(FOOTER_BUTTON_WIDTH, FOOTER_BUTTON_WIDTH, SECTION_GAP);
        // Back leaves through the same m_7379_ call that save() ends with, but sends nothing.
        button(footer[0], "co.server.back", GlassButton.Style.SECONDARY, this::m_7379_);
        GlassButton save = button(footer[1], "co.server.save", GlassButton.Style.PRIMARY, this::save);
        // Save stays inactive until BOTH mirrors hold data.
        save.f_93623_ = serverSynced() && lootSynced();
    }

    /** Builds the server-config editor fields into the scroll flow. */
    private void buildServerFields(Layout.Flow flow) {
        heading(flow, Component.m_237115_("co.svc.growth"));
        fieldRow(flow, field("experienceGrowth", "co.svc.experienceGrowth"),
                field("explosionGrowth", "co.svc.explosionGrowth"));
        fieldRow(flow, field("healthGrowth", "co.svc.healthGrowth"),
                field("attackGrowth", "co.svc.attackGrowth"));
        fieldRow(flow, field("armorGrowth", "co.svc.armorGrowth"),
                field("toughnessGrowth", "co.svc.toughnessGrowth"));
        fieldRow(flow, field("knockbackResistanceGrowth", "co.svc.knockbackResistanceGrowth"), null);

        flow.skip(SECTION_GAP);
        heading(flow, Component.m_237115_("co.svc.targeting"));
        fieldRow(flow, field("affixTargetRange", "co.svc.affixTargetRange"),
                field("adaptableDmgInc", "co.svc.adaptableDmgInc"));
        fieldRow(flow, field("adaptableMaxDmg", "co.svc.adaptableMaxDmg"),
                field("dampenedDmgRed", "co.svc.dampenedDmgRed"));
        fieldRow(flow, field("paralyzingChance", "co.svc.paralyzingChance"),
                field("knockingMult", "co.svc.knockingMult"));
        fieldRow(flow, field("woundingChance", "co.svc.woundingChance"),
                field("shieldingChance", "co.svc.shieldingChance"));
        fieldRow(flow, field("magneticStrength", "co.svc.magneticStrength"),
                field("reflectiveMaxPct", "co.svc.reflectiveMaxPct"));
        fieldRow(flow, field("reflectiveMinPct", "co.svc.reflectiveMinPct"),
                field("livelyHeal", "co.svc.livelyHeal"));
        fieldRow(flow, field("livelyPassive", "co.svc.livelyPassive"),
                field("hastyMove", "co.svc.hastyMove"));
        fieldRow(flow, field("infestedPerHp", "co.svc.infestedPerHp"),
                field("reflectiveMax", "co.svc.reflectiveMax"));

        flow.skip(SECTION_GAP);
        heading(flow, Component.m_237115_("co.svc.affixes"));
        // Affix timing and counts, grouped per affix with small gaps between groups.
        fieldRow(flow, field("arcticAttackInterval", "co.svc.arcticAttackInterval"),
                field("enkindlingAttackInterval", "co.svc.enkindlingAttackInterval"));
        fieldRow(flow, field("livelyCooldown", "co.svc.livelyCooldown"), null);
        // A 4-pixel skip separates affix groups more tightly than SECTION_GAP separates sections.
        flow.skip(4);
        fieldRow(flow, field("desecratingRadius", "co.svc.desecratingRadius"),
                field("desecratingDuration", "co.svc.desecratingDuration"));
        fieldRow(flow, field("desecratingInterval", "co.svc.desecratingInterval"),
                field("desecratingActivation", "co.svc.desecratingActivation"));
        flow.skip(4);
        fieldRow(flow, field("infestedParasite", "co.svc.infestedParasite"),
                field("infestedEnderParasite", "co.svc.infestedEnderParasite"));
        fieldRow(flow, field("infestedAmount", "co.svc.infestedAmount"),
                field("infestedInterval", "co.svc.infestedInterval"));
        fieldRow(flow, field("infestedTotal", "co.svc.infestedTotal"), null);
        flow.skip(4);
        fieldRow(flow, field("plaguedEffect", "co.svc.plaguedEffect"),
                field("plaguedRange", "co.svc.plaguedRange"));

        flow.skip(SECTION_GAP);
        heading(flow, Component.m_237115_("co.svc.scalingHealth"));
        fieldRow(flow, field("scalingHealthSpawnModifiers", "co.svc.scalingHealthSpawnModifiers"), null);

        flow.skip(SECTION_GAP);
        heading(flow, Component.m_237115_("co.svc.operations"));
        // How each config fraction is applied to its attribute.
        fieldRow(flow, operation("maxHealthOp", "co.svc.maxHealthOp"),
                operation("attackOp", "co.svc.attackOp"));
        fieldRow(flow, operation("armorOp", "co.svc.armorOp"),
                operation("armorToughnessOp", "co.svc.armorToughnessOp"));
        fieldRow(flow, operation("knockbackResistanceOp", "co.svc.knockbackResistanceOp"), null);

        flow.skip(SECTION_GAP);
        // Boolean server-config flags; the section shows only if at least one was received.
        Cell molten = toggle("moltenWaterResistance", "co.svc.moltenWaterResistance");
        Cell lethal = toggle("reflectiveLethal", "co.svc.reflectiveLethal");
        // The heading appears only when at least one flag arrived, so an empty section never shows
        // a bare title.
        if (molten != null || lethal != null) {
            heading(flow, Component.m_237115_("co.svc.switches"));
            fieldRow(flow, molten, lethal);
        }
    }

    /** Adds a whole-band section heading (painted, scrolling). */
    private void heading(Layout.Flow flow, Component label) {
        Layout.Rect band = flow.next(HEADING_HEIGHT);
        labels.add(new Labelled(band, label));
    }

    /**
     * Adds a two-column row of paired {@link Cell}s (fields / toggles /
     * dropdowns); each control gets its painted label beside it. Either cell
     * may be null (a blank column); a row with both null is skipped.
     */
    private void fieldRow(Layout.Flow flow, Cell left, Cell right) {
        // A row with no cells consumes no vertical space.
        if (left == null && right == null) {
            return;
        }
        // Any field box gives the row a little breathing room.
        boolean tall = left instanceof FieldCell || right instanceof FieldCell;
        Layout.Rect band = flow.next(tall ? FIELD_ROW_HEIGHT : TOGGLE_ROW_HEIGHT);
        // The band is split into two equal columns with a 16-pixel gutter.
        Layout.Rect[] halves = Layout.columns(band, 2, 16);
        place(halves[0], left);
        place(halves[1], right);
    }

    /** Builds a text-field cell, or null when the key is absent from the mirror. */
    private Cell field(String key, String labelKey) {
        String value = ClientServerCfgState.value(key);
        // Keys the server did not send get no cell, so fieldRow leaves that column blank.
        return value == null ? null : new FieldCell(key, Component.m_237115_(labelKey), value);
    }

    /** Builds a boolean toggle cell backed by {@link #switches}, or null when the key is absent. */
    private Cell toggle(String key, String labelKey) {
        String value = ClientServerCfgState.value(key);
        if (value == null) {
            return null;
        }
        // A flipped toggle keeps its screen-held state across rebuilds. Otherwise parseBoolean
        // applies, which yields true only for "true" in any case.
        boolean initial = switches.getOrDefault(key, Boolean.parseBoolean(value));
        return new ToggleCell(key, Component.m_237115_(labelKey), initial, v -> switches.put(key, v));
    }

    /** Builds a boolean toggle cell directly (the loot flags, whose state is screen-held). */
    private Cell toggle(String key, String labelKey, boolean initial, GlassToggle.OnChange onChange) {
        return new ToggleCell(key, Component.m_237115_(labelKey), initial, onChange);
    }

    /** Builds the loot source dropdown cell (drives a {@link GlassSegmented}). */
    private Cell choice(String labelKey, List<String> options, String initial,
            Consumer<String> onChange) {
        // Each source value is labelled through the translation key "co.loot.source." plus its
        // name.
        return new ChoiceCell(Component.m_237115_(labelKey), options, initial,
                name -> Component.m_237115_("co.loot.source." + name), onChange);
    }

    /** Builds an attribute-modifier operation dropdown cell ({@link GlassSegmented}),
     * or null when the operation key was not received or the operation list is absent.
     * The current operation seeds from {@link #operations}; a value not in the list
     * falls back to the server value. */
    private Cell operation(String key, String labelKey) {
        String value = ClientServerCfgState.value(key);
        // A missing operation key yields no dropdown, so the key is never added to operations.
        if (value == null) {
            return null;
        }
        List<String> options = operationOptions();
        if (options.isEmpty()) {
            return null;
        }
        // A remembered selection wins over the server value, unless the current option list no
        // longer contains it.
        String initial = operations.getOrDefault(key, value);
        if (!options.contains(initial)) {
            // The fallback is the server value as received; it is not re-checked against the list.
            initial = value;
        }
        // Each operation is labelled through the translation key "co.op." plus its name. A
        // selection is stored under the attribute's own key.
        return new ChoiceCell(Component.m_237115_(labelKey), options, initial,
                name -> Component.m_237115_("co.op." + name),
                v -> operations.put(key, v));
    }

    /** The server's attribute-modifier operation names, newline-packed in the mirror;
     * empty when absent (the dropdowns then do not render). */
    private static List<String> operationOptions() {
        // The operation names come from the mirror entry under the key "\0operations", not from a
        // per-field key.
        String raw = ClientServerCfgState.value("\0operations");
        if (raw == null || raw.isBlank()) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        // The -1 limit keeps trailing empty pieces. The trim/isEmpty filter drops them anyway, so
        // "a\n b \n\n" yields [a, b].
        for (String line : raw.split("\n", -1)) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty()) {
                out.add(trimmed);
            }
        }
        return out;
    }

    /** Places one cell into its column: a text box, a toggle or a dropdown; null places nothing. */
    private void place(Layout.Rect cell, Cell content) {
        if (content instanceof FieldCell f) {
            placeField(cell, f);
        } else if (content instanceof ToggleCell t) {
            placeToggle(cell, t);
        } else if (content instanceof ChoiceCell c) {
            placeChoice(cell, c);
        }
    }

    /** Places a single-select {@link GlassSegmented} in {@code cell}, with a painted label. */
    private void placeChoice(Layout.Rect cell, ChoiceCell c) {
        // The label takes its part of the cell first; the dropdown fills the remaining control
        // rect.
        Layout.Rect slot = labelIn(cell, c.label());
        controls.add(new GlassSegmented(slot.x(), slot.y(), slot.w(), slot.h(),
                c.options(), c.initial(), c.labeller(), c.onChange()));
    }

    /** Places a {@link GlassToggle} in {@code area} with a painted label and a narrow track. */
    private void placeToggle(Layout.Rect area, ToggleCell t) {
        Layout.Rect slot = labelIn(area, t.label());
        int track = Math.min(TOGGLE_TRACK_WIDTH, slot.w());
        // The track fills the row's full height for an easy click target.
        controls.add(new GlassToggle(slot.x(), slot.y(), track, area.h(),
                t.label(), t.initial(), t.onChange()));
    }

    /** Splits {@code cell} into a label band and a control rect, records the painted
     * label for the in-viewport pass, and returns the control rect. */
    private Layout.Rect labelIn(Layout.Rect cell, Component label) {
        // The split uses an 8-pixel gap between the label band and the control.
        Layout.Rect[] split = Layout.labelAndControl(cell, 8);
        labels.add(new Labelled(split[0], label));
        return split[1];
    }

    /** Places an inset {@link GlassTextField} box in {@code cell} (its painted label
     * is reserved by {@link #labelIn}), carrying its current typed text (shadow). */
    private void placeField(Layout.Rect cell, FieldCell f) {
        Layout.Rect slot = labelIn(cell, f.label());
        GlassTextField box = new GlassTextField(
                slot.x(), slot.y() + FIELD_INSET, slot.w(), Math.max(0, slot.h() - 2 * FIELD_INSET));
        // The value is set without firing change handling. Screen-held typed text outranks the
        // mirror value.
        box.setValueQuietly(typed.getOrDefault(f.key(), f.value()));
        // Each key keeps only its latest box, which is the one save() reads.
        boxes.put(f.key(), box);
        controls.add(box);
    }

    /** Adds a footer {@link GlassButton} in {@code r} (outside the pane). */
    private GlassButton button(Layout.Rect r, String key, GlassButton.Style style, Runnable run) {
        GlassButton b = new GlassButton(r.x(), r.y(), r.w(), r.h(), Component.m_237115_(key), run);
        b.style(style);
        m_142416_(b);
        return b;
    }

    /** True once the server-config mirror holds real data. */
    private boolean serverSynced() {
        return ClientServerCfgState.hasData();
    }

    /** True once the loot mirror holds real data. */
    private boolean lootSynced() {
        return ClientLootState.hasData();
    }

    /** True unless the loot mirror reports {@code field} unavailable — gates its
     * control and its value in the save packet. */
    private static boolean lootFieldAvailable(String field) {
        // A field counts as available unless the loot mirror's unavailable set names it.
        return !ClientLootState.unavailable().contains(field);
    }

    /** One-shot: once the server mirror is present, mark the toggles seeded and
     * clear {@link #switches} so toggles start from the mirror's values. */
    private void seedSwitchesFromServer() {
        if (!switchesSeeded && serverSynced()) {
            switchesSeeded = true;
            // This runs once only, so a later mirror refresh never wipes toggles the user has
            // flipped on this screen.
            switches.clear();
        }
    }

    /** One-shot: seed the loot screen-held values from their mirror, the moment it is present. */
    private void seedLootFromServer() {
        if (!lootSeeded && lootSynced()) {
            lootSeeded = true;
            // The loot values are copied once. Later loot mirror updates do not overwrite the
            // user's in-screen choices.
            tmpLootSource = ClientLootState.source();
            tmpFakeLoot = ClientLootState.fakeLoot();
            tmpLootScaling = ClientLootState.lootScaling();
        }
    }

    @Override
    public void m_86600_() {
        // Re-request each mirror until it arrives.
        if (!serverSynced()) {
            // The request repeats every tick until the mirror reports data.
            ClientServerCfgState.requestSnapshot();
        }
        if (!lootSynced()) {
            ClientLootState.requestSnapshot();
        }
        // Both flags are set by the seeding inside m_7856_. Once it runs they stay true, so each
        // mirror's arrival triggers this at most one rebuild.
        boolean needServer = !switchesSeeded && serverSynced();
        boolean needLoot = !lootSeeded && lootSynced();
        if (needServer || needLoot) {
            // First sync present: rebuild once so the seeded rows render.
            m_232761_();
        }
    }

    /**
     * Boxes are always sent, but a toggle or operation reaches the map only after its control
     * fired a change. switches and operations are filled only by the change hooks. Later puts
     * overwrite earlier ones, so a key held by several maps ends with the dropdown value.
     */
    private void save() {
        // Collect the box values by key, then the flag toggles, then the
        // operation selections, and send them; then send the loot edit.
        Map<String, String> vals = new LinkedHashMap<>();
        for (Map.Entry<String, GlassTextField> e : boxes.entrySet()) {
            vals.put(e.getKey(), e.getValue().value());
        }
        for (Map.Entry<String, Boolean> e : switches.entrySet()) {
            vals.put(e.getKey(), String.valueOf(e.getValue()));
        }
        // Attribute-modifier operations: the edited dropdown selections.
        vals.putAll(operations);
        // The server config packet is sent before the loot packet.
        CfgNet.send(new ServerCfgPacket(vals));
        // Unavailable loot fields are sent as null.
        CfgNet.send(LootCfgPacket.edit(null,
                lootFieldAvailable("lootSource") ? tmpLootSource : null,
                lootFieldAvailable("fakeLoot") ? Boolean.valueOf(tmpFakeLoot) : null,
                lootFieldAvailable("lootScaling") ? Boolean.valueOf(tmpLootScaling) : null));
        // The screen closes right after both sends, without waiting for a reply.
        m_7379_();
    }

    /** Paints the loading notes and the labels of the scrolling form. */
    private void drawFormText(GuiGraphics g, float scrollOffset) {
        // Rects are VIRTUAL (pre-scroll): shift by whole integer pixels so
        // labels stay crisp while the body scrolls.
        int shift = Math.round(scrollOffset);
        if (serverNote != null) {
            g.m_280614_(f_96547_, Component.m_237115_("co.server.loading"),
                    serverNote.x(), serverNote.centerY() - 4 - shift, Theme.TEXT_DIM, false);
        }
        if (lootNote != null) {
            g.m_280614_(f_96547_, Component.m_237115_("co.loot.loading"),
                    lootNote.x(), lootNote.centerY() - 4 - shift, Theme.TEXT_DIM, false);
        }
        for (Labelled l : labels) {
            // Labels are clipped to their rect width so long translations do not run into the next
            // column.
            g.m_280056_(f_96547_, clipTo(l.text().getString(), l.cell().w()),
                    l.cell().x(), l.cell().centerY() - 4 - shift, Theme.TEXT_SECONDARY, false);
        }
    }
}
