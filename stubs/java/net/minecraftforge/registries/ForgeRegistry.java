// Stand-in for Forge's ForgeRegistry (1.20.1): the Forge view of one vanilla registry, tags included.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.tags.ITagManager;

public class ForgeRegistry<V> implements IForgeRegistry<V> {

    private final MappedRegistry<V> registry;
    private final ITagManager<V> tags;

    public ForgeRegistry(MappedRegistry<V> registry) {
        this.registry = registry;
        this.tags = new ITagManager<>(registry);
    }

    @Override
    public ResourceLocation getKey(V value) {
        return registry.getKey(value);
    }

    @Override
    public V getValue(ResourceLocation key) {
        return registry.get(key);
    }

    @Override
    public Collection<V> getValues() {
        return registry.values();
    }

    @Override
    public Set<ResourceLocation> getKeys() {
        return registry.m_6566_();
    }

    @Override
    public ITagManager<V> tags() {
        return tags;
    }

    @Override
    public Iterator<V> iterator() {
        return registry.values().iterator();
    }
}
