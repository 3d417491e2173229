package dev.calrilia.compat;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.champions.common.util.EntityManager;

/**
 * Reads back what Champions is actually holding for an entity type, so that the
 * operator who has just changed an entity's settings sees the effective values
 * rather than a guess about whether the write took.
 *
 * <p>The settings object returned by {@code EntityManager.getSettings(EntityType)}
 * is read by reflection, by field name ({@code minTier}, {@code maxTier},
 * {@code presetAffixes}, {@code affixList}). A field that cannot be found or read
 * is reported as unknown rather than as an error.
 *
 * <p>The list fields are compared by the string form of their elements.
 */
public final class SettingsCheck {

    /** Suffix of the class name of Champions' nested settings class. */
    private static final String SETTINGS_CLASS_SUFFIX = "$EntitySettings";

    /**
     * What Champions currently holds for one entity type.
     *
     * <p>Every field is a plain value rather than a reference into Champions'
     * object.
     *
     * @param present       whether Champions reported any settings at all
     * @param minTier       the minimum tier, or null when it could not be read
     * @param maxTier       the maximum tier, or null when it could not be read
     * @param preset        preset-affix ids as held
     * @param affixes       affix-list ids as held
     * @param note          the one-line statement shown to the operator
     */
    public record Snapshot(boolean present, Integer minTier, Integer maxTier,
                           List<String> preset, List<String> affixes, String note) {
    }

    private SettingsCheck() {
    }

    /** Reads the effective settings Champions holds for the given entity type. */
    public static Snapshot read(ResourceLocation id) {
        // A type the registry does not hold ends the read here, before Champions is asked. The
        // registry answers an unknown id with its default type, so the id is checked first.
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.containsKey(id)
                ? ForgeRegistries.ENTITY_TYPES.getValue(id) : null;
        if (type == null) {
            return new Snapshot(false, null, null, List.of(), List.of(),
                    "the entity type is not registered");
        }

        Optional<?> found;
        // Any Throwable, errors included, is turned into a note instead of reaching the caller.
        try {
            found = EntityManager.getSettings(type);
        } catch (Throwable t) {
            return new Snapshot(false, null, null, List.of(), List.of(),
                    "could not ask Champions for its settings: " + t);
        }
        if (found.isEmpty()) {
            return new Snapshot(false, null, null, List.of(), List.of(),
                    "Champions holds no settings for this entity");
        }

        Object settings = found.get();
        // An unreadable tier is null and prints as "?". An unreadable list is empty and prints as
        // "[]", the same as a list that really is empty.
        Integer min = intField(settings, "minTier");
        Integer max = intField(settings, "maxTier");
        List<String> preset = affixIds(settings, "presetAffixes");
        List<String> affixes = affixIds(settings, "affixList");

        String note = "minTier=" + describe(min)
                + " maxTier=" + describe(max)
                + " preset=" + describe(preset)
                + " affixes=" + describe(affixes);
        return new Snapshot(true, min, max, preset, affixes, note);
    }

    /**
     * Describes how a fresh snapshot relates to the values a write was expected
     * to produce. A null expectation for a field means the write did not touch it.
     *
     * <p>This is phrased as observation, not verdict: a mismatch here means
     * "Champions reports something other than what was just written".
     */
    public static String describeOutcome(ResourceLocation id, Integer wantedMin, Integer wantedMax,
                                         List<String> wantedPreset, List<String> wantedAffixes) {
        Snapshot now = read(id);
        // When no settings are present, no field is compared. The note says which of the three
        // absent cases occurred.
        if (!now.present()) {
            return "Champions reports no settings for " + id + " after the write ("
                    + now.note() + "). The file was written; Champions did not pick it up.";
        }

        // The note is the base, and each mismatch appends a bracket. For example, a held minTier
        // of 3 against wantedMin 2 adds " [minTier wanted 2]".
        StringBuilder sb = new StringBuilder(now.note());
        boolean mismatch = false;
        // A null expectation skips the field. A tier that could not be read (null) mismatches any
        // non-null expectation.
        if (wantedMin != null && !wantedMin.equals(now.minTier())) {
            sb.append(" [minTier wanted ").append(wantedMin).append(']');
            mismatch = true;
        }
        if (wantedMax != null && !wantedMax.equals(now.maxTier())) {
            sb.append(" [maxTier wanted ").append(wantedMax).append(']');
            mismatch = true;
        }
        // Lists are compared by order and by string form, so wanted [a, b] against held [b, a] is
        // a mismatch. An unreadable list reads as empty, so any non-empty expectation mismatches.
        if (wantedPreset != null && !wantedPreset.equals(now.preset())) {
            sb.append(" [preset wanted ").append(wantedPreset).append(']');
            mismatch = true;
        }
        if (wantedAffixes != null && !wantedAffixes.equals(now.affixes())) {
            sb.append(" [affixes wanted ").append(wantedAffixes).append(']');
            mismatch = true;
        }
        if (mismatch) {
            sb.append(" -- Champions is holding different values from the ones just written");
        }
        return sb.toString();
    }

    private static Field field(Object target, String name) {
        try {
            // getDeclaredField looks only at the settings object's own class. A field inherited
            // from a superclass is not found and reads as unknown.
            Field f = target.getClass().getDeclaredField(name);
            // If making the field accessible throws, the field is treated as absent.
            f.setAccessible(true);
            return f;
        } catch (Throwable t) {
            return null;
        }
    }

    private static Integer intField(Object target, String name) {
        Field f = field(target, name);
        if (f == null) {
            return null;
        }
        try {
            Object value = f.get(target);
            // Only a boxed Integer counts. Null or any other type is reported as unknown.
            return value instanceof Integer i ? i : null;
        } catch (Throwable t) {
            return null;
        }
    }

    private static List<String> affixIds(Object target, String name) {
        Field f = field(target, name);
        if (f == null) {
            return List.of();
        }
        try {
            Object value = f.get(target);
            // A null or non-List value reads as an empty list.
            if (!(value instanceof List<?> list)) {
                return List.of();
            }
            // Elements are turned into strings with String.valueOf, so a null element becomes
            // "null".
            return list.stream().map(String::valueOf).toList();
        } catch (Throwable t) {
            return List.of();
        }
    }

    private static String describe(Object value) {
        return value == null ? "?" : String.valueOf(value);
    }

    /** True for class names ending in the suffix of Champions' nested settings class. */
    static boolean isSettingsClass(String className) {
        // A null class name is never a settings class.
        return className != null && className.endsWith(SETTINGS_CLASS_SUFFIX);
    }
}
