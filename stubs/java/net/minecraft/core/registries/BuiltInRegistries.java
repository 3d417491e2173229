// Stand-in for Minecraft's BuiltInRegistries (1.20.1): the static registries of entity types, items and mob effects.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

/** Filled by the static initialisers of EntityType, Items and MobEffects (see Bootstrap). */
public final class BuiltInRegistries {

    public static final MappedRegistry<EntityType<?>> ENTITY_TYPE = new MappedRegistry<>(Registries.f_256939_);
    public static final MappedRegistry<Item> ITEM = new MappedRegistry<>(Registries.ITEM);
    public static final MappedRegistry<MobEffect> MOB_EFFECT = new MappedRegistry<>(Registries.MOB_EFFECT);

    private BuiltInRegistries() {
    }
}
