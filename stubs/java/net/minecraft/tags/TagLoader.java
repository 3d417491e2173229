// Stand-in for Minecraft's TagLoader (1.20.1): reads data/<ns>/tags/<kind>/<name>.json from packs and resolves them.
package net.minecraft.tags;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackFiles;

/**
 * A tag file holds {"replace": false, "values": [...]}, each value an id, "#tag" or
 * {"id": ..., "required": false}. Packs are read in order: a later file adds to the tag, or
 * replaces what came before when "replace" is true. A tag naming a missing required element or
 * tag, or taking part in a cycle, is not loaded (logged), as in the game.
 */
public final class TagLoader {

    private static final Logger LOGGER = LogManager.getLogger("TagLoader");

    private record Entry(ResourceLocation id, boolean tag, boolean required) {
    }

    private TagLoader() {
    }

    /**
     * Unlike the game's TagLoader, which is an object made with an element lookup and a directory,
     * reads through a resource manager and builds in a separate step, this stub takes the pack
     * folders and reads and resolves them in one static call.
     */
    public static <T> Map<TagKey<T>, Set<T>> load(MappedRegistry<T> registry, String kind, List<Path> packs) {
        Pattern file = Pattern.compile("data/([^/]+)/tags/" + Pattern.quote(kind) + "/(.+)\\.json");
        Map<ResourceLocation, List<Entry>> raw = new LinkedHashMap<>();
        for (Path pack : packs) {
            PackFiles.read(pack, "data", name -> file.matcher(name).matches()).forEach((name, json) -> {
                Matcher m = file.matcher(name);
                m.matches();
                try {
                    ResourceLocation tagId = new ResourceLocation(m.group(1), m.group(2));
                    JsonObject root = JsonParser.parseString(json).getAsJsonObject();
                    List<Entry> entries = new ArrayList<>();
                    for (JsonElement value : root.getAsJsonArray("values")) {
                        JsonObject obj = value.isJsonObject() ? value.getAsJsonObject() : null;
                        String id = obj != null ? obj.get("id").getAsString() : value.getAsString();
                        boolean required = obj == null || !obj.has("required") || obj.get("required").getAsBoolean();
                        boolean isTag = id.startsWith("#");
                        entries.add(new Entry(new ResourceLocation(isTag ? id.substring(1) : id), isTag, required));
                    }
                    List<Entry> list = raw.computeIfAbsent(tagId, k -> new ArrayList<>());
                    if (root.has("replace") && root.get("replace").getAsBoolean()) {
                        list.clear();
                    }
                    list.addAll(entries);
                } catch (RuntimeException e) {
                    LOGGER.error("Couldn't read tag list from {} in data pack {}: {}", name, pack.getFileName(), e.toString());
                }
            });
        }
        Map<ResourceLocation, Set<T>> resolved = new LinkedHashMap<>();
        for (ResourceLocation tagId : raw.keySet()) {
            resolve(tagId, registry, raw, resolved, new HashSet<>());
        }
        Map<TagKey<T>, Set<T>> out = new LinkedHashMap<>();
        resolved.forEach((id, members) -> {
            if (members != null) {
                out.put(TagKey.m_203882_(registry.key(), id), members);
            }
        });
        return out;
    }

    /** The members of a tag, or null when it cannot be loaded (recorded as null in resolved). */
    private static <T> Set<T> resolve(ResourceLocation tagId, MappedRegistry<T> registry,
                                      Map<ResourceLocation, List<Entry>> raw, Map<ResourceLocation, Set<T>> resolved,
                                      Set<ResourceLocation> visiting) {
        if (resolved.containsKey(tagId) || !raw.containsKey(tagId)) {
            return resolved.get(tagId);
        }
        if (!visiting.add(tagId)) {
            LOGGER.error("Tag cycle through {}", tagId);
            return null;
        }
        Set<T> members = new LinkedHashSet<>();
        List<String> missing = new ArrayList<>();
        for (Entry entry : raw.get(tagId)) {
            Set<T> found = entry.tag() ? resolve(entry.id(), registry, raw, resolved, visiting)
                    : registry.get(entry.id()) != null ? Set.of(registry.get(entry.id())) : null;
            if (found != null) {
                members.addAll(found);
            } else if (entry.required()) {
                missing.add((entry.tag() ? "#" : "") + entry.id());
            }
        }
        visiting.remove(tagId);
        if (!missing.isEmpty()) {
            LOGGER.error("Couldn't load tag {} as it is missing following references: {}", tagId, String.join(", ", missing));
            members = null;
        }
        resolved.put(tagId, members);
        return members;
    }
}
