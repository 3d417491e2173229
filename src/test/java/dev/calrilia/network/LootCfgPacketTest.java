/*
 * Sends LootCfgPacket edits into a running game and checks each refusal three ways: by its chat
 * reply, by the server config file's text and by the live lootDrops value, the last two unchanged.
 * refusedEdits supplies each bad edit together with its expected reply. The other test runs a
 * packet through enc and dec to show that the decoder refuses oversized input.
 */
package dev.calrilia.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.calrilia.testing.Play;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import standin.Host;

import top.theillusivec4.champions.common.config.ChampionsConfig;

/** What the server refuses in a loot edit, and that a refusal changes nothing. */
class LootCfgPacketTest {

    @TempDir
    static Path game;
    private static Path serverConfig;
    private static Host host;

    @BeforeAll
    static void start() {
        host = Play.start(game);
        serverConfig = game.resolve("saves/world/serverconfig/champions-server.toml");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    static Stream<Arguments> refusedEdits() {
        // The reply prefix. What follows it names the bad entries: for an unreadable line its
        // index counted from 0, so 1 for the second line, or else a tier's reason.
        String refused = "Loot edit refused, nothing was changed. Invalid entries: ";
        return Stream.of(
                Arguments.of("an unreadable line", LootCfgPacket.edit(
                        List.of("1;minecraft:diamond;1;false;1", "two;minecraft:emerald"), null, null, null),
                        refused + "1"),
                Arguments.of("a negative weight", LootCfgPacket.edit(
                        List.of("1;minecraft:diamond;1;false;5", "1;minecraft:emerald;1;false;-1"), null, null, null),
                        refused + "tier 1 has a negative weight (-1)"),
                Arguments.of("good drops with an unknown source", LootCfgPacket.edit(
                        List.of("1;minecraft:diamond;1;false;1"), "CHESTS", null, null),
                        "'CHESTS' is not a loot source this Champions version knows; nothing was changed."));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("refusedEdits")
    void anEditWithABadPartIsRefusedWholeAndThePlayerToldWhy(String what, LootCfgPacket edit, String reply)
            throws Exception {
        String file = Files.readString(serverConfig);
        // A copy of the live drops taken before the send, compared against the value after it.
        List<?> live = new ArrayList<>(ChampionsConfig.SERVER.lootDrops.get());

        assertEquals(List.of(reply), Play.send(edit));
        assertEquals(file, Files.readString(serverConfig));
        assertEquals(live, ChampionsConfig.SERVER.lootDrops.get());
    }

    @Test
    void aPacketWithAnOverlongLineOrTooManyLinesIsNotRead() {
        // 4097 copies of a valid line, so only the line count is out of bounds.
        List<String> tooMany = Collections.nCopies(4097, "1;minecraft:diamond");
        // The second line's id runs to 501 characters after minecraft:, so one line is too long
        // while the count stays small.
        List<String> overlong = List.of("1;minecraft:diamond", "1;minecraft:" + "a".repeat(501));
        for (List<String> drops : List.of(tooMany, overlong)) {
            FriendlyByteBuf out = new FriendlyByteBuf();
            // Encoding does not throw, so the sizes are checked by copying the bytes into a fresh
            // buffer and decoding them.
            LootCfgPacket.edit(drops, null, null, null).enc(out);
            assertThrows(IllegalArgumentException.class,
                    () -> LootCfgPacket.dec(new FriendlyByteBuf(out.toByteArray())));
        }
    }
}
