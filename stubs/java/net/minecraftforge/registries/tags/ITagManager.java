// Stand-in for Forge's ITagManager (1.20.1): the tags of one registry, as last loaded from the datapacks.
package net.minecraftforge.registries.tags;

import net.minecraft.core.MappedRegistry;
import net.minecraft.tags.TagKey;

public class ITagManager<V> {

    private final MappedRegistry<V> registry;

    public ITagManager(MappedRegistry<V> registry) {
        this.registry = registry;
    }

    /** The tag under this key; never null: a tag no datapack defines is empty. */
    public ITag<V> getTag(TagKey<V> key) {
        return new ITag<>(registry, key);
    }
}
