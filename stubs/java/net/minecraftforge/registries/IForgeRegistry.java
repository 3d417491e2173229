// Stand-in for Forge's IForgeRegistry (1.20.1): a registry as Forge presents it to mods.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.tags.ITagManager;

public interface IForgeRegistry<V> extends Iterable<V> {

    /** The id of a value, or null when it is not registered. */
    ResourceLocation getKey(V value);

    /** The value under an id; for an unknown id the registry's default value (entity types: the pig), or null. */
    V getValue(ResourceLocation key);

    boolean containsKey(ResourceLocation key);

    Collection<V> getValues();

    Set<ResourceLocation> getKeys();

    ITagManager<V> tags();
}
