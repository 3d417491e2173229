// Stand-in for Forge's ITag (1.20.1): a live view of one tag's members.
package net.minecraftforge.registries.tags;

import java.util.Iterator;

import net.minecraft.core.MappedRegistry;
import net.minecraft.tags.TagKey;

/** Follows reloads: each iteration reads the members bound now. */
public class ITag<V> implements Iterable<V> {

    private final MappedRegistry<V> registry;
    private final TagKey<V> key;

    ITag(MappedRegistry<V> registry, TagKey<V> key) {
        this.registry = registry;
        this.key = key;
    }

    @Override
    public Iterator<V> iterator() {
        return registry.getTag(key).iterator();
    }
}
