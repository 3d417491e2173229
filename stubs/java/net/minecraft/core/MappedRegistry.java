// Stand-in for Minecraft's MappedRegistry (1.20.1): a registry backed by maps, whose tags are bound on (re)load.
package net.minecraft.core;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {

    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private volatile Map<TagKey<T>, Set<T>> tags = Map.of();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** Adds a value under a new id; an id or value registered twice throws. */
    public synchronized <V extends T> V register(ResourceLocation id, V value) {
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Adding duplicate key '" + id + "' to registry " + key.m_135782_());
        }
        if (byValue.containsKey(value)) {
            throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key.m_135782_());
        }
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    /** Replaces every tag with the given ones (the outcome of a datapack load). */
    public void bindTags(Map<TagKey<T>, ? extends Collection<T>> loaded) {
        Map<TagKey<T>, Set<T>> bound = new LinkedHashMap<>();
        loaded.forEach((tag, members) -> bound.put(tag, Collections.unmodifiableSet(new LinkedHashSet<>(members))));
        tags = Collections.unmodifiableMap(bound);
    }

    public Set<TagKey<T>> getTagNames() {
        return tags.keySet();
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public synchronized Set<ResourceLocation> m_6566_() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(byId.keySet()));
    }

    @Override
    public synchronized T get(ResourceLocation id) {
        return id == null ? null : byId.get(id);
    }

    @Override
    public synchronized ResourceLocation getKey(T value) {
        return value == null ? null : byValue.get(value);
    }

    public synchronized Collection<T> values() {
        return Collections.unmodifiableList(new java.util.ArrayList<>(byId.values()));
    }

    @Override
    public Set<T> getTag(TagKey<T> tag) {
        return tags.get(tag);
    }

    @Override
    public Iterator<T> iterator() {
        return values().iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.m_135782_() + "]";
    }
}
