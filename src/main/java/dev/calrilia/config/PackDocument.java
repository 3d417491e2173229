package dev.calrilia.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The entity and rank tables of the world's generated data pack, one Champions
 * {@code [[entities]]} / {@code [[ranks]]} entry per map.
 *
 * <p>Each table is written to its own file as
 * {@code {"entities": [ {...}, ... ]}} (or {@code "ranks"}). The JSON is deterministic:
 * object keys are sorted, null values are left out, and the layout is fixed, so two
 * documents with the same entries give the same text and can be compared with
 * {@code equals}.
 *
 * <p>Reading is lenient: {@link #parse} keeps every entry it read whole before the text
 * went wrong and reports whether it read all of it. Integral numbers come back as
 * {@link Integer} when they fit, since Champions reads its fields as {@code Integer}.
 */
public record PackDocument(List<Map<String, Object>> entities, List<Map<String, Object>> ranks) {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * The lists are copied; a null list is read as an empty one.
     */
    public PackDocument {
        entities = entities == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(entities));
        ranks = ranks == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(ranks));
    }

    /** True when neither table holds an entry. */
    public boolean isEmpty() {
        return entities.isEmpty() && ranks.isEmpty();
    }

    /** The text of {@code champions_entities.json}. */
    public String entitiesJson() {
        return json(Map.of(TomlFileEdit.ENTITIES, entities));
    }

    /** The text of {@code champions_ranks.json}. */
    public String ranksJson() {
        return json(Map.of(TomlFileEdit.RANKS, ranks));
    }

    /** The text of the pack's {@code pack.mcmeta}. */
    public static String packMcmeta(int packFormat) {
        Map<String, Object> pack = new LinkedHashMap<>();
        pack.put("pack_format", packFormat);
        pack.put("description", "Champions settings written by Champions Optimization (calrilia)");
        return json(Map.of("pack", pack));
    }

    /**
     * What {@link #parse} made of one file.
     *
     * @param entries  every entry read whole, in file order
     * @param complete false when the text did not parse to its end, or held something other
     *                 than an object where an entry belongs; the entries are then only
     *                 what could be salvaged
     */
    public record Parsed(List<Map<String, Object>> entries, boolean complete) {
    }

    /**
     * Reads the entries of one pack file: the first array member of its top-level object.
     * Never throws on malformed text; see {@link Parsed#complete()}.
     */
    public static Parsed parse(String json) {
        List<Map<String, Object>> entries = new ArrayList<>();
        boolean complete = true;
        try {
            JsonReader reader = new JsonReader(new StringReader(json == null ? "" : json));
            boolean found = false;
            reader.beginObject();
            while (reader.hasNext()) {
                reader.nextName();
                if (!found && reader.peek() == JsonToken.BEGIN_ARRAY) {
                    complete = entries(reader, entries);
                    found = true;
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            complete &= reader.peek() == JsonToken.END_DOCUMENT;
        } catch (IOException | RuntimeException e) {
            // Entries read whole before the text went wrong stay in the list.
            complete = false;
        }
        return new Parsed(Collections.unmodifiableList(entries), complete);
    }

    /**
     * Reads an array, adding each object in it to {@code entries} as soon as it is read whole.
     * Returns false when something other than an object was skipped.
     */
    private static boolean entries(JsonReader reader, List<Map<String, Object>> entries) throws IOException {
        boolean whole = true;
        reader.beginArray();
        while (reader.hasNext()) {
            Object element = toJava(JsonParser.parseReader(reader));
            if (element instanceof Map<?, ?>) {
                @SuppressWarnings("unchecked")
                Map<String, Object> entry = (Map<String, Object>) element;
                entries.add(entry);
            } else {
                whole = false;
            }
        }
        reader.endArray();
        return whole;
    }

    /** A JSON value as maps, lists, strings, booleans and numbers; integral numbers as Integer when they fit. */
    private static Object toJava(JsonElement element) {
        if (element.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> field : element.getAsJsonObject().entrySet()) {
                // A null would not survive the trip into TOML, so the key is left out.
                if (!field.getValue().isJsonNull()) {
                    map.put(field.getKey(), toJava(field.getValue()));
                }
            }
            return map;
        }
        if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement value : element.getAsJsonArray()) {
                if (!value.isJsonNull()) {
                    list.add(toJava(value));
                }
            }
            return list;
        }
        if (element.isJsonNull()) {
            return null;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isString()) {
            return primitive.getAsString();
        }
        if (primitive.getAsString().chars().anyMatch(c -> c == '.' || c == 'e' || c == 'E')) {
            return primitive.getAsDouble();
        }
        long value = primitive.getAsLong();
        if (value == (int) value) {
            return (int) value;
        }
        return value;
    }

    private static String json(Object value) {
        return GSON.toJson(toJson(value)) + "\n";
    }

    /** Keys sorted and nulls left out, so the text is independent of the maps' own order. */
    private static JsonElement toJson(Object value) {
        if (value instanceof Map<?, ?> map) {
            JsonObject object = new JsonObject();
            Map<String, Object> sorted = new TreeMap<>();
            for (Map.Entry<?, ?> field : map.entrySet()) {
                if (field.getKey() != null && field.getValue() != null) {
                    sorted.put(field.getKey().toString(), field.getValue());
                }
            }
            sorted.forEach((key, field) -> object.add(key, toJson(field)));
            return object;
        }
        if (value instanceof Collection<?> list) {
            JsonArray array = new JsonArray();
            for (Object element : list) {
                array.add(toJson(element));
            }
            return array;
        }
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof Boolean flag) {
            return new JsonPrimitive(flag);
        }
        if (value instanceof Number number) {
            return new JsonPrimitive(number);
        }
        return new JsonPrimitive(value.toString());
    }
}
