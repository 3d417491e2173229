/*
 * Exercises the editor's mob pages inside one game that is shared by the whole class. Each test
 * reaches its screen through the step helpers at the bottom, which open the browser, search, click
 * a card or pick an affix. Results are checked three ways: on the screen, in the world's
 * champions-entities.toml read back as tables, and in the settings EntityManager holds, which are
 * read on the host thread through host.call. Every test that saves works on mobs of its own, so no
 * saved entry meets another test's assertions.
 */
package dev.calrilia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calrilia.client.ui.widgets.GlassButton;
import dev.calrilia.client.ui.widgets.GlassGrid;
import dev.calrilia.client.ui.widgets.GlassList;
import dev.calrilia.client.ui.widgets.GlassSegmented;
import dev.calrilia.client.ui.widgets.GlassSlider;
import dev.calrilia.client.ui.widgets.GlassTextField;
import dev.calrilia.client.ui.widgets.GlassToggle;
import dev.calrilia.compat.AffixCompat;
import dev.calrilia.testing.Play;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import standin.Host;

import top.theillusivec4.champions.common.config.ConfigEnums;
import top.theillusivec4.champions.common.util.EntityManager;

/**
 * The mob pages of the editor as an operator uses them: the browser (MobList), one mob (EditMob
 * with the AffixPicker) and the batch edit, each saved to the world's champions-entities.toml.
 */
class MobScreensTest {

    @TempDir
    static Path game;
    private static Host host;
    private static Path entities;

    @BeforeAll
    static void start() {
        host = Play.start(game);
        // The path is resolved once the temporary game directory exists; entry() and backups()
        // both read it.
        entities = game.resolve("saves/world/serverconfig/champions-entities.toml");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void theBrowserSearchesFiltersAndSwitchesViewsAndAClickOpensTheMobEditor() {
        openBrowser();
        // With no filter the grid holds one card for each registered entity type, so its size
        // equals the registry's count read on the host thread.
        assertEquals(host.call(() -> ForgeRegistries.ENTITY_TYPES.getValues().size()), gridIds().size());

        // Picks segment 1 of a four-segment control; the assertions below show that it keeps
        // zombies and leaves out cows.
        Play.segment(Play.widget(GlassSegmented.class, s -> true), 1, 4);
        List<String> hostile = gridIds();
        assertTrue(hostile.contains("minecraft:zombie"), hostile.toString());
        assertFalse(hostile.contains("minecraft:cow"), hostile.toString());

        search("zomb");
        // The filter still applies, so "zomb" leaves exactly two ids, in this order.
        assertEquals(List.of("minecraft:zombie", "minecraft:zombified_piglin"), gridIds());

        Play.click(Play.widget(GlassButton.class, "List view"));
        GlassList<?> list = Play.widget(GlassList.class, l -> true);
        assertEquals(2, list.items().size());
        Play.clickIndex(list, list::indexAt, 0);
        // Two clicks on the first row are needed before EditMob opens for minecraft:zombie.
        Play.clickIndex(list, list::indexAt, 0);
        assertInstanceOf(EditMob.class, Play.screen());
        assertTrue(Play.texts().contains("minecraft:zombie"));

        Play.click(Play.widget(GlassButton.class, "Cancel"));
        Play.click(Play.widget(GlassButton.class, "Card view"));
        GlassGrid<?> grid = Play.widget(GlassGrid.class, g -> true);
        // Cancel returns to the browser with the "zomb" search still applied, so card 1 is the
        // second match, minecraft:zombified_piglin.
        Play.clickIndex(grid, grid::indexAt, 1);
        assertInstanceOf(EditMob.class, Play.screen());
        assertTrue(Play.texts().contains("minecraft:zombified_piglin"));
    }

    @Test
    void oneMobsTiersPermissionAndAffixesAreSavedAndItsDeleteTakesThemOut() throws Exception {
        openEditor("skeleton");
        List<GlassButton> arrows = arrows();
        Play.click(arrows.get(1)); // lowest tier 0 -> 1
        Play.click(arrows.get(2)); // highest tier 5 -> 4
        // Segment 1 of 2 sets the affix permission, which the saved entry shows as WHITELIST.
        Play.segment(Play.widget(GlassSegmented.class, s -> true), 1, 2);
        pickAffix("Add preset affix", "molt", "champions:molten");
        pickAffix("Add to affix list", "hast", "champions:hasty");

        String before = Files.readString(entities);
        // The file content and the set of backups are taken before Save. The difference afterwards
        // is then exactly the backup Save made, and that backup must equal the file as it was
        // before.
        Set<Path> backups = backups();
        List<String> chat = Play.clickAndRead("Save");
        assertInstanceOf(MobList.class, Play.screen());
        // The file was backed up before it was written.
        Set<Path> added = backups();
        added.removeAll(backups);
        assertEquals(1, added.size());
        assertEquals(before, Files.readString(added.iterator().next()));
        // The table is compared as a whole map, so any extra or missing key fails the test.
        assertEquals(Map.of("entity", "minecraft:skeleton", "minTier", 1, "maxTier", 4,
                "presetAffixes", List.of("champions:molten"), "affixList", List.of("champions:hasty"),
                "affixPermission", "WHITELIST"), entry("minecraft:skeleton"));
        EntityManager.EntitySettings held = settings("minecraft:skeleton").orElseThrow();
        assertEquals(List.of(1, 4), List.of(held.minTier, held.maxTier));
        // The held settings change without a reload. Preset affixes are mapped to ids through
        // AffixCompat.idOf so that they can be compared as strings.
        assertEquals(List.of("champions:molten"), held.presetAffixes.stream().map(AffixCompat::idOf).toList());
        assertEquals(ConfigEnums.Permission.WHITELIST, held.affixPermission);
        assertEquals("Saved the settings of minecraft:skeleton.", chat.get(0));

        GlassGrid<?> grid = Play.widget(GlassGrid.class, g -> true);
        // After Save the browser keeps the "skeleton" search, so card 0 opens the same mob again,
        // now marked as having its own settings.
        Play.clickIndex(grid, grid::indexAt, 0);
        assertTrue(Play.texts().containsAll(List.of("Has its own settings", "Molten", "Hasty")));
        chat = Play.clickAndRead("Delete");
        assertEquals("Removed the settings of minecraft:skeleton.", chat.get(0));
        // Delete clears both places: no table names the mob, and EntityManager returns an empty
        // Optional.
        assertNull(entry("minecraft:skeleton"));
        assertTrue(settings("minecraft:skeleton").isEmpty());
    }

    @Test
    void aBatchEditGivesEveryTickedMobTheSameTiersAndAffixes() {
        openBrowser();
        // In batch mode a card click ticks the mob instead of opening the editor. The search is
        // cleared between the two picks so that "spider" is typed into an empty field.
        Play.click(Play.widget(GlassButton.class, "Batch edit"));
        search("creeper");
        GlassGrid<?> grid = Play.widget(GlassGrid.class, g -> true);
        Play.clickIndex(grid, grid::indexAt, 0);
        clear(Play.widget(GlassTextField.class, f -> true), "creeper".length());
        search("spider");
        Play.clickIndex(grid, grid::indexAt, 0);
        Play.click(Play.widget(GlassButton.class, "Apply"));
        assertInstanceOf(BatchEditScreen.class, Play.screen());

        Play.typeInto(Play.widget(GlassSlider.class, "Lowest tier"), "2");
        Play.typeInto(Play.widget(GlassSlider.class, "Highest tier"), "3");
        clickAffix("champions:arctic");
        // With segment 1 of 2 the affix list switches to the excluded side, which the summary
        // counts as "1 excluded" and the save writes as affixList under BLACKLIST.
        Play.segment(Play.widget(GlassSegmented.class, s -> true), 1, 2);
        search("hast");
        clickAffix("champions:hasty");
        List<String> shown = Play.texts();
        assertTrue(shown.contains("2 mobs selected"), shown.toString());
        // The summary is drawn line by line inside its card.
        assertTrue(String.join(" ", shown).replaceAll("\\s+", " ")
                .contains("2 mobs get tiers 2 to 3, 1 preset and 1 excluded affixes."), shown.toString());
        // The summary is wrapped into separate drawn strings, so no single text may carry a raw
        // newline.
        assertTrue(shown.stream().noneMatch(t -> t.contains("\n")), shown.toString());

        List<String> chat = Play.clickAndRead("Apply");
        assertEquals(List.of("Saved settings for 2 mobs."), chat);
        for (String id : List.of("minecraft:creeper", "minecraft:spider")) {
            assertEquals(Map.of("entity", id, "minTier", 2, "maxTier", 3,
                    "presetAffixes", List.of("champions:arctic"), "affixList", List.of("champions:hasty"),
                    "affixPermission", "BLACKLIST"), entry(id));
            // The in-memory settings must carry the new highest tier for each ticked mob, not only
            // the file.
            assertEquals(3, settings(id).orElseThrow().maxTier);
        }
        assertInstanceOf(MobList.class, Play.screen());
        // After Apply the browser leaves batch mode: no widget on it is captioned Apply.
        assertTrue(Play.widgets().stream().noneMatch(w -> Play.caption(w).equals("Apply")));
    }

    @Test
    void theSearchMatchesNameOrIdAndTheCountAndTheGroupFilterCoverMobsOnly() {
        openBrowser();
        Play.click(Play.widget(GlassButton.class, "List view"));
        int all = host.call(() -> ForgeRegistries.ENTITY_TYPES.getValues().size());
        // The count line reads "Showing N of N mobs", where N is the registry size, while no
        // search or filter is active.
        assertTrue(Play.texts().stream().anyMatch(t -> t.startsWith("Showing " + all + " of " + all + " mobs")),
                Play.texts().toString());

        search("Iron G");
        // "Iron G" matches only by the display name, while "minecraft:ender" below matches by id
        // and finds the dragon and the enderman.
        assertEquals(List.of("minecraft:iron_golem"), listIds());
        clear(Play.widget(GlassTextField.class, f -> true), "Iron G".length());
        search("minecraft:ender");
        assertEquals(List.of("minecraft:ender_dragon", "minecraft:enderman"), listIds());
        clear(Play.widget(GlassTextField.class, f -> true), "minecraft:ender".length());
        // Extra ticks let the cleared search restore the full list before the header is clicked.
        Play.ticks(5);

        // The group header: its chip (right) cycles the group's filter, the rest folds it.
        GlassList<?> list = Play.widget(GlassList.class, l -> true);
        Play.click(list.m_252754_() + list.m_5711_() - 24, list.m_252907_() + 12);
        List<String> hostile = listIds();
        assertTrue(hostile.contains("minecraft:zombie") && !hostile.contains("minecraft:cow"), hostile.toString());
        // The count line's first number follows the group filter, while its total stays the
        // registry size.
        assertTrue(Play.texts().stream().anyMatch(t -> t.startsWith("Showing " + hostile.size() + " of " + all)));
        Play.click(list.m_252754_() + 40, list.m_252907_() + 12);
        assertEquals(List.of(), listIds());
        // Once folded, listIds is empty but one item remains: the group header, whose row has a
        // null id that listIds filters out.
        assertEquals(1, list.items().size());
        // The group's filter also holds in the card view, which has no headers.
        Play.click(Play.widget(GlassButton.class, "Card view"));
        // The card view shows the same ids in the same order as the filtered list.
        assertEquals(hostile, gridIds());
    }

    @Test
    void aMobsTierRangeIsSavedInOrderAndSwitchingItOffRemovesItsEntry() {
        openEditor("enderman");
        List<GlassButton> arrows = arrows();
        for (int i = 0; i < 3; i++) {
            Play.click(arrows.get(2)); // highest tier 5 -> 2
        }
        for (int i = 0; i < 6; i++) {
            Play.click(arrows.get(1)); // lowest tier 0 -> 5, past the highest, and no further
        }
        Play.clickAndRead("Save");
        // Six clicks from 0 stop the lowest tier at 5, and the highest, lowered to 2, is carried
        // up with it. The saved range is therefore 5 to 5 and stays in order.
        assertEquals(List.of(5, 5), List.of(entry("minecraft:enderman").get("minTier"),
                entry("minecraft:enderman").get("maxTier")));

        GlassGrid<?> grid = Play.widget(GlassGrid.class, g -> true);
        Play.clickIndex(grid, grid::indexAt, 0);
        Play.click(Play.widget(GlassToggle.class, t -> true));
        assertTrue(arrows().stream().noneMatch(a -> a.f_93623_));
        // Saving with the toggle off removes the mob's entry rather than writing one.
        List<String> chat = Play.clickAndRead("Save");
        assertEquals("Removed the settings of minecraft:enderman.", chat.get(0));
        assertNull(entry("minecraft:enderman"));

        // A mob that is not a monster and has no settings starts switched off.
        openEditor("cow");
        // The cow opens with its toggle off, and its tier arrows are in the same state as after
        // the enderman was switched off.
        assertFalse(Play.widget(GlassToggle.class, t -> true).value());
        assertTrue(arrows().stream().noneMatch(a -> a.f_93623_));

        // A boss's entry with no lowest tier (its cap) opens switched off, and Save keeps the cap.
        openEditor("wither");
        assertTrue(Play.texts().contains("minecraft:wither"));
        assertFalse(Play.widget(GlassToggle.class, t -> true).value());
        assertTrue(arrows().stream().noneMatch(a -> a.f_93623_));
        Play.clickAndRead("Save");
        assertNull(entry("minecraft:wither"));
        // The file holds no wither table after Save, yet EntityManager still returns settings with
        // a null lowest tier and a highest tier of 2.
        EntityManager.EntitySettings wither = settings("minecraft:wither").orElseThrow();
        assertNull(wither.minTier);
        assertEquals(2, wither.maxTier);
    }

    @Test
    void anAffixIsListedOnceAndAClickOnItInItsCardTakesItOut() {
        openEditor("wolf");
        Play.click(Play.widget(GlassToggle.class, t -> true));
        pickAffix("Add preset affix", "adapt", "champions:adaptable");
        Play.click(Play.widget(GlassButton.class, "Add preset affix"));
        GlassList<?> list = Play.widget(GlassList.class, l -> true);
        Play.clickIndex(list, list::indexAt, list.items().indexOf("champions:adaptable"));
        // Clicking the already-listed affix leaves the picker open, so it cannot be added a second
        // time.
        assertInstanceOf(AffixPicker.class, Play.screen());
        Play.click(Play.widget(GlassButton.class, "Cancel"));

        // The preset card lists the affix under its title; a click on its row removes it.
        assertTrue(Play.texts().contains("Adaptable"));
        GlassButton add = Play.widget(GlassButton.class, "Add preset affix");
        // The click lands on the first affix row under the preset card's title, measured down from
        // the "Add preset affix" button.
        Play.click(add.m_252754_() + 20, add.m_252907_() + add.m_93694_() + 8 + 20 + 6);
        assertFalse(Play.texts().contains("Adaptable"));
        Play.clickAndRead("Save");
        // The emptied preset list is saved as an empty list, and the key is kept.
        assertEquals(List.of(), entry("minecraft:wolf").get("presetAffixes"));
    }

    // ---- the player's steps ----

    private static void openBrowser() {
        Play.open("Mobs");
        assertInstanceOf(MobList.class, Play.screen());
    }

    /** Opens the browser, searches for the mob and clicks its card. */
    private static void openEditor(String name) {
        openBrowser();
        search(name);
        GlassGrid<?> grid = Play.widget(GlassGrid.class, g -> true);
        Play.clickIndex(grid, grid::indexAt, 0);
        assertInstanceOf(EditMob.class, Play.screen());
    }

    /** Types into the screen's search field and waits out the debounce. */
    private static void search(String text) {
        Play.click(Play.widget(GlassTextField.class, f -> true));
        Play.type(text);
        Play.ticks(6);
    }

    private static void clear(GlassTextField field, int chars) {
        Play.click(field);
        // One backspace is pressed for each character; the caller passes the length of the text it
        // typed.
        for (int i = 0; i < chars; i++) {
            Play.press(GLFW.GLFW_KEY_BACKSPACE);
        }
    }

    /** EditMob's tier arrows: lowest down, lowest up, highest down, highest up. */
    private static List<GlassButton> arrows() {
        // Buttons are matched by the two arrow captions and kept in widget order, which gives the
        // order documented above.
        return Play.widgets().stream().filter(w -> w instanceof GlassButton)
                .filter(w -> List.of("\u25c0", "\u25b6").contains(Play.caption(w)))
                .map(w -> (GlassButton) w).toList();
    }

    /** From EditMob: opens the picker, searches and picks the affix, back on EditMob. */
    private static void pickAffix(String button, String query, String affix) {
        Play.click(Play.widget(GlassButton.class, button));
        assertInstanceOf(AffixPicker.class, Play.screen());
        search(query);
        GlassList<?> list = Play.widget(GlassList.class, l -> true);
        Play.clickIndex(list, list::indexAt, list.items().indexOf(affix));
        assertInstanceOf(EditMob.class, Play.screen());
    }

    /** Clicks an affix row of the batch edit's affix list. */
    private static void clickAffix(String affix) {
        // Takes the first GlassList that reports itself interactive, and skips any that do not.
        GlassList<?> list = Play.widgets().stream().filter(w -> w instanceof GlassList<?> l && l.isInteractive())
                .map(w -> (GlassList<?>) w).findFirst().orElseThrow();
        Play.clickIndex(list, list::indexAt, list.items().indexOf(affix));
    }

    // ---- what the player sees and the world holds ----

    private static List<String> gridIds() {
        GlassGrid<?> grid = Play.widget(GlassGrid.class, g -> true);
        // Rows are cast to MobList.Row and read on the host thread; the ids come out in grid
        // order.
        return host.call(() -> grid.items().stream().map(r -> ((MobList.Row) r).id.toString()).toList());
    }

    /** The mob rows of the list view, headers left out. */
    private static List<String> listIds() {
        GlassList<?> list = Play.widget(GlassList.class, l -> true);
        return host.call(() -> list.items().stream().map(r -> ((MobList.Row) r).id)
                .filter(id -> id != null).map(ResourceLocation::toString).toList());
    }

    private static Set<Path> backups() throws Exception {
        Path dir = entities.resolveSibling("calrilia-backups");
        // With no backup directory yet, an empty mutable set is returned so that callers can still
        // take differences.
        if (!Files.isDirectory(dir)) {
            return new HashSet<>();
        }
        try (Stream<Path> list = Files.list(dir)) {
            return list.collect(Collectors.toCollection(HashSet::new));
        }
    }

    private static Map<String, Object> entry(String id) {
        // Returns the "entities" table whose entity field equals the id, or null when there is
        // none.
        return Play.tables(entities, "entities").stream().filter(t -> id.equals(t.get("entity"))).findFirst()
                .orElse(null);
    }

    private static Optional<EntityManager.EntitySettings> settings(String id) {
        // Looks the id up in the entity-type registry on the host thread; the Optional is empty
        // when the mob has no settings.
        return host.call(() -> EntityManager.getSettings(
                ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(id))));
    }
}
