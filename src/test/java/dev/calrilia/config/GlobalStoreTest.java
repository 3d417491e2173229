package dev.calrilia.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GlobalStoreTest {

    private static final String ENTITIES = "champions-entities.toml";
    private static final String RANKS = "champions-ranks.toml";

    @TempDir
    Path game;

    @BeforeEach
    void gameFolder() {
        FMLPaths.setGameDir(game);
    }

    private static Map<String, Object> mob(String id, int maxTier) {
        return TomlEntries.entityEntry(id, null, maxTier, List.of(), List.of(), "BLACKLIST");
    }

    private static Map<String, Object> rank(int tier, int weight) {
        return TomlEntries.rankEntry(tier, tier, 1, weight, "#FFAA00", List.of(), List.of());
    }

    private static List<Map<String, Object>> tables(Path file, String key) {
        try (CommentedFileConfig config = CommentedFileConfig.of(file)) {
            config.load();
            assertEquals(7, (int) config.get("keep"));
            return TomlFileEdit.readTables(config, key);
        }
    }

    private static long files(Path dir) throws Exception {
        try (Stream<Path> list = Files.list(dir)) {
            return list.count();
        }
    }

    @Test
    void mergeUpsertsEntitiesEntryByEntryAndReplacesTheRankTable() throws Exception {
        Path serverconfig = Files.createDirectories(game.resolve("world/serverconfig"));
        Path worldEntities = serverconfig.resolve(ENTITIES);
        Path worldRanks = serverconfig.resolve(RANKS);
        Files.writeString(worldEntities, "keep = 7\n"
                + "[[entities]]\n\tentity = \"minecraft:zombie\"\n\tmaxTier = 1\n"
                + "[[entities]]\n\tentity = \"minecraft:spider\"\n\tmaxTier = 1\n"
                + "[[entities]]\n\tentity = \"minecraft:skeleton\"\n\tmaxTier = 1\n");
        Files.writeString(worldRanks, "keep = 7\n[[ranks]]\n\ttier = 9\n\tweight = 1\n");

        assertTrue(GlobalStore.isEmpty());
        GlobalStore.recordRemoval("minecraft:creeper");
        GlobalStore.recordEntities(List.of(mob("minecraft:zombie", 4), mob("minecraft:creeper", 2)),
                List.of("minecraft:skeleton"));
        GlobalStore.recordRanks(List.of(rank(1, 10), rank(2, 5)));
        assertFalse(GlobalStore.isEmpty());
        // Recording the creeper cancelled its earlier removal.
        assertEquals(List.of(mob("minecraft:zombie", 4), mob("minecraft:creeper", 2)), GlobalStore.entities());

        GlobalStore.mergeIntoWorld(worldEntities, ENTITIES, true);
        GlobalStore.mergeIntoWorld(worldRanks, RANKS, false);
        assertEquals(List.of(mob("minecraft:zombie", 4), Map.of("entity", "minecraft:spider", "maxTier", 1),
                mob("minecraft:creeper", 2)), tables(worldEntities, "entities"));
        assertEquals(List.of(rank(1, 10), rank(2, 5)), tables(worldRanks, "ranks"));

        // A second merge finds nothing to change and takes no further backup.
        Path backups = serverconfig.resolve(ConfigPaths.BACKUP_DIR);
        long before = files(backups);
        assertTrue(GlobalStore.mergeIntoWorld(worldEntities, ENTITIES, true).contains("already"));
        assertTrue(GlobalStore.mergeIntoWorld(worldRanks, RANKS, false).contains("already"));
        assertEquals(before, files(backups));
    }

    @Test
    void lootIsAbsentUntilRecorded() throws Exception {
        assertFalse(GlobalStore.recordedLoot().present());
        GlobalStore.recordLoot(List.of("1;minecraft:diamond;1;false;5"), null, true, false);
        GlobalStore.LootRecord loot = GlobalStore.recordedLoot();
        assertTrue(loot.present());
        assertEquals(List.of("1;minecraft:diamond;1;false;5"), loot.drops());
        assertEquals("", loot.source());
        assertTrue(loot.fakeLoot());
        assertFalse(loot.lootScaling());
    }
}
