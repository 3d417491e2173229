package dev.calrilia.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import dev.calrilia.detect.Mode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Re-expresses the settings of the legacy {@code calrilia-common.toml} in the layout of
 * {@code calrilia-3-common.toml}, for {@link ConfigMigrationRunner}.
 *
 * <p>The new file has the sections and keys of {@code Config.Holder}: {@code detection},
 * {@code persistence}, {@code boss} and {@code editor}. A legacy value is carried over
 * under the key of the same name; one of the wrong kind or out of range is replaced by the
 * default or clamped, and a key the new file does not have is dropped. Each such change
 * is noted in {@link Plan#notes()}.
 */
public final class ConfigMigration {

    /**
     * Every setting of {@code Config.Holder}, in its order, with its default. Keep in step
     * with {@code Config.Holder}.
     */
    private static final List<Setting> SETTINGS = List.of(
            new Setting("detection", "enabled", true),
            new Setting("detection", "mode", Mode.BALANCED),
            new Setting("detection", "deepScan", false),
            new Setting("detection", "nsInclude", List.of()),
            new Setting("detection", "nsExclude", List.of()),
            new Setting("detection", "mobExclude", List.of(
                    "minecraft:armor_stand",
                    "minecraft:painting",
                    "minecraft:item_frame",
                    "minecraft:leash_knot",
                    "minecraft:player")),
            new Setting("detection", "mobInclude", List.of()),
            new Setting("detection", "useDenyTag", true),
            new Setting("detection", "useFollowRangeSignal", false),
            new Setting("detection", "allMobs", false),
            new Setting("persistence", "persistMode", PersistMode.TOML),
            new Setting("persistence", "applyGlobally", true),
            new Setting("boss", "bossCapEnabled", true),
            new Setting("boss", "bossCap", 2),
            new Setting("boss", "bossList", List.of(
                    "minecraft:ender_dragon",
                    "minecraft:wither",
                    "minecraft:elder_guardian",
                    "minecraft:warden")),
            new Setting("editor", "opOnlyEditor", true));

    /** The range {@code Config.Holder} gives {@code bossCap}. */
    private static final int BOSS_CAP_MIN = 0;
    private static final int BOSS_CAP_MAX = 5;

    private ConfigMigration() {
    }

    /** One key of the new file. */
    private record Setting(String section, String key, Object fallback) {
    }

    /**
     * What the new file will hold, and what had to change on the way.
     *
     * @param values    every key of the new file, in {@link #SETTINGS} order, with the value it gets
     * @param notes     one line per value replaced, clamped or dropped; empty when all came over
     *                  as they were
     * @param unchanged true when the new file would hold only defaults, so there is nothing to
     *                  carry over
     */
    public record Plan(Map<String, Object> values, List<String> notes, boolean unchanged) {
    }

    /**
     * Works out the new file's values from the legacy settings, keyed by bare name as
     * {@link ConfigMigrationRunner#readFlat} reads them.
     */
    public static Plan diagnose(Map<String, Object> legacyFlat) {
        Map<String, Object> values = new LinkedHashMap<>();
        List<String> notes = new ArrayList<>();
        boolean unchanged = true;
        for (Setting setting : SETTINGS) {
            Object value = setting.fallback();
            if (legacyFlat.containsKey(setting.key())) {
                value = carry(setting, legacyFlat.get(setting.key()), notes);
            }
            values.put(setting.key(), value);
            unchanged &= value.equals(setting.fallback());
        }
        for (String key : legacyFlat.keySet()) {
            if (SETTINGS.stream().noneMatch(s -> s.key().equals(key))) {
                notes.add("dropped '" + key + "', which calrilia-3-common.toml does not have");
            }
        }
        return new Plan(values, Collections.unmodifiableList(notes), unchanged);
    }

    /** The full text of the new {@code calrilia-3-common.toml}. */
    public static String render(Plan plan) {
        CommentedConfig root = CommentedConfig.of(LinkedHashMap::new, TomlFormat.instance());
        for (Setting setting : SETTINGS) {
            Object value = plan.values().get(setting.key());
            if (!(root.get(setting.section()) instanceof CommentedConfig)) {
                root.set(setting.section(), root.createSubConfig());
            }
            CommentedConfig section = root.get(setting.section());
            // Forge stores an enum setting as its name.
            section.set(setting.key(), value instanceof Enum<?> e ? e.name() : value);
        }
        StringBuilder text = new StringBuilder("# Carried over from calrilia-common.toml.\n");
        for (String note : plan.notes()) {
            text.append("# ").append(note.replace('\n', ' ')).append('\n');
        }
        text.append('\n');
        return text.append(TomlFormat.instance().createWriter().writeToString(root)).toString();
    }

    /** The legacy value in the kind the setting takes, or its default with a note when it cannot be. */
    private static Object carry(Setting setting, Object raw, List<String> notes) {
        Object fallback = setting.fallback();
        String key = setting.key();
        if (fallback instanceof Boolean) {
            if (raw instanceof Boolean b) {
                return b;
            }
            if (raw instanceof String s && (s.trim().equalsIgnoreCase("true") || s.trim().equalsIgnoreCase("false"))) {
                return Boolean.parseBoolean(s.trim());
            }
        } else if (fallback instanceof Enum<?> e) {
            String name = raw instanceof Enum<?> r ? r.name() : String.valueOf(raw).trim().toUpperCase(Locale.ROOT);
            for (Object constant : e.getDeclaringClass().getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(name)) {
                    return constant;
                }
            }
        } else if (fallback instanceof Integer) {
            Long whole = wholeNumber(raw);
            if (whole != null) {
                long clamped = Math.max(BOSS_CAP_MIN, Math.min(BOSS_CAP_MAX, whole));
                if (clamped != whole) {
                    notes.add(key + " " + whole + " is outside " + BOSS_CAP_MIN + ".." + BOSS_CAP_MAX
                            + "; set to " + clamped);
                }
                return (int) clamped;
            }
        } else if (fallback instanceof List<?>) {
            if (raw instanceof List<?> list) {
                List<String> out = new ArrayList<>(list.size());
                for (Object element : list) {
                    if (element instanceof String s) {
                        out.add(s);
                    } else {
                        notes.add("dropped " + element + " from " + key + ", which holds only text");
                    }
                }
                return out;
            }
        }
        notes.add(key + " = " + raw + " is not a valid value; the default " + shown(fallback) + " is used");
        return fallback;
    }

    /** A whole number from a number or its text, or null. */
    private static Long wholeNumber(Object raw) {
        if (raw instanceof Integer || raw instanceof Long || raw instanceof Short || raw instanceof Byte) {
            return ((Number) raw).longValue();
        }
        if (raw instanceof Number n && n.doubleValue() == Math.rint(n.doubleValue()) && !Double.isInfinite(n.doubleValue())) {
            return (long) n.doubleValue();
        }
        if (raw instanceof String s) {
            try {
                return Long.parseLong(s.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static String shown(Object value) {
        return value instanceof Enum<?> e ? e.name() : String.valueOf(value);
    }
}
