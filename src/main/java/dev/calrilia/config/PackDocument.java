package dev.calrilia.config;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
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

    /** Deeper nesting than this is refused rather than risking the stack. */
    private static final int MAX_DEPTH = 64;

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
     * Reads the entries of one pack file: the first array member of its top-level object,
     * or a top-level array. Never throws on malformed text; see {@link Parsed#complete()}.
     */
    public static Parsed parse(String json) {
        Reader reader = new Reader(json);
        List<Map<String, Object>> entries = new ArrayList<>();
        try {
            reader.document(entries);
        } catch (IllegalArgumentException e) {
            reader.complete = false;
        }
        return new Parsed(Collections.unmodifiableList(entries), reader.complete);
    }

    private static String json(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value, 0);
        return out.append('\n').toString();
    }

    private static void write(StringBuilder out, Object value, int indent) {
        if (value instanceof UnmodifiableConfig table) {
            value = table.valueMap();
        }
        if (value instanceof Map<?, ?> map) {
            writeObject(out, map, indent);
        } else if (value instanceof Collection<?> list) {
            writeArray(out, list, indent);
        } else if (value == null) {
            out.append("null");
        } else if (value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            out.append(Double.isFinite(d) ? Double.toString(d) : "null");
        } else if (value instanceof Number) {
            out.append(value);
        } else {
            writeString(out, value.toString());
        }
    }

    private static void writeObject(StringBuilder out, Map<?, ?> map, int indent) {
        // Sorted keys make the text independent of the map's own order.
        Map<String, Object> sorted = new TreeMap<>();
        for (Map.Entry<?, ?> field : map.entrySet()) {
            if (field.getKey() != null && field.getValue() != null) {
                sorted.put(field.getKey().toString(), field.getValue());
            }
        }
        if (sorted.isEmpty()) {
            out.append("{}");
            return;
        }
        out.append('{');
        String separator = "\n";
        for (Map.Entry<String, Object> field : sorted.entrySet()) {
            out.append(separator);
            indent(out, indent + 1);
            writeString(out, field.getKey());
            out.append(": ");
            write(out, field.getValue(), indent + 1);
            separator = ",\n";
        }
        out.append('\n');
        indent(out, indent);
        out.append('}');
    }

    private static void writeArray(StringBuilder out, Collection<?> list, int indent) {
        boolean flat = true;
        for (Object element : list) {
            if (element instanceof Map || element instanceof Collection || element instanceof UnmodifiableConfig) {
                flat = false;
                break;
            }
        }
        if (flat) {
            // Scalars stay on one line: ["a", "b"].
            out.append('[');
            String separator = "";
            for (Object element : list) {
                out.append(separator);
                write(out, element, indent);
                separator = ", ";
            }
            out.append(']');
            return;
        }
        out.append('[');
        String separator = "\n";
        for (Object element : list) {
            out.append(separator);
            indent(out, indent + 1);
            write(out, element, indent + 1);
            separator = ",\n";
        }
        out.append('\n');
        indent(out, indent);
        out.append(']');
    }

    private static void writeString(StringBuilder out, String text) {
        out.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> {
                    if (c < 0x20) {
                        out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                }
            }
        }
        out.append('"');
    }

    private static void indent(StringBuilder out, int depth) {
        out.append("  ".repeat(depth));
    }

    /**
     * A small JSON reader. A syntax error is thrown as {@link IllegalArgumentException} and
     * ends the read; entries already added to the caller's list stay there.
     */
    private static final class Reader {
        private final String text;
        private int pos;
        private int depth;
        /** Cleared when anything is skipped or the text ends early. */
        private boolean complete = true;

        Reader(String text) {
            this.text = text == null ? "" : text;
        }

        void document(List<Map<String, Object>> entries) {
            skipBlank();
            // A byte-order mark some editors write.
            if (pos < text.length() && text.charAt(pos) == '\uFEFF') {
                pos++;
                skipBlank();
            }
            char first = peek();
            if (first == '[') {
                entries(entries);
            } else if (first == '{') {
                pos++;
                boolean found = false;
                skipBlank();
                if (peek() != '}') {
                    while (true) {
                        skipBlank();
                        string();
                        skipBlank();
                        expect(':');
                        skipBlank();
                        if (!found && peek() == '[') {
                            entries(entries);
                            found = true;
                        } else {
                            value();
                        }
                        skipBlank();
                        if (peek() == ',') {
                            pos++;
                            continue;
                        }
                        break;
                    }
                }
                expect('}');
            } else {
                throw error("expected an object or an array");
            }
            skipBlank();
            if (pos < text.length()) {
                throw error("text after the end of the document");
            }
        }

        /** Reads an array, adding each object in it to {@code entries} as soon as it is read whole. */
        private void entries(List<Map<String, Object>> entries) {
            expect('[');
            skipBlank();
            if (peek() == ']') {
                pos++;
                return;
            }
            while (true) {
                skipBlank();
                Object element = value();
                if (element instanceof Map<?, ?>) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> entry = (Map<String, Object>) element;
                    entries.add(entry);
                } else {
                    // Not an entry: skipped, and the read no longer counts as whole.
                    complete = false;
                }
                skipBlank();
                if (peek() == ',') {
                    pos++;
                    continue;
                }
                expect(']');
                return;
            }
        }

        private Object value() {
            char c = peek();
            if (c == '{') {
                return object();
            }
            if (c == '[') {
                return array();
            }
            if (c == '"') {
                return string();
            }
            if (c == '-' || (c >= '0' && c <= '9')) {
                return number();
            }
            if (text.startsWith("true", pos)) {
                pos += 4;
                return Boolean.TRUE;
            }
            if (text.startsWith("false", pos)) {
                pos += 5;
                return Boolean.FALSE;
            }
            if (text.startsWith("null", pos)) {
                pos += 4;
                return null;
            }
            throw error("unexpected character");
        }

        private Map<String, Object> object() {
            enter();
            expect('{');
            Map<String, Object> map = new LinkedHashMap<>();
            skipBlank();
            if (peek() == '}') {
                pos++;
                depth--;
                return map;
            }
            while (true) {
                skipBlank();
                String key = string();
                skipBlank();
                expect(':');
                skipBlank();
                Object value = value();
                // A null would not survive the trip into TOML, so the key is left out.
                if (value != null) {
                    map.put(key, value);
                }
                skipBlank();
                if (peek() == ',') {
                    pos++;
                    continue;
                }
                expect('}');
                depth--;
                return map;
            }
        }

        private List<Object> array() {
            enter();
            expect('[');
            List<Object> list = new ArrayList<>();
            skipBlank();
            if (peek() == ']') {
                pos++;
                depth--;
                return list;
            }
            while (true) {
                skipBlank();
                Object value = value();
                if (value != null) {
                    list.add(value);
                }
                skipBlank();
                if (peek() == ',') {
                    pos++;
                    continue;
                }
                expect(']');
                depth--;
                return list;
            }
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                if (pos >= text.length()) {
                    throw error("unterminated string");
                }
                char c = text.charAt(pos++);
                if (c == '"') {
                    return out.toString();
                }
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                if (pos >= text.length()) {
                    throw error("unterminated string");
                }
                char e = text.charAt(pos++);
                switch (e) {
                    case '"', '\\', '/' -> out.append(e);
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'n' -> out.append('\n');
                    case 'r' -> out.append('\r');
                    case 't' -> out.append('\t');
                    case 'u' -> {
                        if (pos + 4 > text.length()) {
                            throw error("short \\u escape");
                        }
                        try {
                            out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException ex) {
                            throw error("bad \\u escape");
                        }
                        pos += 4;
                    }
                    default -> throw error("bad escape");
                }
            }
        }

        private Number number() {
            int start = pos;
            boolean fraction = false;
            while (pos < text.length()) {
                char c = text.charAt(pos);
                if (c == '.' || c == 'e' || c == 'E') {
                    fraction = true;
                } else if (!(c == '-' || c == '+' || (c >= '0' && c <= '9'))) {
                    break;
                }
                pos++;
            }
            String digits = text.substring(start, pos);
            if (!fraction) {
                try {
                    long value = Long.parseLong(digits);
                    if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
                        return (int) value;
                    }
                    return value;
                } catch (NumberFormatException tooLong) {
                    // Beyond a long: read below as a double.
                }
            }
            try {
                return Double.parseDouble(digits);
            } catch (NumberFormatException e) {
                throw error("bad number '" + digits + "'");
            }
        }

        private void enter() {
            if (++depth > MAX_DEPTH) {
                throw error("nested too deeply");
            }
        }

        private char peek() {
            if (pos >= text.length()) {
                throw error("unexpected end of text");
            }
            return text.charAt(pos);
        }

        private void expect(char c) {
            if (peek() != c) {
                throw error("expected '" + c + "'");
            }
            pos++;
        }

        private void skipBlank() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException(what + " at offset " + pos);
        }
    }
}
