package dev.calrilia.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import dev.calrilia.CalriLia;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The one place that decides <em>which file an edit lands in</em> and <em>where a
 * backup of it is kept</em>.
 *
 * <h3>Which file is primary</h3>
 * The per-world file {@code <world>/serverconfig/<name>} wins when a server is known
 * and its world root exists. Otherwise primary is the instance-global
 * {@code config/<name>}.
 *
 * <p>Backups are kept in {@code calrilia-backups/} beside the file
 * being edited.
 */
public final class ConfigPaths {

    /** The per-world subdirectory. */
    private static final String SERVERCONFIG = "serverconfig";

    /** The directory, beside the edited file, where its backups are gathered. */
    public static final String BACKUP_DIR = "calrilia-backups";

    /**
     * Fields are zero-padded with the most significant first, so stamps sort chronologically as
     * plain strings. Pruning relies on that ordering.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    /** How many backups to keep per file, counting the one about to be made. */
    public static final int MAX_BACKUPS_PER_FILE = 10;

    private ConfigPaths() {
    }

    /**
     * The file edits should land in.
     *
     * @param server   the running server, or null during common setup
     * @param fileName the instance-global name, e.g. {@code "champions-entities.toml"}
     */
    public static Path primary(MinecraftServer server, String fileName) {
        Path worldScoped = worldScoped(server, fileName);
        // Both conditions are required. A resolvable per-world path is not used while the world
        // root is missing.
        if (worldScoped != null && worldRootExists(server)) {
            return worldScoped;
        }
        return instanceScoped(fileName);
    }

    /**
     * True when the world's root directory already exists on disk.
     *
     * <p>Keyed on the world <em>root</em> rather than on the {@code serverconfig/}
     * subtree, so an edit creates a missing subtree instead of falling back to the
     * global file.
     */
    private static boolean worldRootExists(MinecraftServer server) {
        if (server == null) {
            return false;
        }
        try {
            // Any failure to resolve or inspect the path counts as no world, which sends edits to
            // the global file.
            return Files.isDirectory(server.m_129843_(LevelResource.f_78182_));
        } catch (Throwable t) {
            return false;
        }
    }

    /** True when edits should be routed to the per-world file rather than the instance-global one. */
    public static boolean isWorldScoped(MinecraftServer server, String fileName) {
        // With a null server, worldScoped is null and equals is false, so a null server always
        // means instance-scoped.
        return primary(server, fileName).equals(worldScoped(server, fileName));
    }

    /** The per-world file path, or null when no server is given or the path cannot be resolved. */
    public static Path worldScoped(MinecraftServer server, String fileName) {
        if (server == null) {
            return null;
        }
        try {
            return server.m_129843_(LevelResource.f_78182_).resolve(SERVERCONFIG).resolve(fileName);
        } catch (Throwable t) {
            CalriLia.LOGGER.warn("could not resolve world serverconfig path for {}", fileName, t);
            return null;
        }
    }

    /** The instance-global file, {@code config/<fileName>}. */
    public static Path instanceScoped(String fileName) {
        return FMLPaths.CONFIGDIR.get().resolve(fileName);
    }

    /** The path of a file's default seed, {@code defaultconfigs/<fileName>}. */
    public static Path defaultConfigsTemplate(String fileName) {
        return FMLPaths.GAMEDIR.get().resolve("defaultconfigs").resolve(fileName);
    }

    /**
     * The backup destination for a target about to be edited:
     * {@code <parent>/calrilia-backups/<fileName>.<timestamp>.bak}.
     *
     * <p>Older backups of the same file are pruned first. The backup itself is not
     * created here.
     *
     * @return the backup path, or null when the target has no parent directory
     */
    public static Path backupPathFor(Path target, String fileName) {
        Path parent = target.getParent();
        if (parent == null) {
            return null;
        }
        Path backupDir = parent.resolve(BACKUP_DIR);

        // Pruning runs before the new backup exists, so it keeps one fewer than the limit. With a
        // limit of 10 and 12 existing backups, the 3 oldest are deleted and 9 remain until the new
        // copy is made.
        pruneBackups(backupDir, fileName);

        String stamp = LocalDateTime.now().format(STAMP);
        Path candidate = backupDir.resolve(fileName + "." + stamp + ".bak");
        // Two edits in the same second must not overwrite each other's backup.
        int suffix = 1;
        // Suffixes -1, -2, ... are tried until a free name is found.
        while (Files.exists(candidate)) {
            candidate = backupDir.resolve(fileName + "." + stamp + "-" + suffix++ + ".bak");
        }
        return candidate;
    }

    /**
     * Drops all but the newest {@link #MAX_BACKUPS_PER_FILE} - 1 backups of
     * {@code fileName}, leaving room for the copy about to be made.
     *
     * <p>Only files named {@code fileName.*.bak} are considered, so one file's backups
     * are never pruned because of another's. Backups are ordered by file name, which
     * follows the timestamp.
     *
     * <p>A failure to prune is logged and ignored.
     */
    private static void pruneBackups(Path backupDir, String fileName) {
        try {
            if (!Files.isDirectory(backupDir)) {
                return;
            }
            String prefix = fileName + ".";
            List<Path> mine = new ArrayList<>();
            try (Stream<Path> stream = Files.list(backupDir)) {
                stream.filter(p -> {
                    String name = p.getFileName().toString();
                    // The trailing "." in the prefix stops "a.toml" from matching the backups of
                    // "a.tomlx".
                    return name.startsWith(prefix) && name.endsWith(".bak");
                }).forEach(mine::add);
            }
            // Leave room for the copy about to be made.
            int keep = Math.max(0, MAX_BACKUPS_PER_FILE - 1);
            if (mine.size() <= keep) {
                return;
            }
            // Sorted oldest first by name, so the first excess entries are the ones deleted.
            mine.sort(Comparator.comparing(p -> p.getFileName().toString()));
            int excess = mine.size() - keep;
            for (int i = 0; i < excess; i++) {
                try {
                    // A file that cannot be deleted is skipped, and the remaining deletions still
                    // run.
                    Files.deleteIfExists(mine.get(i));
                } catch (Throwable t) {
                    // best-effort
                }
            }
        } catch (Throwable t) {
            CalriLia.LOGGER.debug("could not prune old backups in {}", backupDir, t);
        }
    }

    /**
     * Opens a comment-preserving config for reading/writing, creating the file (and
     * its parent) if absent.
     */
    public static CommentedFileConfig open(Path path) {
        try {
            Path parent = path.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // An empty file is created so that load has a file to read.
            if (!Files.exists(path)) {
                Files.createFile(path);
            }
        } catch (Exception e) {
            throw new IllegalStateException("could not prepare config file " + path, e);
        }
        // Close the handle if loading fails.
        CommentedFileConfig config = CommentedFileConfig.of(path);
        try {
            config.load();
            return config;
        } catch (RuntimeException e) {
            try {
                // A failure while closing is attached to the load failure rather than replacing
                // it.
                config.close();
            } catch (RuntimeException closing) {
                e.addSuppressed(closing);
            }
            throw e;
        }
    }
}
