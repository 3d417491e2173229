// Stand-in for Minecraft's Registry (1.20.1, SRG names): ids mapped to values.
package net.minecraft.core;

import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> {

    ResourceKey<? extends Registry<T>> key();

    /** keySet */
    Set<ResourceLocation> m_6566_();
}
