// Stand-in for Minecraft's Registries (1.20.1, SRG names): the keys of the registries the project reads.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public final class Registries {

    /** ENTITY_TYPE */
    public static final ResourceKey<Registry<EntityType<?>>> f_256939_ =
            ResourceKey.createRegistryKey(new ResourceLocation("entity_type"));

    /** DIMENSION: the worlds of a server, by dimension id. */
    public static final ResourceKey<Registry<Level>> f_256862_ =
            ResourceKey.createRegistryKey(new ResourceLocation("dimension"));

    public static final ResourceKey<Registry<Item>> ITEM =
            ResourceKey.createRegistryKey(new ResourceLocation("item"));

    public static final ResourceKey<Registry<MobEffect>> MOB_EFFECT =
            ResourceKey.createRegistryKey(new ResourceLocation("mob_effect"));

    private Registries() {
    }
}
