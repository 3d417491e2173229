package dev.calrilia.config;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import dev.calrilia.CalriLia;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Carries over settings from the legacy {@code calrilia-common.toml}
 * into the new {@code calrilia-3-common.toml}.
 *
 * <p>It reads the legacy file, re-expresses its keys through {@link ConfigMigration},
 * and writes the new file. From then on the presence of
 * {@code calrilia-3-common.toml} marks the migration as done, so a user's
 * subsequent edits are never overwritten. The legacy file is left untouched.
 */
public final class ConfigMigrationRunner {

    private ConfigMigrationRunner() {
    }

    /**
     * Writes the new common-config file from the legacy one if, and only if, the new
     * file does not exist yet.
     *
     * @return a short note describing what was done (never throws), suitable for the log
     */
    public static String runIfNeeded() {
        // A failure to resolve the directory skips the migration instead of throwing, which keeps
        // the never-throws contract.
        final Path configDir;
        try {
            configDir = FMLPaths.CONFIGDIR.get();
        } catch (Throwable t) {
            return "skipped: could not resolve the config directory (" + t + ")";
        }
        Path legacy = configDir.resolve("calrilia-common.toml");
        Path current = configDir.resolve("calrilia-3-common.toml");

        // This is checked before the legacy file, so an existing new file always wins, even while
        // the legacy file is still there.
        if (Files.exists(current)) {
            return "not needed: calrilia-3-common.toml already exists";
        }
        if (!Files.exists(legacy)) {
            return "not needed: no calrilia-common.toml to migrate from";
        }

        try {
            Map<String, Object> legacyValues = readFlat(legacy);
            ConfigMigration.Plan plan = ConfigMigration.diagnose(legacyValues);
            // Nothing is written on this path. The new file stays absent, so the same check runs
            // again on every start.
            if (plan.unchanged()) {
                return "not needed: calrilia-common.toml holds no settings to carry over";
            }
            String rendered = ConfigMigration.render(plan);
            // The new file appears only at this move, and its existence is what marks the
            // migration done.
            writeAtomically(current, rendered);
            String summary = "migrated " + legacyValues.size() + " legacy key(s) from "
                    + "calrilia-common.toml to calrilia-3-common.toml"
                    + "; " + legacyValues.keySet();
            if (!plan.notes().isEmpty()) {
                summary = summary + " | adjustments: " + plan.notes();
            }
            return summary;
        } catch (Throwable t) {
            CalriLia.LOGGER.error(
                    "could not migrate {} to {}; nothing was written, and the migration will be retried on the next start",
                    legacy, current, t);
            return "failed: " + t;
        }
    }

    /**
     * Reads a legacy common-config file and flattens every leaf setting into a single
     * name-keyed map.
     *
     * <p>Top-level leaves keep their key; leaves inside the {@code detection},
     * {@code boss} and {@code persistence} sections are keyed by bare name.
     */
    static Map<String, Object> readFlat(Path file) throws IOException {
        Map<String, Object> flat = new LinkedHashMap<>();
        try (CommentedFileConfig config = CommentedFileConfig.of(file)) {
            config.load();
            // Section tables are skipped here and flattened in the loop below.
            for (UnmodifiableConfig.Entry entry : config.entrySet()) {
                if (entry.getValue() instanceof UnmodifiableConfig) {
                    continue;
                }
                flat.put(entry.getKey(), entry.getValue());
            }
            // Section leaves share one map with top-level leaves. A repeated name replaces the
            // earlier value but keeps its first position in the LinkedHashMap, and later sections
            // win over earlier ones.
            for (String section : new String[] {"detection", "boss", "persistence"}) {
                Object value = config.get(section);
                if (value instanceof UnmodifiableConfig sub) {
                    for (UnmodifiableConfig.Entry entry : sub.entrySet()) {
                        flat.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
        return flat;
    }

    /** Stages content in a temp file and moves it over the target, removing the temp file if the move fails. */
    private static void writeAtomically(Path target, String content) throws IOException {
        Path parent = target.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        Path temp = parent == null
                ? Path.of(target.getFileName() + ".tmp")
                : parent.resolve(target.getFileName() + ".tmp");
        // The temp file is written beside the target so the move stays within one directory.
        Files.writeString(temp, content, StandardCharsets.UTF_8);
        try {
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Only a failed move removes the temp file, and the original IOException is rethrown.
            Files.deleteIfExists(temp);
            throw e;
        }
    }
}
