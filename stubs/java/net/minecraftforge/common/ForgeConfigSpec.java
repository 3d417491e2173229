// Stand-in for Forge's ForgeConfigSpec (1.20.1): typed values with defaults, ranges, comments, lists and enums, kept in a TOML file through night-config.
package net.minecraftforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ForgeConfigSpec {

    private static final Logger LOGGER = LogManager.getLogger("ForgeConfigSpec");

    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private CommentedFileConfig file;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = List.copyOf(values);
        this.sectionComments = Map.copyOf(sectionComments);
    }

    /**
     * Host: binds this spec to a TOML file and reads it. An absent file is written with the defaults
     * and comments; a missing, invalid or out-of-range value takes its default, keys the spec does
     * not define are dropped, and the file is rewritten when anything was corrected. Until a spec is
     * loaded its values hold their defaults in memory.
     */
    public void load(Path path) {
        try {
            Files.createDirectories(path.toAbsolutePath().getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        CommentedFileConfig config = CommentedFileConfig.builder(path, TomlFormat.instance())
            .preserveInsertionOrder().sync().build();
        boolean existed = Files.exists(path);
        if (existed) {
            config.load();
        }
        for (ConfigValue<?> value : values) {
            Object raw;
            try {
                raw = config.get(value.path);
            } catch (ClassCastException e) {
                raw = null; // a parent of the path is not a table
            }
            Object normalized = raw == null ? null : value.normalizer.apply(raw);
            if (normalized == null) {
                if (existed) {
                    LOGGER.warn("{}: {} was {}, corrected to its default {}", path.getFileName(),
                        String.join(".", value.path), raw == null ? "missing" : raw, value.defaultValue);
                }
                normalized = value.defaultValue;
            }
            value.current = normalized;
        }
        this.file = config;
        fill(config);
        try {
            if (!existed || !Files.readString(path).equals(TomlFormat.instance().createWriter().writeToString(config))) {
                config.save();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes the current values to the file the spec was loaded from. */
    public void save() {
        if (file == null) {
            throw new IllegalStateException("this config has not been loaded from a file");
        }
        fill(file);
        file.save();
    }

    /** Replaces the config's content with every value (an enum by its name) and comment, in definition order. */
    private void fill(CommentedFileConfig config) {
        config.clear();
        config.clearComments();
        for (ConfigValue<?> value : values) {
            config.set(value.path, value.current instanceof Enum<?> e ? e.name() : value.current);
            if (value.comment != null) {
                config.setComment(value.path, value.comment);
            }
        }
        sectionComments.forEach(config::setComment);
    }

    public static class Builder {

        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private String comment;

        /** Opens a section; a pending comment becomes the section's comment. */
        public Builder push(String path) {
            currentPath.addAll(Arrays.asList(path.split("\\.")));
            if (comment != null) {
                sectionComments.put(List.copyOf(currentPath), comment);
                comment = null;
            }
            return this;
        }

        public Builder pop() {
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        /** The comment of the next value or section, one string per line. */
        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        /** The translation key of the next value (used by config screens in the game; kept for nothing here). */
        public Builder translation(String key) {
            return this;
        }

        /** A value of any type; what is loaded or set must be of the default's class. */
        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Class<?> type = defaultValue.getClass();
            return add(new ConfigValue<>(path(path), defaultValue, takeComment(null), raw -> type.isInstance(raw) ? raw : null));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path(path), defaultValue, takeComment(null), raw -> raw instanceof Boolean ? raw : null));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path(path), defaultValue, takeComment(range(min, max)), raw -> raw instanceof Number n
                && (n instanceof Integer || n instanceof Long) && n.longValue() >= min && n.longValue() <= max
                ? n.intValue() : null));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(path), defaultValue, takeComment(range(min, max)), raw -> raw instanceof Number n
                && n.doubleValue() >= min && n.doubleValue() <= max ? n.doubleValue() : null));
        }

        /** An enum value, kept in the file by its constant's name (read in any case). */
        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            Class<V> type = defaultValue.getDeclaringClass();
            List<String> names = Arrays.stream(type.getEnumConstants()).map(Enum::name).toList();
            return add(new EnumValue<>(path(path), defaultValue, type, takeComment("Allowed Values: " + String.join(", ", names)),
                raw -> type.isInstance(raw) ? raw : raw instanceof String name
                    ? Arrays.stream(type.getEnumConstants()).filter(c -> c.name().equalsIgnoreCase(name)).findFirst().orElse(null)
                    : null));
        }

        /** A list whose every element must pass {@code elementValidator}. */
        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue,
                                                            Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(path(path), Collections.unmodifiableList(new ArrayList<>(defaultValue)), takeComment(null),
                raw -> raw instanceof List<?> list && list.stream().allMatch(elementValidator)
                    ? Collections.unmodifiableList(new ArrayList<>(list)) : null));
        }

        /** Builds a holder of values with this builder, then the spec they belong to. */
        public <T> Pair<T, ForgeConfigSpec> configure(Function<Builder, T> consumer) {
            T holder = consumer.apply(this);
            return Pair.of(holder, build());
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(values, sectionComments);
        }

        private static String range(Object min, Object max) {
            return "Range: " + min + " ~ " + max;
        }

        /** The path under the open sections. */
        private List<String> path(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(Arrays.asList(path.split("\\.")));
            return List.copyOf(full);
        }

        /** The pending comment, then the extra line (either may be null). */
        private String takeComment(String extraLine) {
            String taken = comment;
            comment = null;
            return taken == null ? extraLine : extraLine == null ? taken : taken + "\n" + extraLine;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }

    /** One value of a spec. {@link #set} refuses, with an IllegalArgumentException, what the value does not accept. */
    public static class ConfigValue<T> {

        final List<String> path;
        final Object defaultValue;
        final String comment;
        /** The value as this config value keeps it, or null when it is not acceptable. */
        final Function<Object, Object> normalizer;
        Object current;

        ConfigValue(List<String> path, Object defaultValue, String comment, Function<Object, Object> normalizer) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.normalizer = normalizer;
            this.current = defaultValue;
        }

        @SuppressWarnings("unchecked")
        public T get() {
            return (T) current;
        }

        /** Changes the value in memory; {@link ForgeConfigSpec#save()} writes it to the file. */
        public void set(T value) {
            Object normalized = value == null ? null : normalizer.apply(value);
            if (normalized == null) {
                throw new IllegalArgumentException("invalid value for " + String.join(".", path) + ": " + value);
            }
            current = normalized;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment, Function<Object, Object> normalizer) {
            super(path, defaultValue, comment, normalizer);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, String comment, Function<Object, Object> normalizer) {
            super(path, defaultValue, comment, normalizer);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue, String comment, Function<Object, Object> normalizer) {
            super(path, defaultValue, comment, normalizer);
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {

        /** The enum type of the value (the editor packets read it by reflection). */
        private final Class<T> clazz;

        EnumValue(List<String> path, T defaultValue, Class<T> type, String comment, Function<Object, Object> normalizer) {
            super(path, defaultValue, comment, normalizer);
            this.clazz = type;
        }
    }
}
