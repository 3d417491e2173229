/*
 * Seeds the world's Champions stage config with one tier stage and starts the game with GameStages
 * reported loaded. It then opens HostStageConfigScreen. In a narrow window the test checks that a
 * wrapped format note is drawn in full. It then confirms the tier-stage list shows the seeded
 * entry, adds a mob stage to the first list and saves. The saved file must hold the new entity
 * stage and keep the tier stage that was left alone.
 */
package dev.calrilia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calrilia.client.ui.widgets.GlassButton;
import dev.calrilia.client.ui.widgets.GlassList;
import dev.calrilia.client.ui.widgets.GlassTextField;
import dev.calrilia.testing.Play;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import standin.Host;

/** The stage lists where GameStages is loaded: an operator adds a mob stage and saves. */
class HostStageConfigScreenTest {

    @TempDir
    static Path game;
    private static Path stageConfig;
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        // The file lives inside saves/world, the folder of the world named "world" in the options
        // passed to Play.start below.
        stageConfig = game.resolve("saves/world/serverconfig/champions-gamestages.toml");
        Files.createDirectories(stageConfig.getParent());
        Files.writeString(stageConfig, "[gamestages]\ntierStages = [\"3;nether\"]\n");
        host = Play.start(game, new Host.Options("world", 4, true, true));
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void theListsShowTheServersEntriesAndSaveWritesChampionsStageConfig() throws Exception {
        Play.open("Game stages");
        assertInstanceOf(HostStageConfigScreen.class, Play.screen());

        // In a narrow window a format note wraps to three lines, and every line is drawn.
        host.call(() -> {
            // resizeGui runs through host.call on the game thread; the lambda returns null only
            // because call expects a value.
            Minecraft.m_91087_().resizeGui(240, 240);
            return null;
        });
        try {
            // The lines are joined with spaces, so the note's three wrapped lines can be checked
            // as one sentence; this works only if the wrap breaks at spaces.
            String shown = String.join(" ", Play.texts());
            assertTrue(shown.contains("Each entry ties a tier to a stage, optionally in one dimension: two or three "
                    + "parts joined by ';'."), shown);
        } finally {
            // Restored in finally, so the later steps get the normal layout even if the text check
            // fails.
            host.call(() -> {
                Minecraft.m_91087_().resizeGui(640, 360);
                return null;
            });
        }
        // The buttons are collected after the size is restored, so they belong to the normal
        // layout.
        List<GlassButton> lists = Play.paneWidgets().stream()
                .filter(w -> w instanceof GlassButton b && Play.caption(b).equals("Edit..."))
                .map(w -> (GlassButton) w).toList();

        // The tier stages, as the world's file holds them.
        Play.click(lists.get(1));
        // Index 1 is the tier stages; the list shows the seeded entry exactly as the file holds
        // it.
        assertEquals(List.of("3;nether"), Play.widget(GlassList.class, l -> true).items());
        Play.click(Play.widget(GlassButton.class, "Done"));

        // Index 0 is the entity stage list, where the new entry goes, as the saved entityStages
        // check confirms.
        Play.click(lists.get(0));
        Play.click(Play.widget(GlassTextField.class, f -> true));
        Play.type("minecraft:zombie;nether");
        Play.press(GLFW.GLFW_KEY_ENTER);
        Play.click(Play.widget(GlassButton.class, "Done"));
        assertInstanceOf(HostStageConfigScreen.class, Play.screen());

        // Returns the chat lines that arrive after Save is clicked.
        List<String> replies = Play.clickAndRead("Save");

        assertTrue(replies.contains("Champions' stage settings saved."), replies.toString());
        String saved = Files.readString(stageConfig);
        assertTrue(saved.contains("entityStages = [\"minecraft:zombie;nether\"]"), saved);
        // The tier stages were not edited and must still be written back, so Save rewrites every
        // list, not just the changed one.
        assertTrue(saved.contains("tierStages = [\"3;nether\"]"), saved);
    }
}
