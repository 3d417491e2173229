package dev.calrilia.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calrilia.config.PersistMode;
import dev.calrilia.detect.Mode;
import dev.calrilia.testing.Play;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import standin.Chat;
import standin.Host;

/**
 * The main settings' save as the server takes it: refused from a player who may not edit, refused
 * whole when its boss cap is out of range, and able to close the op-only gate on its own sender.
 */
class CommonCfgPacketTest {

    static final String REFUSED = "You may not edit the Champions settings on this server.";

    @TempDir
    static Path games;
    static Host host;

    @AfterAll
    static void stop() {
        host.stop();
    }

    static CommonCfgPacket settings(int bossCap, boolean opOnlyEditor) {
        return new CommonCfgPacket(true, false, true, true, bossCap, Mode.STRICT, PersistMode.TOML,
                opOnlyEditor, false, true);
    }

    static String common(Path game) throws Exception {
        return Files.readString(game.resolve("config/calrilia-3-common.toml"));
    }

    @Test
    void onlyAnEditorSavesAndAnOwnerMayCloseTheGateOnThemself() throws Exception {
        Path game = games.resolve("op-only");
        host = Play.start(game, new Host.Options("world", 0, false, true));
        String before = common(game);
        assertEquals(List.of(REFUSED), Play.send(settings(2, false)));
        assertEquals(before, common(game));
        host.stop();

        // Not op-only: the single-player owner may edit.
        game = games.resolve("owner");
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/calrilia-3-common.toml"), "[editor]\n\topOnlyEditor = false\n");
        host = Play.start(game, new Host.Options("world", 0, false, true));
        before = common(game);
        // A cap above 5 fails to decode, so nothing of the edit is applied.
        assertEquals(List.of(), Play.send(settings(9, false)));
        assertEquals(before, common(game));

        assertEquals(List.of(), Play.send(settings(3, true)));
        String saved = common(game);
        assertTrue(saved.contains("mode = \"STRICT\"") && saved.contains("bossCap = 3")
                && saved.contains("opOnlyEditor = true"), saved);
        // The gate is closed at once: the owner, no operator, is refused and K tells why.
        assertEquals(List.of(REFUSED), Play.send(settings(3, false)));
        int chat = Chat.lines().size();
        Play.press(GLFW.GLFW_KEY_K);
        assertEquals(List.of("Only operators may open the Champions editor."),
                Chat.lines().subList(chat, Chat.lines().size()));
    }
}
