// Stand-in for Minecraft's Language (1.20.1): en_us translations from every assets/<ns>/lang/en_us.json on the class path.
package net.minecraft.locale;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import net.minecraft.server.packs.PackFiles;

public final class Language {

    /** Read from the class path when a translation is first looked up. */
    private static final Language INSTANCE = new Language();

    private final Map<String, String> table = new HashMap<>();

    private Language() {
        for (Path root : PackFiles.classPathRoots("assets")) {
            PackFiles.read(root, "assets", name -> name.matches("assets/[^/]+/lang/en_us\\.json"))
                    .forEach((name, json) -> table.putAll(new Gson().fromJson(json, new TypeToken<Map<String, String>>() { })));
        }
    }

    public static Language getInstance() {
        return INSTANCE;
    }

    public String getOrDefault(String key) {
        return table.getOrDefault(key, key);
    }
}
