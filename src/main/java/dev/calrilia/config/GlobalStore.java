package dev.calrilia.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import dev.calrilia.CalriLia;
import dev.calrilia.compat.Compat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;

/**
 * The record of editor changes kept for worlds created later, in {@code config/calrilia/}.
 *
 * <p>Champions' entity and rank files are server configs, scoped to one world. While
 * {@code applyGlobally} is on, every entity, rank and loot edit is also recorded here, and
 * {@link dev.calrilia.ServerHandler} merges the record into each world when it starts or
 * reloads. Three files, each written through {@link ConfigWriter} with a backup:
 *
 * <ul>
 *   <li>{@code champions-entities.toml}: the recorded {@code [[entities]]} tables, in
 *       Champions' own shape, plus {@code removedEntities}, the ids whose entries were
 *       removed;</li>
 *   <li>{@code champions-ranks.toml}: the last recorded {@code [[ranks]]} table, in the
 *       weight schema;</li>
 *   <li>{@code loot.toml}: {@code lootDrops}, {@code lootSource}, {@code fakeLoot} and
 *       {@code lootScaling}.</li>
 * </ul>
 *
 * <p>A recorded entity entry replaces an earlier one for the same id and cancels its
 * removal; a removal drops the recorded entry.
 */
public final class GlobalStore {

    /** The store's directory under {@code config/}. */
    private static final String DIR = "calrilia";

    private static final String ENTITIES_FILE = "champions-entities.toml";
    private static final String RANKS_FILE = "champions-ranks.toml";
    private static final String LOOT_FILE = "loot.toml";

    /** The ids whose entries were removed, so a merge removes them from each world too. */
    private static final String REMOVED = "removedEntities";

    private static final String LOOT_DROPS = "lootDrops";
    private static final String LOOT_SOURCE = "lootSource";
    private static final String FAKE_LOOT = "fakeLoot";
    private static final String LOOT_SCALING = "lootScaling";

    /**
     * The recorded loot settings.
     *
     * @param source  Champions' loot-source name; empty when none was recorded
     * @param present false when nothing is recorded; the other components are then empty or
     *                false
     */
    public record LootRecord(List<String> drops, String source, boolean fakeLoot, boolean lootScaling,
                             boolean present) {

        /** A null list is read as empty and a null source as empty. */
        public LootRecord {
            drops = List.copyOf(TomlEntries.strings(drops));
            source = source == null ? "" : source;
        }
    }

    private static final LootRecord NOTHING = new LootRecord(List.of(), "", false, false, false);

    private GlobalStore() {
    }

    /**
     * True when nothing is recorded. A store that cannot be read is not reported as empty, so
     * the merge that follows logs the failure. Never throws.
     */
    public static synchronized boolean isEmpty() {
        try {
            boolean noEntities = read(ENTITIES_FILE, c -> TomlFileEdit.readTables(c, TomlFileEdit.ENTITIES).isEmpty()
                    && removals(c).isEmpty());
            boolean noRanks = read(RANKS_FILE, c -> TomlFileEdit.readTables(c, TomlFileEdit.RANKS).isEmpty());
            return noEntities && noRanks && !Files.exists(store(LOOT_FILE));
        } catch (Throwable t) {
            // The path is not resolved again here: resolving it may be what failed.
            CalriLia.LOGGER.error("could not read the global record in config/{}/", DIR, t);
            return false;
        }
    }

    /**
     * The world's own copy of a Champions file, {@code <world>/serverconfig/<fileName>}.
     *
     * @return the path, or null when there is no server or its world cannot be resolved
     */
    public static Path worldFile(MinecraftServer server, String fileName) {
        return ConfigPaths.worldScoped(server, fileName);
    }

    /** The recorded entity entries. */
    public static synchronized List<Map<String, Object>> entities() {
        return read(ENTITIES_FILE, c -> TomlFileEdit.readTables(c, TomlFileEdit.ENTITIES));
    }

    /** The recorded rank table, empty when none was recorded. */
    public static synchronized List<Map<String, Object>> ranks() {
        return read(RANKS_FILE, c -> TomlFileEdit.readTables(c, TomlFileEdit.RANKS));
    }

    /** The recorded loot settings; {@code present() == false} when none are. Never throws. */
    public static synchronized LootRecord recordedLoot() {
        try {
            if (!Files.exists(store(LOOT_FILE))) {
                return NOTHING;
            }
            return read(LOOT_FILE, c -> new LootRecord(
                    c.get(LOOT_DROPS) instanceof List<?> drops ? TomlEntries.strings(drops) : List.of(),
                    c.get(LOOT_SOURCE) instanceof String source ? source : "",
                    Boolean.TRUE.equals(c.get(FAKE_LOOT)),
                    Boolean.TRUE.equals(c.get(LOOT_SCALING)),
                    true));
        } catch (Throwable t) {
            CalriLia.LOGGER.error("could not read the recorded loot settings in config/{}/{}", DIR, LOOT_FILE, t);
            return NOTHING;
        }
    }

    /** Records one entity entry, replacing any earlier one for its id. */
    public static synchronized void recordEntity(Map<String, Object> entry) throws IOException {
        recordEntities(List.of(entry), List.of());
    }

    /** Records that the entry for {@code entityId} was removed. */
    public static synchronized void recordRemoval(String entityId) throws IOException {
        recordEntities(List.of(), List.of(entityId));
    }

    /** Records a batch of entity entries and removals in one write, entries first. */
    public static synchronized void recordEntities(List<Map<String, Object>> upserts, List<String> removals)
            throws IOException {
        edit(ENTITIES_FILE, c -> {
            List<String> removed = new ArrayList<>(removals(c));
            for (Map<String, Object> entry : upserts) {
                String id = idOf(entry);
                TomlFileEdit.upsertEntity(c, id, entry);
                removed.remove(id);
            }
            for (String id : removals) {
                TomlFileEdit.upsertEntity(c, id, null);
                if (!removed.contains(id)) {
                    removed.add(id);
                }
            }
            c.set(REMOVED, removed);
            c.setComment(TomlFileEdit.ENTITIES,
                    " Entity entries recorded by Champions Optimization, merged into each world as it starts.");
            c.setComment(REMOVED, " Entity ids whose entries are removed from each world as it starts.");
        });
    }

    /** Records a whole rank table, replacing the recorded one. */
    public static synchronized void recordRanks(List<Map<String, Object>> ranks) throws IOException {
        edit(RANKS_FILE, c -> {
            TomlFileEdit.replaceRanks(c, ranks);
            c.setComment(TomlFileEdit.RANKS,
                    " The rank table recorded by Champions Optimization; it replaces each world's as it starts.");
        });
    }

    /** Records the loot settings, replacing the recorded ones. A null source is recorded as none. */
    public static synchronized void recordLoot(List<String> drops, String source, boolean fakeLoot,
                                               boolean lootScaling) throws IOException {
        edit(LOOT_FILE, c -> {
            c.set(LOOT_DROPS, TomlEntries.strings(drops));
            c.set(LOOT_SOURCE, source == null ? "" : source);
            c.set(FAKE_LOOT, fakeLoot);
            c.set(LOOT_SCALING, lootScaling);
            c.setComment(LOOT_DROPS, " Loot settings recorded by Champions Optimization, applied to each world as it starts.");
        });
    }

    /**
     * Merges the record into a world's Champions file: with {@code entityLevel}, each recorded
     * entity entry is added or updated and each recorded removal applied, and every other entry
     * stays; otherwise the recorded rank table replaces the world's. The rest of the file is
     * kept. Nothing is written, and no backup taken, when the file already matches.
     *
     * @return a one-line summary for the log. Never throws; a failure is logged and summarised.
     */
    public static synchronized String mergeIntoWorld(Path worldFile, String fileName, boolean entityLevel) {
        String what = entityLevel ? "entity entries" : "rank table";
        try {
            if (worldFile == null) {
                return "no world file to merge the recorded " + what + " into";
            }
            return entityLevel ? mergeEntities(worldFile, fileName) : mergeRanks(worldFile, fileName);
        } catch (Throwable t) {
            CalriLia.LOGGER.error("could not merge the recorded {} into {}", what, worldFile, t);
            return "could not merge the recorded " + what + " into " + fileName + ": " + t;
        }
    }

    private static String mergeEntities(Path worldFile, String fileName) throws IOException {
        List<Map<String, Object>> upserts = new ArrayList<>();
        for (Map<String, Object> entry : entities()) {
            // An entry without an id cannot be matched to anything in the world.
            if (entry.get(TomlEntries.ENTITY) instanceof String) {
                upserts.add(entry);
            }
        }
        List<String> removals = read(ENTITIES_FILE, GlobalStore::removals);
        if (upserts.isEmpty() && removals.isEmpty()) {
            return "no recorded entity entries for " + fileName;
        }

        List<Map<String, Object>> current = readWorld(worldFile, TomlFileEdit.ENTITIES);
        List<Map<String, Object>> merged = current;
        for (Map<String, Object> entry : upserts) {
            merged = TomlEntries.upsert(merged, idOf(entry), entry);
        }
        for (String id : removals) {
            merged = TomlEntries.upsert(merged, id, null);
        }
        String counts = upserts.size() + " recorded entit" + (upserts.size() == 1 ? "y" : "ies")
                + " and " + removals.size() + " removal" + (removals.size() == 1 ? "" : "s");
        if (merged.equals(current)) {
            return "the " + counts + " are already applied to " + fileName;
        }
        ConfigWriter.editInPlace(worldFile, fileName, c -> {
            for (Map<String, Object> entry : upserts) {
                TomlFileEdit.upsertEntity(c, idOf(entry), entry);
            }
            for (String id : removals) {
                TomlFileEdit.upsertEntity(c, id, null);
            }
        });
        return "merged " + counts + " into " + worldFile;
    }

    private static String mergeRanks(Path worldFile, String fileName) throws IOException {
        List<Map<String, Object>> stored = ranks();
        if (stored.isEmpty()) {
            return "no recorded rank table for " + fileName;
        }
        List<Map<String, Object>> wanted = Compat.ranksUseWeightSchema() ? stored : toLegacySchema(stored);
        if (wanted.equals(readWorld(worldFile, TomlFileEdit.RANKS))) {
            return "the recorded rank table is already in " + fileName;
        }
        ConfigWriter.editInPlace(worldFile, fileName, c -> TomlFileEdit.replaceRanks(c, wanted));
        return "replaced the rank table in " + worldFile + " with the " + wanted.size() + " recorded rank"
                + (wanted.size() == 1 ? "" : "s");
    }

    /**
     * The recorded ranks in the schema of Champions 2.1.7 and older, as {@code RankCfgPacket}
     * writes it there: an integer colour, white when unreadable, and each rank's share of the
     * total weight as its {@code chance}.
     */
    private static List<Map<String, Object>> toLegacySchema(List<Map<String, Object>> ranks) {
        List<Integer> weights = new ArrayList<>(ranks.size());
        for (Map<String, Object> rank : ranks) {
            weights.add(rank.get("weight") instanceof Number n ? n.intValue() : 0);
        }
        List<Double> chances = RankSchema.weightsToChances(weights);
        List<Map<String, Object>> out = new ArrayList<>(ranks.size());
        for (int i = 0; i < ranks.size(); i++) {
            Map<String, Object> legacy = new LinkedHashMap<>();
            for (Map.Entry<String, Object> field : ranks.get(i).entrySet()) {
                if ("weight".equals(field.getKey())) {
                    legacy.put("chance", chances.get(i));
                } else if ("defaultColor".equals(field.getKey())) {
                    Integer color = RankSchema.colorToLegacyInt(String.valueOf(field.getValue()));
                    legacy.put("defaultColor", color == null ? 0xFFFFFF : color);
                } else {
                    legacy.put(field.getKey(), field.getValue());
                }
            }
            out.add(legacy);
        }
        return out;
    }

    /** The directory {@code config/calrilia/}. */
    private static Path dir() {
        return ConfigPaths.instanceScoped(DIR);
    }

    private static Path store(String fileName) {
        return dir().resolve(fileName);
    }

    /** Reads a store file; a missing file reads as an empty config. */
    private static <T> T read(String fileName, Function<UnmodifiableConfig, T> reader) {
        Path file = store(fileName);
        if (!Files.exists(file)) {
            return reader.apply(CommentedConfig.inMemory());
        }
        try (CommentedFileConfig config = CommentedFileConfig.of(file)) {
            config.load();
            return reader.apply(config);
        }
    }

    /** A world file's array of tables; a missing file holds none. */
    private static List<Map<String, Object>> readWorld(Path worldFile, String key) {
        if (!Files.exists(worldFile)) {
            return List.of();
        }
        try (CommentedFileConfig config = CommentedFileConfig.of(worldFile)) {
            config.load();
            return TomlFileEdit.readTables(config, key);
        }
    }

    private static void edit(String fileName, Consumer<CommentedFileConfig> edit) throws IOException {
        ConfigWriter.editInPlace(store(fileName), fileName, edit);
    }

    private static List<String> removals(UnmodifiableConfig config) {
        return config.get(REMOVED) instanceof List<?> ids ? TomlEntries.strings(ids) : List.of();
    }

    private static String idOf(Map<String, Object> entry) {
        if (entry != null && entry.get(TomlEntries.ENTITY) instanceof String id && !id.isBlank()) {
            return id;
        }
        throw new IllegalArgumentException("an entity entry without an entity id: " + entry);
    }
}
