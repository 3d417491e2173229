// Stand-in for Minecraft's RegistryAccess (1.20.1, SRG names): the registries a world can see, by key.
package net.minecraft.core;

import java.util.List;

import net.minecraft.resources.ResourceKey;

public class RegistryAccess {

    private final List<? extends Registry<?>> registries;

    public RegistryAccess(List<? extends Registry<?>> registries) {
        this.registries = registries;
    }

    /** registryOrThrow */
    @SuppressWarnings("unchecked")
    public <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        return (Registry<E>) registries.stream().filter(r -> r.key().equals(key)).findFirst()
                .orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }
}
