// Stand-in for Minecraft's Registry (1.20.1, SRG names): ids mapped to values, with tags.
package net.minecraft.core;

import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends Iterable<T> {

    ResourceKey<? extends Registry<T>> key();

    /** keySet */
    Set<ResourceLocation> m_6566_();

    /** The value under this id, or null. */
    T get(ResourceLocation id);

    /** The id of this value, or null when it is not registered here. */
    ResourceLocation getKey(T value);

    /** The members of a tag in load order, or null when no such tag is bound. */
    Set<T> getTag(TagKey<T> tag);

    default boolean isInTag(TagKey<T> tag, T value) {
        Set<T> members = getTag(tag);
        return members != null && members.contains(value);
    }
}
