/*
 * Drives the loot editor end to end against one game started once for the class: it picks rank 2,
 * adds a drop, chooses its item through the picker's search, sets count and weight and saves. The
 * result is then checked three ways: the line written to the world's champions-server.toml, the
 * chat replies, and what the reopened editor shows. The single test depends on the order of its
 * steps, because each click needs the screen that the previous step left open.
 */
package dev.calrilia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calrilia.client.ui.widgets.GlassButton;
import dev.calrilia.client.ui.widgets.GlassGrid;
import dev.calrilia.client.ui.widgets.GlassList;
import dev.calrilia.client.ui.widgets.GlassSlider;
import dev.calrilia.client.ui.widgets.GlassTextField;
import dev.calrilia.testing.Play;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** The loot editor as an operator uses it: K, Loot, a rank, a drop through the item picker, Save. */
class LootEditorScreenTest {

    @TempDir
    static Path game;
    private static Host host;

    @BeforeAll
    static void start() {
        host = Play.start(game);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void aDropAddedThroughThePickerIsSavedToChampionsAndShownAfterAReopen() throws Exception {
        Play.open("Loot");
        assertInstanceOf(LootEditorScreen.class, Play.screen());
        GlassList<?> tiers = Play.widget(GlassList.class, l -> true);
        // indexOf(2) finds the row whose item equals the boxed 2, so the click reaches rank 2
        // wherever that rank sits in the list.
        Play.clickIndex(tiers, tiers::indexAt, tiers.items().indexOf(2));
        Play.click(Play.widget(GlassButton.class, "Add"));

        Play.click(itemButton());
        assertInstanceOf(ItemPickerScreen.class, Play.screen());
        Play.click(Play.widget(GlassTextField.class, f -> true));
        Play.type("ender");
        Play.ticks(6);
        GlassGrid<?> grid = Play.widget(GlassGrid.class, g -> true);
        // The first card in the grid is taken; the saved line checked below expects it to be
        // minecraft:ender_pearl, the first match for "ender".
        Play.clickIndex(grid, grid::indexAt, 0);
        assertInstanceOf(LootEditorScreen.class, Play.screen());

        Play.typeInto(Play.widget(GlassSlider.class, "Count"), "3");
        Play.typeInto(Play.widget(GlassSlider.class, "Weight"), "5");
        List<String> replies = Play.clickAndRead("Save");

        Path config = game.resolve("saves/world/serverconfig/champions-server.toml");
        // The drop is stored as one semicolon-joined string: tier 2, the item id, count 3, a false
        // field and weight 5.
        assertTrue(Files.readString(config).contains("\"2;minecraft:ender_pearl;3;false;5\""), Files.readString(config));
        assertTrue(replies.contains("Loot settings saved to Champions' config."), replies.toString());
        assertTrue(replies.contains("The new loot is in play."), replies.toString());

        // Save went back to the main page; the editor opens again from the server's new snapshot.
        Play.click(Play.widget(GlassButton.class, "Loot"));
        tiers = Play.widget(GlassList.class, l -> true);
        Play.clickIndex(tiers, tiers::indexAt, tiers.items().indexOf(2));
        // skip(1) takes the second GlassList on the screen, since the first is the tier list; the
        // new drop is expected at index 1 of two rows.
        GlassList<?> drops = Play.widgets().stream().filter(w -> w instanceof GlassList<?>)
                .map(w -> (GlassList<?>) w).skip(1).findFirst().orElseThrow();
        assertEquals(2, drops.items().size());
        Play.clickIndex(drops, drops::indexAt, 1);
        assertEquals("Item: Ender Pearl", Play.caption(itemButton()));
        assertEquals(3, Play.widget(GlassSlider.class, "Count").value());
        assertEquals(5, Play.widget(GlassSlider.class, "Weight").value());
    }

    private static GlassButton itemButton() {
        return Play.widget(GlassButton.class, b -> Play.caption(b).startsWith("Item"));
    }
}
