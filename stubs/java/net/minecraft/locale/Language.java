// Stand-in for Minecraft's Language (1.20.1): en_us translations from every assets/<ns>/lang/en_us.json on the class path.
package net.minecraft.locale;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.packs.PackFiles;
import net.minecraft.server.packs.PackJson;

public final class Language {

    private static volatile Language instance;

    private final Map<String, String> table;

    private Language(Map<String, String> table) {
        this.table = table;
    }

    /** The loaded language, read from the class path on first use. */
    public static Language getInstance() {
        Language current = instance;
        if (current == null) {
            synchronized (Language.class) {
                if (instance == null) {
                    instance = load();
                }
                current = instance;
            }
        }
        return current;
    }

    /** Reads the class path again (e.g. after the host added roots). */
    public static void reload() {
        instance = load();
    }

    private static Language load() {
        Map<String, String> table = new HashMap<>();
        for (Path root : PackFiles.classPathRoots()) {
            Map<String, String> files = PackFiles.read(root, "assets/",
                    name -> name.matches("assets/[^/]+/lang/en_us\\.json"));
            for (Map.Entry<String, String> file : files.entrySet()) {
                try {
                    if (PackJson.parse(file.getValue()) instanceof Map<?, ?> map) {
                        for (Map.Entry<?, ?> e : map.entrySet()) {
                            if (e.getValue() instanceof String s) {
                                table.put((String) e.getKey(), s);
                            }
                        }
                    }
                } catch (RuntimeException e) {
                    System.err.println("[Language] skipping " + file.getKey() + " in " + root + ": " + e.getMessage());
                }
            }
        }
        return new Language(table);
    }

    public String getOrDefault(String key) {
        return table.getOrDefault(key, key);
    }

    public boolean has(String key) {
        return table.containsKey(key);
    }
}
