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
    /** The id whose value an unknown id answers, or null when an unknown id answers null. */
    private final ResourceLocation defaultKey;

    public ForgeRegistry(MappedRegistry<V> registry) {
        this(registry, null);
    }

    public ForgeRegistry(MappedRegistry<V> registry, ResourceLocation defaultKey) {
        this.registry = registry;
        this.tags = new ITagManager<>(registry);
        this.defaultKey = defaultKey;
    }

    @Override
    public ResourceLocation getKey(V value) {
        // An unknown value gives whatever the vanilla registry's getKey gives, with no fall back
        // to defaultKey; Forge's ForgeRegistry instead answers defaultKey when the value is not
        // registered.
        return registry.getKey(value);
    }

    @Override
    public V getValue(ResourceLocation key) {
        V value = registry.get(key);
        return value == null && defaultKey != null ? registry.get(defaultKey) : value;
    }

    @Override
    public boolean containsKey(ResourceLocation key) {
        return registry.get(key) != null;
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
