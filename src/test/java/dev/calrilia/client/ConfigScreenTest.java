/*
 * Drives the main settings screen the way an operator would, then checks both the file and the
 * server's behaviour. Pressing K opens ConfigScreen, the mode and persist controls are moved, the
 * deny/force tag switch is flipped, and Save closes the screen. The common TOML file is then
 * reloaded from disk to confirm all three values were written, and `/calrilia why` shows that the
 * server already evaluates in STRICT. One host serves the whole class: it is started once before
 * the test and stopped once after.
 */
package dev.calrilia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import dev.calrilia.client.ui.widgets.GlassButton;
import dev.calrilia.client.ui.widgets.GlassSegmented;
import dev.calrilia.client.ui.widgets.GlassToggle;
import dev.calrilia.testing.Play;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import standin.Host;

/** The main settings as an operator changes them: K, the mode, where edits go, a switch, Save. */
class ConfigScreenTest {

    /**
     * Static, so the single host started in start() and the file read after Save point at the same
     * game folder.
     */
    @TempDir
    static Path game;
    static Host host;

    @BeforeAll
    static void start() {
        host = Play.start(game);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void saveWritesTheCommonConfigAndTheServerActsOnIt() {
        Play.press(GLFW.GLFW_KEY_K);
        assertInstanceOf(ConfigScreen.class, Play.screen());
        // Picks index 0 of the three mode segments, which the file check below expects to be
        // STRICT.
        Play.segment(Play.widget(GlassSegmented.class, "Balanced"), 0, 3);
        // Picks index 1 of the two persist segments, which the file check expects to be DATAPACK.
        Play.segment(Play.widget(GlassSegmented.class, "TOML files"), 1, 2);
        Play.click(Play.widget(GlassToggle.class, "Deny/force tags"));
        Play.click(Play.widget(GlassButton.class, "Save"));
        // Save closes the screen, so a null screen shows the save went through rather than failing
        // in place.
        assertNull(Play.screen());

        // A new file config is loaded each time, so it reads what Save wrote to disk, not any
        // value held in memory.
        try (CommentedFileConfig toml = CommentedFileConfig.of(game.resolve("config/calrilia-3-common.toml"))) {
            toml.load();
            assertEquals("STRICT", toml.get("detection.mode").toString());
            assertEquals("DATAPACK", toml.get("persistence.persistMode").toString());
            assertEquals(false, toml.get("detection.useDenyTag"));
        }
        // An iron golem is no monster but deals attack damage: eligible in BALANCED, not in STRICT.
        List<String> why = host.command("/calrilia why minecraft:iron_golem");
        // An exact line match, including the four leading spaces, so any change to the command's
        // indentation fails this check.
        assertTrue(why.contains("    STRICT (current): not eligible  [fallthrough]"), why.toString());
        assertTrue(why.stream().anyMatch(l -> l.startsWith("NOT ELIGIBLE")), why.toString());
    }
}
