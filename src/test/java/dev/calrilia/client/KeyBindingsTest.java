package dev.calrilia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mojang.authlib.GameProfile;

import dev.calrilia.network.CfgNet;
import dev.calrilia.testing.Play;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import standin.Chat;
import standin.Host;

/**
 * K opens the editor for a player who may edit; one who may not reads why in chat instead: the
 * op-only line while the editor is limited to operators, otherwise that they are not permitted.
 */
class KeyBindingsTest {

    @TempDir
    static Path games;
    static Host host;

    @AfterAll
    static void stop() {
        host.stop();
    }

    /** Presses K in game and returns the chat lines it produced. */
    static List<String> pressK() {
        int before = host.call(() -> Chat.lines().size());
        Play.press(GLFW.GLFW_KEY_K);
        return host.call(() -> List.copyOf(Chat.lines().subList(before, Chat.lines().size())));
    }

    @Test
    void kOpensTheEditorOnlyForAPlayerWhoMayEdit() throws Exception {
        // Not an operator, the editor op-only (the default).
        host = Play.start(games.resolve("op-only"), new Host.Options("world", 0, false, true));
        assertEquals(List.of("Only operators may open the Champions editor."), pressK());
        assertNull(Play.screen());
        host.stop();

        // Not op-only: the owner of the single-player world may edit without being an operator.
        Path game = games.resolve("open");
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/calrilia-3-common.toml"), "[editor]\n\topOnlyEditor = false\n");
        host = Play.start(game, new Host.Options("world", 0, false, true));
        assertEquals(List.of(), pressK());
        assertInstanceOf(ConfigScreen.class, Play.screen());
        Play.press(GLFW.GLFW_KEY_ESCAPE);
        assertNull(Play.screen());

        // A guest in someone else's world is neither operator nor owner; the client asks again
        // for its access, as it does after a dimension change.
        host.call(() -> {
            host.server().setSingleplayerProfile(new GameProfile(
                    UUID.nameUUIDFromBytes("OfflinePlayer:Owner".getBytes(StandardCharsets.UTF_8)), "Owner"));
            CfgNet.sendAccessRequest();
            return null;
        });
        assertEquals(List.of("You may not edit the Champions settings on this server."), pressK());
        assertNull(Play.screen());
    }
}
