package dev.calrilia.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Applies one edit to a loaded Champions config file and leaves everything else in it as
 * it was: other keys, other entries, and the comments night-config keeps.
 *
 * <p>Both edits run inside {@link ConfigWriter#editInPlace}, on the temporary copy, so an
 * exception here leaves the real file untouched.
 */
public final class TomlFileEdit {

    /** The array of tables Champions reads entity settings from. */
    static final String ENTITIES = "entities";

    /** The array of tables Champions reads ranks from. */
    static final String RANKS = "ranks";

    private TomlFileEdit() {
    }

    /**
     * Replaces {@code id}'s {@code [[entities]]} table where it stood, appends one when there
     * is none, or removes it when {@code replacementOrNull} is null. Every other table is kept
     * as it is, and a file without an {@code entities} array gets one.
     *
     * @throws IllegalStateException when the file's {@code entities} value is not a list
     */
    public static void upsertEntity(CommentedFileConfig config, String id, Map<String, Object> replacementOrNull) {
        List<Object> out = new ArrayList<>();
        boolean placed = false;
        for (Object table : existing(config, ENTITIES)) {
            if (!(table instanceof UnmodifiableConfig entry) || !Objects.equals(id, entry.get(TomlEntries.ENTITY))) {
                out.add(table);
                continue;
            }
            // Further tables for the same id are dropped, as in TomlEntries.upsert.
            if (!placed && replacementOrNull != null) {
                out.add(toTable(replacementOrNull));
                placed = true;
            }
        }
        if (!placed && replacementOrNull != null) {
            out.add(toTable(replacementOrNull));
        }
        config.set(ENTITIES, out);
    }

    /**
     * Replaces the whole {@code [[ranks]]} array with {@code entries}. The comment on the
     * array and every other key stay.
     */
    public static void replaceRanks(CommentedFileConfig config, List<Map<String, Object>> entries) {
        List<Object> tables = new ArrayList<>(entries.size());
        for (Map<String, Object> entry : entries) {
            tables.add(toTable(entry));
        }
        config.set(RANKS, tables);
    }

    /** The list under {@code key}, or an empty one when the key is absent. */
    private static List<?> existing(UnmodifiableConfig config, String key) {
        Object value = config.get(key);
        if (value == null) {
            return List.of();
        }
        if (value instanceof List<?> list) {
            return list;
        }
        // Overwriting a value of another kind would lose it, so the edit is refused instead.
        throw new IllegalStateException("'" + key + "' in the config file is not an array of tables but "
                + value.getClass().getSimpleName());
    }

    /**
     * The entries of an array of tables as plain maps, in file order; an absent key gives an
     * empty list. Values are converted as by {@link #toPlain}.
     *
     * @throws IllegalStateException when the value is not a list
     */
    static List<Map<String, Object>> readTables(UnmodifiableConfig config, String key) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object table : existing(config, key)) {
            if (table instanceof UnmodifiableConfig entry) {
                out.add(toPlainMap(entry));
            }
        }
        return out;
    }

    /**
     * A map as a TOML table, keeping its key order. Nested maps become tables, null values
     * and null list elements are left out, and a {@code Long} that fits becomes an
     * {@code Integer}, because the TOML writer takes no null or {@code Map} and Champions
     * reads integral fields as {@code Integer}.
     */
    private static CommentedConfig toTable(Map<String, Object> entry) {
        CommentedConfig table = CommentedConfig.of(LinkedHashMap::new, TomlFormat.instance());
        for (Map.Entry<String, Object> field : entry.entrySet()) {
            Object value = toTomlValue(field.getValue());
            if (value != null) {
                // A path of one element: a plain key would split at dots into nested tables.
                table.set(List.of(field.getKey()), value);
            }
        }
        return table;
    }

    @SuppressWarnings("unchecked")
    private static Object toTomlValue(Object value) {
        if (value instanceof Map<?, ?> map) {
            return toTable((Map<String, Object>) map);
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>(list.size());
            for (Object element : list) {
                Object converted = toTomlValue(element);
                if (converted != null) {
                    out.add(converted);
                }
            }
            return out;
        }
        if (value instanceof Long l && l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
            return l.intValue();
        }
        return value;
    }

    /** A table as a plain map in its own key order; nested tables become maps as well. */
    private static Map<String, Object> toPlainMap(UnmodifiableConfig table) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (UnmodifiableConfig.Entry field : table.entrySet()) {
            out.put(field.getKey(), toPlain(field.getValue()));
        }
        return out;
    }

    private static Object toPlain(Object value) {
        if (value instanceof UnmodifiableConfig table) {
            return toPlainMap(table);
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>(list.size());
            for (Object element : list) {
                out.add(toPlain(element));
            }
            return out;
        }
        return value;
    }
}
