/*
 * Writes a legacy calrilia-common.toml into config, starts a host, and checks the carried-over
 * settings. A calrilia-3-common.toml must be written, and the legacy file must be left exactly as
 * it was. Config must report the legacy mode, mob list, persistence mode and applyGlobally.
 * bossCap 9 is not carried over as written: it becomes 5 both in the new file and in
 * Config.bossCap.
 */
package dev.calrilia.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calrilia.Config;
import dev.calrilia.detect.Mode;
import dev.calrilia.testing.Play;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** A legacy {@code config/calrilia-common.toml} is carried over into the new file when the game starts. */
class MigrationJobTest {

    /**
     * The mode is lower case here, yet Config.mode must read it as Mode.STRICT.
     */
    static final String LEGACY = "[detection]\n"
            + "\tmode = \"strict\"\n"
            + "\tmobInclude = [\"minecraft:cow\"]\n"
            + "[boss]\n"
            + "\tbossCap = 9\n"
            + "[persistence]\n"
            + "\tpersistMode = \"DATAPACK\"\n"
            + "\tapplyGlobally = false\n";

    @TempDir
    static Path game;
    static Host host;

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void legacySettingsAreCarriedIntoTheNewFileAndInForce() throws Exception {
        Path config = Files.createDirectories(game.resolve("config"));
        Files.writeString(config.resolve("calrilia-common.toml"), LEGACY);

        host = Play.start(game);

        // The legacy bossCap of 9 must not reach the new file; 5 is written instead.
        assertTrue(Files.readString(config.resolve("calrilia-3-common.toml")).contains("bossCap = 5"));
        // The legacy file is read but never rewritten.
        assertEquals(LEGACY, Files.readString(config.resolve("calrilia-common.toml")));
        assertEquals(Mode.STRICT, host.call(Config::mode));
        assertEquals(List.of("minecraft:cow"), host.call(() -> List.copyOf(Config.VALUES.mobInclude.get())));
        assertEquals(5, (int) host.call(Config::bossCap));
        assertEquals(PersistMode.DATAPACK, host.call(Config::persistMode));
        assertFalse(host.call(Config::applyGlobally));
    }
}
