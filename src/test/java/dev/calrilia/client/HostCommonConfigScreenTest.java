/*
 * Seeds Champions' common config before the game starts, then edits it through
 * HostCommonConfigScreen. The death message tier goes from 3 to 4, the dimension policy is
 * switched, and a skeleton is added in the registry list editor. After Save the test checks the
 * chat reply and the rewritten file. It then uses `/calrilia why` to show that Champions' own
 * entities-list gate still refuses the skeleton, a gate this addon does not override.
 */
package dev.calrilia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calrilia.client.ui.widgets.GlassButton;
import dev.calrilia.client.ui.widgets.GlassList;
import dev.calrilia.client.ui.widgets.GlassScrollPane;
import dev.calrilia.client.ui.widgets.GlassSegmented;
import dev.calrilia.client.ui.widgets.GlassTextField;
import dev.calrilia.testing.Play;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import standin.Host;

/** Champions' common settings as an operator edits them: a number, then the mob list in its list editor, Save. */
class HostCommonConfigScreenTest {

    @TempDir
    static Path game;
    private static Path commonConfig;
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        // The file has to exist before Play.start, so the server reads the seeded tier and mob
        // list when it starts.
        commonConfig = game.resolve("config/champions-common.toml");
        Files.createDirectories(commonConfig.getParent());
        Files.writeString(commonConfig, "[general]\ndeathMessageTier = 3\nentitiesList = [\"minecraft:zombie\"]\n");
        host = Play.start(game);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void theScreenShowsTheServersValuesAndSaveWritesChampionsCommonConfig() throws Exception {
        Play.open("Common settings");
        assertInstanceOf(HostCommonConfigScreen.class, Play.screen());

        // The second box is the death message tier, 3 in the file.
        GlassTextField tier = fields().get(1);
        // The field shows the value from the seeded file, which shows that the screen was filled
        // from the server's data.
        assertEquals("3", tier.value());
        // Clicking focuses the box, and Backspace removes its only digit: "3" becomes "", and
        // typing then makes it "4".
        Play.click(tier);
        Play.press(GLFW.GLFW_KEY_BACKSPACE);
        Play.type("4");

        // The third list button is the mob list.
        Play.scroll(Play.widget(GlassScrollPane.class, p -> true), -3);
        // The first policy, the dimensions', goes from Blacklist to Whitelist.
        Play.segment(Play.widget(GlassSegmented.class, "Blacklist"), 1, 2);
        // Only the pane's buttons whose caption is exactly "Edit..." are kept, in pane order, so
        // their index picks the list.
        List<GlassButton> lists = Play.paneWidgets().stream()
                .filter(w -> w instanceof GlassButton b && Play.caption(b).equals("Edit..."))
                .map(w -> (GlassButton) w).toList();
        Play.click(lists.get(2));
        // Opening a list swaps the whole screen for the list editor; Done below returns to the
        // settings screen.
        assertInstanceOf(RegistryListEditor.class, Play.screen());
        assertTrue(Play.texts().contains("Mobs"), Play.texts().toString());
        GlassList<?> entries = Play.widget(GlassList.class, l -> true);
        // The editor starts with the one entry seeded in the file.
        assertEquals(List.of("minecraft:zombie"), entries.items());
        Play.click(Play.widget(GlassTextField.class, f -> true));
        Play.type("minecraft:skeleton");
        // Enter adds the typed id as a new entry; without it the text would stay in the box and
        // not be saved.
        Play.press(GLFW.GLFW_KEY_ENTER);
        Play.click(Play.widget(GlassButton.class, "Done"));
        assertInstanceOf(HostCommonConfigScreen.class, Play.screen());

        // Returns the chat lines that arrive after Save is clicked, so the reply can be checked.
        List<String> replies = Play.clickAndRead("Save");

        assertTrue(replies.contains("Champions' common settings saved."), replies.toString());
        String saved = Files.readString(commonConfig);
        assertTrue(saved.contains("deathMessageTier = 4"), saved);
        // The new entry is appended after the existing one, and the list is written in that order.
        assertTrue(saved.contains("entitiesList = [\"minecraft:zombie\", \"minecraft:skeleton\"]"), saved);
        // Segment index 1 of 2 on the dimension policy is stored as WHITELIST.
        assertTrue(saved.contains("dimensionPermission = \"WHITELIST\""), saved);
        // Champions' own gate refuses the listed mob, as /calrilia why tells.
        assertEquals("minecraft:skeleton may not become a champion", Play.summon("minecraft:skeleton").get(0));
        List<String> why = host.command("/calrilia why minecraft:skeleton");
        // An exact line, including two leading spaces and the detected version, so either a layout
        // change or a different Champions build fails it.
        assertTrue(why.contains("  champions: 2.1.10  (2.1.10+ API)"), String.join("\n", why));
        // Matched only by prefix and suffix, because the middle of the line may vary.
        assertTrue(why.stream().anyMatch(l -> l.startsWith("  entities list:")
                && l.endsWith("-> BLOCKS (this addon does not override this gate)")), String.join("\n", why));
    }

    /**
     * The pane's text boxes in widget order; index 1 is the death message tier.
     */
    private static List<GlassTextField> fields() {
        return Play.paneWidgets().stream().filter(w -> w instanceof GlassTextField)
                .map(w -> (GlassTextField) w).toList();
    }
}
