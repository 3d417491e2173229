package dev.calrilia.config;

import com.electronwill.nightconfig.core.CommentedConfig;

import dev.calrilia.CalriLia;
import dev.calrilia.compat.ChampionReload;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import top.theillusivec4.champions.common.config.ChampionsConfig;
import top.theillusivec4.champions.common.rank.RankManager;
import top.theillusivec4.champions.common.util.EntityManager;

/**
 * Writes the Champions configuration into the generated data pack
 * {@code datapacks/calrilia/} and applies it to Champions'
 * in-memory caches, so a change takes effect without a server restart.
 *
 * <p>The entity and rank lists are written as JSON under
 * {@code data/calrilia/champions/}, in the pack's own namespace, and
 * reach Champions only through its {@code transform…} methods followed by
 * {@code buildEntitySettings()} / {@code buildRanks()}.
 *
 * <p>The document is held as a {@link PackDocument} of entries; it is turned into
 * Champions' {@code CommentedConfig} values only at the moment of the cache rebuild.
 */
public final class DatapackRuntime {

    /** The pack directory name; also its namespace, so it cannot collide with another mod's pack. */
    public static final String PACK_NAME = "calrilia";

    /** The {@code pack_format} written to {@code pack.mcmeta}. */
    private static final int PACK_FORMAT = 15;

    /**
     * The path is relative to the pack root, so every data file sits in the pack's own namespace.
     */
    private static final String DATA_DIR = "data/" + PACK_NAME + "/champions";

    private DatapackRuntime() {
    }

    public static Path packRoot(MinecraftServer server) {
        // Every pack path is derived from this root, so entitiesFile and ranksFile always move
        // with it.
        return server.m_129843_(LevelResource.f_78182_).resolve("datapacks").resolve(PACK_NAME);
    }

    private static Path entitiesFile(MinecraftServer server) {
        return packRoot(server).resolve(DATA_DIR).resolve("champions_entities.json");
    }

    private static Path ranksFile(MinecraftServer server) {
        return packRoot(server).resolve(DATA_DIR).resolve("champions_ranks.json");
    }

    /**
     * Writes the full pack scaffold ({@code pack.mcmeta} included) and the current
     * entity/rank lists, creating {@code datapacks/calrilia/} if needed.
     */
    public static void write(MinecraftServer server, PackDocument document) throws IOException {
        Path root = packRoot(server);
        // Creating DATA_DIR also creates its parent directories.
        Files.createDirectories(root.resolve(DATA_DIR));
        Files.createDirectories(root.resolve("data/" + PACK_NAME));
        // Each file is replaced atomically on its own, but not as a group. A failure after
        // pack.mcmeta or after the entities file leaves the earlier files new and the later ones
        // as they were.
        writeAtomically(root.resolve("pack.mcmeta"), PackDocument.packMcmeta(PACK_FORMAT));
        writeAtomically(entitiesFile(server), document.entitiesJson());
        writeAtomically(ranksFile(server), document.ranksJson());
    }

    /** Reads the entity/rank lists back from the generated pack, or an empty document. */
    public static PackDocument read(MinecraftServer server) {
        // The readable flag is dropped here, so a partially parsed file yields only its salvaged
        // entries. Before writing back, use readForWrite.
        return readStrict(server).document();
    }

    /**
     * The pack document together with what it makes of the files it read.
     *
     * @param readable false when either file could not be read or did not parse
     *                 completely -- use this flag, never an emptiness check, to know
     *                 whether it is safe to overwrite from it.
     */
    public record Read(PackDocument document, boolean readable) {
    }

    /** Thrown when an edit would otherwise overwrite a file it could not read. */
    public static class UnreadableException extends IOException {
        public UnreadableException(String message) {
            super(message);
        }
    }

    /**
     * {@link #readStrict}, refusing a result that is not readable enough to write back
     * from, since merging an edit over a partial read would discard the rest of the file.
     */
    public static Read readForWrite(MinecraftServer server) throws UnreadableException {
        Read read = readStrict(server);
        // A missing file counts as readable and empty, so a fresh pack can be written. Only a file
        // that exists but failed to read or parse is refused.
        if (!read.readable()) {
            throw new UnreadableException("the datapack configuration under " + packRoot(server)
                    + " is not valid JSON");
        }
        return read;
    }

    /** {@link #read}, plus whether the files it read were whole or merely salvageable. */
    public static Read readStrict(MinecraftServer server) {
        FileRead entities = readFile(entitiesFile(server));
        FileRead ranks = readFile(ranksFile(server));
        // The read is readable only when both files are; one bad file makes the whole read unfit
        // to write back from.
        return new Read(new PackDocument(entities.entries(), ranks.entries()),
                entities.readable() && ranks.readable());
    }

    /** One file's contents, and whether they decoded completely. */
    private record FileRead(List<Map<String, Object>> entries, boolean readable) {
    }

    private static FileRead readFile(Path file) {
        // An absent file is empty and readable, which is the state of a pack that has never been
        // written.
        if (!Files.exists(file)) {
            return new FileRead(List.of(), true);
        }
        try {
            PackDocument.Parsed parsed = PackDocument.parse(Files.readString(file, StandardCharsets.UTF_8));
            // Entries from an incomplete parse are still returned, but flagged so that no caller
            // writes over the rest of the file.
            if (!parsed.complete()) {
                CalriLia.LOGGER.error(
                        "{} is not valid JSON; refusing to treat its {} parsed entr{} as the whole document",
                        file, parsed.entries().size(), parsed.entries().size() == 1 ? "y" : "ies");
            }
            return new FileRead(parsed.entries(), parsed.complete());
        } catch (Throwable t) {
            CalriLia.LOGGER.error("could not read {}", file, t);
            // Any read failure yields no entries and marks the file unreadable.
            return new FileRead(List.of(), false);
        }
    }

    /** Writes the pack scaffold and the documents, then applies it to Champions' caches live. */
    public static String writeAndApply(MinecraftServer server, PackDocument document) throws IOException {
        // The files are written before the caches change. If writing throws, nothing is applied.
        write(server, document);
        return apply(server, document);
    }

    /**
     * Pushes a document into Champions' live caches via its {@code transform…} methods
     * and rebuilds Champions' entity settings and ranks.
     *
     * @return a short summary of how many entries were applied
     */
    public static String apply(MinecraftServer server, PackDocument document) {
        int entities = 0;
        int ranks = 0;

        // An empty entity list puts Champions' own entity file back in force, as the next load
        // would; an empty rank list skips its transform. The rebuild below runs either way.
        if (!document.entities().isEmpty()) {
            CommentedConfig config = CommentedConfig.inMemory();
            List<CommentedConfig> list = new ArrayList<>(document.entities().size());
            for (Map<String, Object> entry : document.entities()) {
                list.add(toConfig(entry));
            }
            config.set("entities", list);
            try {
                ChampionsConfig.transformEntities(config);
                // The count is taken only after the transform returns, so the summary reports 0
                // for a list whose transform threw.
                entities = list.size();
            } catch (Throwable t) {
                CalriLia.LOGGER.error("failed to apply {} datapack entity entries", list.size(), t);
            }
        } else {
            ChampionReload.entities(server, "champions-entities.toml");
        }

        if (!document.ranks().isEmpty()) {
            CommentedConfig config = CommentedConfig.inMemory();
            List<CommentedConfig> list = new ArrayList<>(document.ranks().size());
            for (Map<String, Object> entry : document.ranks()) {
                list.add(toConfig(entry));
            }
            config.set("ranks", list);
            try {
                ChampionsConfig.transformRanks(config);
                ranks = list.size();
            } catch (Throwable t) {
                CalriLia.LOGGER.error("failed to apply {} datapack rank entries", list.size(), t);
            }
        }

        // This runs even after a failed transform. The two rebuilds share one try, so if
        // buildEntitySettings throws, buildRanks is not called.
        try {
            EntityManager.buildEntitySettings();
            RankManager.buildRanks();
        } catch (Throwable t) {
            CalriLia.LOGGER.error("failed to rebuild Champions caches after a datapack apply", t);
        }

        return entities + " entity entries, " + ranks + " rank entries";
    }

    /**
     * Applies the datapack document to Champions' in-memory caches when
     * {@code mode == DATAPACK} and the document is not empty. No-op otherwise. Never
     * throws; failures are logged.
     */
    public static void applyIfPresent(MinecraftServer server, PersistMode mode) {
        if (mode != PersistMode.DATAPACK) {
            return;
        }
        try {
            // This uses the lenient read, so entries salvaged from a partially parsed file are
            // still applied.
            PackDocument document = read(server);
            // An empty document applies nothing and triggers no rebuild.
            if (document.isEmpty()) {
                return;
            }
            String summary = apply(server, document);
            CalriLia.LOGGER.info("applied datapack configuration: {}", summary);
        } catch (Throwable t) {
            CalriLia.LOGGER.error("failed to apply the datapack configuration", t);
        }
    }

    /** Converts a single document entry into the {@link CommentedConfig} its transform expects. */
    private static CommentedConfig toConfig(Map<String, Object> entry) {
        CommentedConfig converted = CommentedConfig.inMemory();
        for (Map.Entry<String, Object> field : entry.entrySet()) {
            // Values are set as they are; nested maps and lists are not converted.
            converted.set(field.getKey(), field.getValue());
        }
        return converted;
    }

    private static void writeAtomically(Path target, String content) throws IOException {
        // The temp file sits beside the target so the move is a rename within one directory.
        Path temp = target.resolveSibling(target.getFileName() + ".tmp");
        boolean moved = false;
        try {
            Files.writeString(temp, content, StandardCharsets.UTF_8);
            try (FileChannel channel = FileChannel.open(temp, StandardOpenOption.WRITE)) {
                // The bytes reach disk before the rename, so a crash right after it cannot leave
                // the file empty.
                channel.force(true);
            }
            try {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                CalriLia.LOGGER.debug("atomic move unsupported for {}; falling back to a plain replace", target);
                // The plain replace still overwrites the target, but not as a single atomic
                // rename.
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            }
            moved = true;
        } finally {
            // A failed write must not leave its temp behind.
            if (!moved) {
                try {
                    Files.deleteIfExists(temp);
                } catch (IOException e) {
                    CalriLia.LOGGER.warn("could not remove temp file {}", temp, e);
                }
            }
        }
    }
}
