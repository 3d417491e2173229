/*
 * In a game without the stage mod, checks that the stage lists are saved from neither side. On the
 * client, the screen's Save button is inactive and clicking it sends nothing. On the server, a
 * HostStageCfgPacket sent directly is refused with a chat message, and the stage config file keeps
 * its text.
 */
package dev.calrilia.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import dev.calrilia.client.HostStageConfigScreen;
import dev.calrilia.client.ui.widgets.GlassButton;
import dev.calrilia.testing.Play;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Without GameStages the stage lists cannot be saved: the screen offers no Save, and the server refuses one. */
class HostStageCfgPacketTest {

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
    void withoutGameStagesTheStageListsAreNotSaved() throws Exception {
        Path stageConfig = game.resolve("saves/world/serverconfig/champions-gamestages.toml");
        // The file text before both attempts, compared at the end.
        String file = Files.readString(stageConfig);

        Play.open("Game stages");
        assertInstanceOf(HostStageConfigScreen.class, Play.screen());
        assertFalse(Play.widget(GlassButton.class, "Save").f_93623_);
        // Clicking the inactive Save yields no chat lines at all.
        assertEquals(List.of(), Play.clickAndRead("Save"));

        // The map sends entityStages as a single "entity;stage" string, which is refused before
        // anything is written.
        assertEquals(List.of("GameStages is not loaded on the server, so the stage lists cannot be saved."),
                Play.send(new HostStageCfgPacket(Map.of("entityStages", "minecraft:zombie;nether"))));
        assertEquals(file, Files.readString(stageConfig));
    }
}
