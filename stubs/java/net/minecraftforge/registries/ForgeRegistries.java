// Stand-in for Forge's ForgeRegistries (1.20.1): the registries of entity types, items and mob effects.
package net.minecraftforge.registries;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

public final class ForgeRegistries {

    static {
        Bootstrap.bootStrap();
    }

    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = new ForgeRegistry<>(BuiltInRegistries.ENTITY_TYPE,
            new ResourceLocation("pig"));
    /**
     * There is no default key, so an unknown id gives null here, whereas Forge's item registry
     * answers air.
     */
    public static final IForgeRegistry<Item> ITEMS = new ForgeRegistry<>(BuiltInRegistries.ITEM);
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = new ForgeRegistry<>(BuiltInRegistries.MOB_EFFECT);

    private ForgeRegistries() {
    }
}
