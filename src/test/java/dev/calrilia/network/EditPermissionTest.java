/*
 * Starts two games under one temporary directory and checks who may save through editor packets.
 * The first game uses the default config, so every kind of edit packet is refused and the three
 * files keep their text. The second writes opOnlyEditor = false first, so the owner can save. Then
 * the owner sends a CommonCfgPacket that closes the gate again and is refused from then on. files
 * joins the three files that are compared before and after.
 */
package dev.calrilia.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calrilia.config.PersistMode;
import dev.calrilia.detect.Mode;
import dev.calrilia.testing.Play;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import standin.Chat;
import standin.Host;

/**
 * Who may save through the editor: with {@code opOnlyEditor} on (the default) a player below
 * operator level 2 is refused every edit; with it off, the owner of a single-player world may
 * edit without being an operator, and may close the gate on themself.
 */
class EditPermissionTest {

    static final String REFUSED = "You may not edit the Champions settings on this server.";

    @TempDir
    static Path games;
    /**
     * Reassigned for the second game. The first host is stopped inside the test, so stop only
     * stops the last one started.
     */
    static Host host;

    @AfterAll
    static void stop() {
        host.stop();
    }

    static MobCfgPacket zombieEdit() {
        return new MobCfgPacket(new ResourceLocation("minecraft:zombie"), false, 1, 2, new ArrayList<>(),
                new ArrayList<>(), "BLACKLIST");
    }

    static CommonCfgPacket settings(int bossCap, boolean opOnlyEditor) {
        // Only bossCap and opOnlyEditor vary. The other arguments stay fixed, including
        // Mode.STRICT and PersistMode.TOML, which the later file check looks for.
        return new CommonCfgPacket(true, false, true, true, bossCap, Mode.STRICT, PersistMode.TOML,
                opOnlyEditor, false, true);
    }

    static String files(Path game) throws Exception {
        // Joining the three files into one string lets a single equality show that none of them
        // changed.
        return Files.readString(game.resolve("saves/world/serverconfig/champions-entities.toml"))
                + Files.readString(game.resolve("saves/world/serverconfig/champions-ranks.toml"))
                + Files.readString(game.resolve("config/calrilia-3-common.toml"));
    }

    @Test
    void opOnlyEditorRefusesANonOperatorAndOtherwiseTheOwnerEditsAndMayCloseTheGate() throws Exception {
        Path game = games.resolve("op-only");
        host = Play.start(game, new Host.Options("world", 0, false, true));
        String before = files(game);
        assertEquals(List.of(REFUSED), Play.send(zombieEdit()));
        assertEquals(List.of(REFUSED), Play.send(new BatchMobCfgPacket(List.of(new BatchMobCfgPacket.Entry(
                new ResourceLocation("minecraft:zombie"), true, null, null, new ArrayList<>(), new ArrayList<>(),
                "KEEP")))));
        assertEquals(List.of(REFUSED), Play.send(new RankCfgPacket(new ArrayList<>(List.of(
                new RankCfgPacket.RankData(1, 1, 1, 1, "#FFFFFF", new ArrayList<>(), new ArrayList<>()))))));
        // Even the settings packet that would open the gate is refused while the gate is closed.
        assertEquals(List.of(REFUSED), Play.send(settings(2, false)));
        assertEquals(before, files(game));
        host.stop();

        game = games.resolve("owner");
        Files.createDirectories(game.resolve("config"));
        // Written before the start, so the owner can edit from the very first packet.
        Files.writeString(game.resolve("config/calrilia-3-common.toml"), "[editor]\n\topOnlyEditor = false\n");
        host = Play.start(game, new Host.Options("world", 0, false, true));
        assertEquals("Saved the settings of minecraft:zombie.", Play.send(zombieEdit()).get(0));

        // A cap above 5 fails to decode, so nothing of the settings is applied.
        String common = Files.readString(game.resolve("config/calrilia-3-common.toml"));
        // No chat reply comes back, and the file text is identical.
        assertEquals(List.of(), Play.send(settings(9, false)));
        assertEquals(common, Files.readString(game.resolve("config/calrilia-3-common.toml")));

        // A valid settings save also replies nothing. The file then holds the mode, bossCap 3 and
        // the closed gate.
        assertEquals(List.of(), Play.send(settings(3, true)));
        common = Files.readString(game.resolve("config/calrilia-3-common.toml"));
        assertTrue(common.contains("mode = \"STRICT\"") && common.contains("bossCap = 3")
                && common.contains("opOnlyEditor = true"), common);
        // The gate is closed at once: the owner, no operator, is refused and K tells why.
        assertEquals(List.of(REFUSED), Play.send(settings(3, false)));
        // The chat size before the key press, so only the lines that K adds are compared.
        int chat = Chat.lines().size();
        Play.press(GLFW.GLFW_KEY_K);
        assertEquals(List.of("Only operators may open the Champions editor."),
                Chat.lines().subList(chat, Chat.lines().size()));
    }
}
