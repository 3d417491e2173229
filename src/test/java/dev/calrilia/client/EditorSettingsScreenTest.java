/*
 * Opens the editor settings screen through its gear button and clicks its two switches in turn.
 * After each click the client TOML is reloaded from disk, which shows that every flip is saved at
 * once, not when the screen closes. The client file starts with both previews on.
 */
package dev.calrilia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import dev.calrilia.client.ui.widgets.GlassToggle;
import dev.calrilia.testing.Play;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** The editor preferences behind the gear: each switch is in the client file as soon as it flips. */
class EditorSettingsScreenTest {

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

    /** rotatePreviews and gridPreviews as the client file holds them now. */
    static List<Object> clientFile() {
        // Loads from disk on every call, so each assertion sees whatever the screen has written
        // since the previous read.
        try (CommentedFileConfig toml = CommentedFileConfig.of(game.resolve("config/calrilia-3-client.toml"))) {
            toml.load();
            // Returned in a fixed order, rotatePreviews then gridPreviews, so the expected lists
            // below read the same way.
            return List.of(toml.get("editor.rotatePreviews"), toml.get("editor.gridPreviews"));
        }
    }

    @Test
    void eachSwitchIsWrittenToTheClientFileAtOnce() {
        // The gear sign is the caption of the button that opens the settings.
        Play.open("\u2699");
        assertInstanceOf(EditorSettingsScreen.class, Play.screen());
        // The switches in widget order; the assertions rely on the first being rotatePreviews and
        // the second gridPreviews.
        List<AbstractWidget> switches = Play.widgets().stream().filter(w -> w instanceof GlassToggle).toList();
        assertEquals(List.of(true, true), clientFile());

        // Each click changes only its own field, so the other value stays as it was.
        Play.click(switches.get(0));
        assertEquals(List.of(false, true), clientFile());
        Play.click(switches.get(1));
        assertEquals(List.of(false, false), clientFile());
    }
}
