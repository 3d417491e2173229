package dev.calrilia.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Builds Champions' {@code [[entities]]} and {@code [[ranks]]} entries as plain maps, and
 * edits a list of entity entries.
 *
 * <p>An entry holds only values night-config's TOML writer takes and Champions can read
 * field by field: no null value, integral numbers as {@link Integer}, lists as fresh
 * {@link ArrayList}s of strings. The keys are Champions' own field names.
 */
public final class TomlEntries {

    /** The key that names the entity an {@code [[entities]]} entry is for. */
    static final String ENTITY = "entity";

    private TomlEntries() {
    }

    /**
     * One {@code [[entities]]} entry. A null tier leaves its key out, so Champions applies no
     * bound there; a null permission is written as {@code BLACKLIST}.
     */
    public static Map<String, Object> entityEntry(String id, Integer minTier, Integer maxTier,
                                                  List<String> presetAffixes, List<String> affixList,
                                                  String affixPermission) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put(ENTITY, id);
        if (minTier != null) {
            entry.put("minTier", minTier);
        }
        if (maxTier != null) {
            entry.put("maxTier", maxTier);
        }
        entry.put("presetAffixes", strings(presetAffixes));
        entry.put("affixList", strings(affixList));
        entry.put("affixPermission", affixPermission == null ? "BLACKLIST" : affixPermission);
        return entry;
    }

    /**
     * One {@code [[ranks]]} entry in the weight schema of Champions 2.1.10 and later. The
     * colour is normalised to {@code #RRGGBB}, white when it cannot be read.
     */
    public static Map<String, Object> rankEntry(int tier, int numAffixes, int growthFactor, int weight,
                                                String defaultColor, List<String> effects,
                                                List<String> presetAffixes) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("tier", tier);
        entry.put("numAffixes", numAffixes);
        entry.put("growthFactor", growthFactor);
        String color = RankSchema.normaliseColor(defaultColor);
        entry.put("defaultColor", color == null ? "#FFFFFF" : color);
        entry.put("weight", weight);
        entry.put("effects", strings(effects));
        entry.put("presetAffixes", strings(presetAffixes));
        return entry;
    }

    /**
     * A new list of entity entries with {@code id}'s entry replaced where it stood, appended
     * when there was none, or removed when {@code replacementOrNull} is null. Further entries
     * for the same id are dropped, so the result holds at most one. The input list is not
     * changed and may be immutable.
     */
    public static List<Map<String, Object>> upsert(List<Map<String, Object>> entries, String id,
                                                   Map<String, Object> replacementOrNull) {
        List<Map<String, Object>> out = new ArrayList<>(entries.size() + 1);
        boolean placed = false;
        for (Map<String, Object> entry : entries) {
            if (entry == null || !Objects.equals(id, entry.get(ENTITY))) {
                out.add(entry);
                continue;
            }
            if (!placed && replacementOrNull != null) {
                out.add(replacementOrNull);
                placed = true;
            }
        }
        if (!placed && replacementOrNull != null) {
            out.add(replacementOrNull);
        }
        return out;
    }

    /** The non-null elements as strings, in a new modifiable list; a null list gives an empty one. */
    static List<String> strings(List<?> values) {
        List<String> out = new ArrayList<>();
        if (values != null) {
            for (Object value : values) {
                if (value != null) {
                    out.add(value.toString());
                }
            }
        }
        return out;
    }
}
