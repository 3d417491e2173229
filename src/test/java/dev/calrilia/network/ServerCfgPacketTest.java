/*
 * Sends a ServerCfgPacket that pairs one out-of-range or wrongly typed value with a valid
 * knockingMult. It checks that the reply names only the bad key, that the file keeps that key's
 * current value and that the good value is written. One game is shared by every row.
 */
package dev.calrilia.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calrilia.testing.Play;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import standin.Host;

/** A server-settings save with a value Champions cannot take: that one is named and kept, the rest saved. */
class ServerCfgPacketTest {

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

    /**
     * Each row gives the key, the bad value sent, and the value already in the file that must
     * survive.
     */
    @ParameterizedTest(name = "{0} = {1}")
    @CsvSource({
            "armorGrowth, 30.5, 2.0",      // above its range, 0 to 30
            "experienceGrowth, -1, 1",     // below its range, 0 to 1000
            "healthGrowth, NaN, 0.35",     // not a finite number
            "infestedAmount, 2.5, 2"})     // a fraction for a whole number
    void aValueChampionsCannotTakeIsNamedAndKeptWhileTheRestIsSaved(String key, String bad, String kept)
            throws Exception {
        Map<String, String> values = new LinkedHashMap<>();
        values.put(key, bad);
        // The packet key knockingMult is written to the file as knockingMultiplier, as the check
        // below shows.
        values.put("knockingMult", "7.5");

        assertEquals(List.of("Champions' server settings saved, except: " + key),
                Play.send(new ServerCfgPacket(values)));
        String saved = Files.readString(serverConfig);
        // The trailing newline pins the whole value, so "2.0" cannot match the start of a longer
        // number.
        assertTrue(saved.contains(key + " = " + kept + "\n"), saved);
        assertTrue(saved.contains("knockingMultiplier = 7.5\n"), saved);
    }
}
