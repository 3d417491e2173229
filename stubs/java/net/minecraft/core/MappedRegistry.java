// Stand-in for Minecraft's MappedRegistry (1.20.1): a registry backed by maps, whose tags are bound on (re)load.
package net.minecraft.core;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {

    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new HashMap<>();
    private Map<TagKey<T>, Set<T>> tags = Map.of();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public <V extends T> V register(ResourceLocation id, V value) {
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    /** Replaces every tag with the given ones (the outcome of a datapack load). */
    public void bindTags(Map<TagKey<T>, Set<T>> loaded) {
        tags = Map.copyOf(loaded);
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public Set<ResourceLocation> m_6566_() {
        return Collections.unmodifiableSet(byId.keySet());
    }

    /** The value under this id, or null. */
    public T get(ResourceLocation id) {
        return byId.get(id);
    }

    /** The id of this value, or null when it is not registered here. */
    public ResourceLocation getKey(T value) {
        return byValue.get(value);
    }

    /** In registration order. */
    public Collection<T> values() {
        return Collections.unmodifiableCollection(byId.values());
    }

    /** The members of a tag in load order; empty when no datapack defines it. */
    public Set<T> getTag(TagKey<T> tag) {
        return tags.getOrDefault(tag, Set.of());
    }
}
