package dev.calrilia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.calrilia.config.PersistMode;
import dev.calrilia.detect.Mode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * Every translation key the code names has an English text, so no screen or chat line shows a raw key.
 */
class LangKeysTest {

    private static final Path SOURCES = Path.of("src/main/java");
    private static final Path LANG = Path.of("src/main/resources/assets/calrilia/lang/en_us.json");

    /** A key written in the code; one ending in '.' is a prefix the code completes at run time. */
    private static final Pattern LITERAL = Pattern.compile("\"((?:co|gui|key)\\.[A-Za-z0-9_.]+)\"");
    /** A config entry's key, built by Config from its PREFIX constant. */
    private static final Pattern CONFIG_ENTRY = Pattern.compile("\\.translation\\(PREFIX \\+ \"(\\w+)\"\\)");
    private static final Pattern CONFIG_PREFIX = Pattern.compile("String PREFIX = \"([^\"]+)\"");
    private static final Pattern LANG_KEY = Pattern.compile("\"([^\"]+)\"\\s*:");

    @Test
    void everyKeyTheCodeUsesHasAnEnglishText() throws IOException {
        Set<String> lang = new HashSet<>();
        Matcher keys = LANG_KEY.matcher(Files.readString(LANG));
        while (keys.find()) lang.add(keys.group(1));

        List<String> missing = new ArrayList<>();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(SOURCES)) {
            files = walk.filter(p -> p.toString().endsWith(".java")).toList();
        }
        for (Path file : files) {
            String source = Files.readString(file);
            Matcher literal = LITERAL.matcher(source);
            while (literal.find()) {
                String key = literal.group(1);
                boolean present = key.endsWith(".")
                        ? lang.stream().anyMatch(k -> k.startsWith(key) && k.length() > key.length())
                        : lang.contains(key);
                if (!present) missing.add(file.getFileName() + ": " + key);
            }
            Matcher prefix = CONFIG_PREFIX.matcher(source);
            if (!prefix.find()) continue;
            Matcher entry = CONFIG_ENTRY.matcher(source);
            while (entry.find()) {
                String key = prefix.group(1) + entry.group(1);
                if (!lang.contains(key)) missing.add(file.getFileName() + ": " + key);
            }
        }
        // The two keys built from a lower-cased enum constant (ConfigScreen.modeName, persistName).
        for (Mode m : Mode.values()) {
            String key = "co.mode." + m.name().toLowerCase(Locale.ROOT);
            if (!lang.contains(key)) missing.add(key);
        }
        for (PersistMode p : PersistMode.values()) {
            String key = "co.persist." + p.name().toLowerCase(Locale.ROOT);
            if (!lang.contains(key)) missing.add(key);
        }
        assertEquals(List.of(), missing);
    }
}
