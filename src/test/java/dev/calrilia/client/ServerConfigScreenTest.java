/*
 * Drives the client's server-settings screen from start to Save against one host, started on a
 * temporary game folder whose world already holds a Champions server file. The file is written
 * before the host starts, so the screen has loaded values to show. The single test reads a loaded
 * value, edits a text field, reads a toggle, changes a segmented choice, then saves. It then
 * checks both the chat replies and the rewritten file. The host is held in a static field: it is
 * started once before the test and stopped once after.
 */
package dev.calrilia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calrilia.client.ui.widgets.GlassScrollPane;
import dev.calrilia.client.ui.widgets.GlassSegmented;
import dev.calrilia.client.ui.widgets.GlassTextField;
import dev.calrilia.client.ui.widgets.GlassToggle;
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

/** Champions' server settings as an operator edits them: K, Server settings, a value, Save. */
class ServerConfigScreenTest {

    @TempDir
    static Path game;
    private static Path serverConfig;
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        // The path is created and filled before Play.start, so the world the host opens already
        // has these values.
        serverConfig = game.resolve("saves/world/serverconfig/champions-server.toml");
        Files.createDirectories(serverConfig.getParent());
        // Only healthGrowth and lootScaling are set here. The armorGrowth = 2.0 expected after
        // saving therefore comes from the screen, not from this file.
        Files.writeString(serverConfig, "[growth]\nhealthGrowth = 0.75\n[loot]\nlootScaling = true\n");
        host = Play.start(game);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void theScreenShowsTheServersValuesAndSaveWritesChampionsServerConfig() throws Exception {
        Play.open("Server settings");
        assertInstanceOf(ServerConfigScreen.class, Play.screen());

        // The third box is health growth, set to 0.75 in the world's file.
        GlassTextField health = fields().get(2);
        assertEquals("0.75", health.value());
        // End puts the caret after "0.75", Backspace removes the "5" and typing "4" gives "0.74",
        // the value checked in the saved file.
        Play.click(health);
        Play.press(GLFW.GLFW_KEY_END);
        Play.press(GLFW.GLFW_KEY_BACKSPACE);
        Play.type("4");
        GlassToggle scaling = Play.widget(GlassToggle.class, "Loot scales with tier");
        // The toggle shows lootScaling = true from the file. It is never clicked, so the saved
        // file must still hold true.
        assertTrue(scaling.value());
        // The first operation, max health's, goes from ×Base to Add.
        Play.scroll(Play.widget(GlassScrollPane.class, p -> true), -40);
        Play.segment(Play.widget(GlassSegmented.class, "×Base"), 0, 3);

        // The replies are the chat lines produced by the click. The success line is looked for
        // among them rather than at a fixed position.
        List<String> replies = Play.clickAndRead("Save");

        assertTrue(replies.contains("Champions' server settings saved."), replies.toString());
        String saved = Files.readString(serverConfig);
        assertTrue(saved.contains("healthGrowth = 0.74"), saved);
        assertTrue(saved.contains("armorGrowth = 2.0"), saved);
        assertTrue(saved.contains("lootScaling = true"), saved);
        // The Add segment is stored under its enum name, ADDITION.
        assertTrue(saved.contains("maxHealthModifierOperation = \"ADDITION\""), saved);
    }

    /**
     * Keeps the pane's text fields in the order Play.paneWidgets gives them; the index 2 used
     * above depends on that order.
     */
    private static List<GlassTextField> fields() {
        return Play.paneWidgets().stream().filter(w -> w instanceof GlassTextField)
                .map(w -> (GlassTextField) w).toList();
    }
}
