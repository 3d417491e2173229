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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackFiles;
import net.minecraft.server.packs.PackJson;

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

    public static <T> Map<TagKey<T>, List<T>> load(Registry<T> registry, String kind, List<Path> packs) {
        Pattern file = Pattern.compile("data/([^/]+)/tags/" + Pattern.quote(kind) + "/(.+)\\.json");
        Map<ResourceLocation, List<Entry>> raw = new LinkedHashMap<>();
        for (Path pack : packs) {
            Map<String, String> files = PackFiles.read(pack, "data/", name -> file.matcher(name).matches());
            for (Map.Entry<String, String> f : files.entrySet()) {
                Matcher m = file.matcher(f.getKey());
                m.matches();
                ResourceLocation tagId = ResourceLocation.m_135820_(m.group(1) + ":" + m.group(2));
                if (tagId == null) {
                    LOGGER.warn("Skipping tag file {} in {}: invalid tag id", f.getKey(), pack);
                    continue;
                }
                try {
                    readFile(f.getValue(), raw, tagId);
                } catch (RuntimeException e) {
                    LOGGER.error("Couldn't read tag list {} from {} in data pack {}: {}",
                            tagId, f.getKey(), pack.getFileName(), e.getMessage());
                }
            }
        }
        Map<ResourceLocation, Set<T>> resolved = new LinkedHashMap<>();
        Set<ResourceLocation> failed = new HashSet<>();
        for (ResourceLocation tagId : raw.keySet()) {
            resolve(tagId, registry, raw, resolved, failed, new LinkedHashSet<>());
        }
        Map<TagKey<T>, List<T>> out = new LinkedHashMap<>();
        resolved.forEach((id, members) -> out.put(TagKey.m_203882_(registry.key(), id), new ArrayList<>(members)));
        return out;
    }

    private static void readFile(String json, Map<ResourceLocation, List<Entry>> raw, ResourceLocation tagId) {
        if (!(PackJson.parse(json) instanceof Map<?, ?> root)) {
            throw new IllegalArgumentException("not a JSON object");
        }
        if (!(root.get("values") instanceof List<?> values)) {
            throw new IllegalArgumentException("missing \"values\" list");
        }
        List<Entry> entries = new ArrayList<>();
        for (Object value : values) {
            String id;
            boolean required = true;
            if (value instanceof String s) {
                id = s;
            } else if (value instanceof Map<?, ?> obj && obj.get("id") instanceof String s) {
                id = s;
                if (obj.get("required") instanceof Boolean b) {
                    required = b;
                }
            } else {
                throw new IllegalArgumentException("bad value " + value);
            }
            boolean isTag = id.startsWith("#");
            ResourceLocation rl = ResourceLocation.m_135820_(isTag ? id.substring(1) : id);
            if (rl == null) {
                throw new IllegalArgumentException("invalid id " + id);
            }
            entries.add(new Entry(rl, isTag, required));
        }
        boolean replace = Boolean.TRUE.equals(root.get("replace"));
        List<Entry> list = raw.computeIfAbsent(tagId, k -> new ArrayList<>());
        if (replace) {
            list.clear();
        }
        list.addAll(entries);
    }

    /** The members of a tag, or null when it cannot be loaded. */
    private static <T> Set<T> resolve(ResourceLocation tagId, Registry<T> registry,
                                      Map<ResourceLocation, List<Entry>> raw, Map<ResourceLocation, Set<T>> resolved,
                                      Set<ResourceLocation> failed, Set<ResourceLocation> visiting) {
        if (resolved.containsKey(tagId)) {
            return resolved.get(tagId);
        }
        if (failed.contains(tagId) || !raw.containsKey(tagId)) {
            return null;
        }
        if (!visiting.add(tagId)) {
            LOGGER.error("Tag cycle through {}: {}", tagId, visiting);
            failed.add(tagId);
            return null;
        }
        Set<T> members = new LinkedHashSet<>();
        List<String> missing = new ArrayList<>();
        for (Entry entry : raw.get(tagId)) {
            if (entry.tag()) {
                Set<T> inner = resolve(entry.id(), registry, raw, resolved, failed, visiting);
                if (inner != null) {
                    members.addAll(inner);
                } else if (entry.required()) {
                    missing.add("#" + entry.id());
                }
            } else {
                T value = registry.get(entry.id());
                if (value != null) {
                    members.add(value);
                } else if (entry.required()) {
                    missing.add(entry.id().toString());
                }
            }
        }
        visiting.remove(tagId);
        if (!missing.isEmpty()) {
            LOGGER.error("Couldn't load tag {} as it is missing following references: {}", tagId, String.join(", ", missing));
            failed.add(tagId);
            return null;
        }
        resolved.put(tagId, members);
        return members;
    }
}
