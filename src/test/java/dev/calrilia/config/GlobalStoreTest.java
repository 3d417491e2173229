/*
 * Exercises GlobalStore directly, with FML's game directory pointed at the temporary folder. A
 * world starts with three entity tables and one rank table. The store records a creeper removal,
 * two entity entries with a skeleton removal, and two ranks. Both are then merged into the world's
 * files, with the flag true for the entity file and false for the rank file. A second merge of
 * both files must report that nothing changed and must add no backup.
 */
package dev.calrilia.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calrilia.testing.Play;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GlobalStoreTest {

    private static final String ENTITIES = "champions-entities.toml";
    private static final String RANKS = "champions-ranks.toml";

    @TempDir
    Path game;

    /**
     * minTier is passed as null, so the entry has no minTier key; the expected maps rely on this.
     */
    private static Map<String, Object> mob(String id, int maxTier) {
        return TomlEntries.entityEntry(id, null, maxTier, List.of(), List.of(), "BLACKLIST");
    }

    private static Map<String, Object> rank(int tier, int weight) {
        return TomlEntries.rankEntry(tier, tier, 1, weight, "#FFAA00", List.of(), List.of());
    }

    /**
     * Counts directory entries, closing the listing stream.
     */
    private static long files(Path dir) throws Exception {
        try (Stream<Path> list = Files.list(dir)) {
            return list.count();
        }
    }

    @Test
    void mergeUpsertsEntitiesEntryByEntryAndReplacesTheRankTable() throws Exception {
        // Set before the first GlobalStore call, so the store works under the temporary game
        // folder.
        FMLPaths.setGameDir(game);
        Path serverconfig = Files.createDirectories(game.resolve("world/serverconfig"));
        Path worldEntities = serverconfig.resolve(ENTITIES);
        Path worldRanks = serverconfig.resolve(RANKS);
        Files.writeString(worldEntities, "[[entities]]\n\tentity = \"minecraft:zombie\"\n\tmaxTier = 1\n"
                + "[[entities]]\n\tentity = \"minecraft:spider\"\n\tmaxTier = 1\n"
                + "[[entities]]\n\tentity = \"minecraft:skeleton\"\n\tmaxTier = 1\n");
        Files.writeString(worldRanks, "[[ranks]]\n\ttier = 9\n\tweight = 1\n");

        GlobalStore.recordRemoval("minecraft:creeper");
        GlobalStore.recordEntities(List.of(mob("minecraft:zombie", 4), mob("minecraft:creeper", 2)),
                List.of("minecraft:skeleton"));
        GlobalStore.recordRanks(List.of(rank(1, 10), rank(2, 5)));

        // Expected entities afterwards: zombie replaced in place with maxTier 4, spider untouched
        // with only its two keys, skeleton removed, creeper appended last.
        GlobalStore.mergeIntoWorld(worldEntities, ENTITIES, true);
        GlobalStore.mergeIntoWorld(worldRanks, RANKS, false);
        // Recording the creeper cancelled its earlier removal; the skeleton's removal reaches the world.
        assertEquals(List.of(mob("minecraft:zombie", 4), Map.of("entity", "minecraft:spider", "maxTier", 1),
                mob("minecraft:creeper", 2)), Play.tables(worldEntities, "entities"));

        // A second merge finds nothing to change and takes no further backup.
        Path backups = serverconfig.resolve(ConfigPaths.BACKUP_DIR);
        // Listing this directory only succeeds if the first merges created it, so they must have
        // taken a backup.
        long before = files(backups);
        // The returned message contains "already" when the world already matches the store.
        assertTrue(GlobalStore.mergeIntoWorld(worldEntities, ENTITIES, true).contains("already"));
        assertTrue(GlobalStore.mergeIntoWorld(worldRanks, RANKS, false).contains("already"));
        assertEquals(before, files(backups));
    }
}
