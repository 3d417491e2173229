/*
 * Checks that TomlFileEdit changes only the array of tables it targets in a Night Config
 * CommentedFileConfig. The flag value, the other array of tables and the leading comment must all
 * survive. The edit helper writes a fresh copy of FILE, loads it, applies the change, saves it and
 * checks the comment is still there. It then returns a newly loaded config, which the caller must
 * close.
 */
package dev.calrilia.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TomlFileEditTest {

    /**
     * One comment, one plain value, two entity tables and one rank table, so each edit has other
     * content it must leave alone.
     */
    private static final String FILE = "# kept comment\n"
            + "flag = true\n"
            + "[[entities]]\n\tentity = \"minecraft:zombie\"\n\tmaxTier = 2\n"
            + "[[entities]]\n\tentity = \"minecraft:skeleton\"\n\tminTier = 1\n"
            + "[[ranks]]\n\ttier = 1\n\tweight = 5\n\tdefaultColor = \"#FFFFFF\"\n";

    @TempDir
    Path dir;

    private CommentedFileConfig edit(Consumer<CommentedFileConfig> edit) throws Exception {
        Path file = dir.resolve("champions.toml");
        Files.writeString(file, FILE);
        // The first config is closed after saving, so the file is written in full before it is
        // read again.
        try (CommentedFileConfig config = CommentedFileConfig.of(file)) {
            config.load();
            edit.accept(config);
            config.save();
        }
        assertTrue(Files.readString(file).contains("# kept comment"));
        // Left open on purpose; each test closes it through its own try-with-resources.
        CommentedFileConfig reread = CommentedFileConfig.of(file);
        reread.load();
        return reread;
    }

    @Test
    void entityUpsertKeepsTheRestOfTheFile() throws Exception {
        Map<String, Object> creeper = TomlEntries.entityEntry("minecraft:creeper", 1, 3, List.of(), List.of(), "WHITELIST");
        Map<String, Object> zombie = TomlEntries.entityEntry("minecraft:zombie", null, 4, List.of(), List.of(), "BLACKLIST");
        try (CommentedFileConfig config = edit(c -> {
            // Zombie is replaced in place, creeper is appended and skeleton is removed, which
            // leaves zombie then creeper.
            TomlFileEdit.upsertEntity(c, "minecraft:zombie", zombie);
            TomlFileEdit.upsertEntity(c, "minecraft:creeper", creeper);
            TomlFileEdit.upsertEntity(c, "minecraft:skeleton", null);
        })) {
            assertEquals(true, config.get("flag"));
            // readTables returns maps equal to the ones written, so every entityEntry value must
            // come back unchanged through TOML.
            assertEquals(List.of(zombie, creeper), TomlFileEdit.readTables(config, "entities"));
            assertEquals(1, TomlFileEdit.readTables(config, "ranks").size());
        }
    }

    @Test
    void rankReplacementKeepsTheRestOfTheFile() throws Exception {
        List<Map<String, Object>> ranks = List.of(
                TomlEntries.rankEntry(1, 1, 1, 10, "#AA0000", List.of("minecraft:speed;0"), List.of()),
                TomlEntries.rankEntry(2, 2, 2, 5, "#00AA00", List.of(), List.of("champions:molten")));
        // The single rank table is replaced by the two given, and the two entity tables stay as
        // they were.
        try (CommentedFileConfig config = edit(c -> TomlFileEdit.replaceRanks(c, ranks))) {
            assertEquals(true, config.get("flag"));
            assertEquals(2, TomlFileEdit.readTables(config, "entities").size());
            assertEquals(ranks, TomlFileEdit.readTables(config, "ranks"));
        }
    }
}
