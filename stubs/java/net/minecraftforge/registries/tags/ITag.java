// Stand-in for Forge's ITag (1.20.1): a live view of one tag's members.
package net.minecraftforge.registries.tags;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.MappedRegistry;
import net.minecraft.tags.TagKey;

/** Follows reloads: each call reads the members bound now. */
public class ITag<V> implements Iterable<V> {

    private final MappedRegistry<V> registry;
    private final TagKey<V> key;

    ITag(MappedRegistry<V> registry, TagKey<V> key) {
        this.registry = registry;
        this.key = key;
    }

    private Set<V> members() {
        Set<V> members = registry.getTag(key);
        return members == null ? Collections.emptySet() : members;
    }

    public TagKey<V> getKey() {
        return key;
    }

    /** True when a datapack defines this tag. */
    public boolean isBound() {
        return registry.getTag(key) != null;
    }

    public boolean contains(V value) {
        return members().contains(value);
    }

    public boolean isEmpty() {
        return members().isEmpty();
    }

    public int size() {
        return members().size();
    }

    public Stream<V> stream() {
        return members().stream();
    }

    @Override
    public Iterator<V> iterator() {
        return members().iterator();
    }
}
