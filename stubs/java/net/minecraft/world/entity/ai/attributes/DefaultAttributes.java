// Stand-in for Minecraft's DefaultAttributes (1.20.1, SRG names): the default attributes of the vanilla living entity types.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public final class DefaultAttributes {

    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    static {
        Bootstrap.bootStrap();
        // Every living type has max health, mobs also a follow range, and those that attack an attack damage.
        put(List.of("armor_stand"), Attributes.f_22276_);
        put(List.of("player"), Attributes.f_22276_, Attributes.f_22281_);
        put(List.of("ender_dragon", "cow", "pig", "sheep", "villager"), Attributes.f_22276_, Attributes.f_22277_);
        put(List.of("zombie", "zombified_piglin", "skeleton", "creeper", "spider", "enderman", "elder_guardian", "warden",
                "wither", "wolf", "bee", "polar_bear", "iron_golem"), Attributes.f_22276_, Attributes.f_22277_, Attributes.f_22281_);
    }

    private DefaultAttributes() {
    }

    private static void put(List<String> ids, Attribute... attributes) {
        AttributeSupplier.Builder builder = AttributeSupplier.m_22244_();
        for (Attribute attribute : attributes) {
            builder.add(attribute);
        }
        AttributeSupplier supplier = builder.m_22265_();
        for (String id : ids) {
            SUPPLIERS.put(BuiltInRegistries.ENTITY_TYPE.get(new ResourceLocation(id)), supplier);
        }
    }

    /** hasSupplier */
    public static boolean m_22301_(EntityType<?> type) {
        return SUPPLIERS.containsKey(type);
    }

    /** getSupplier, for a type that has one. */
    public static AttributeSupplier m_22297_(EntityType<? extends LivingEntity> type) {
        return SUPPLIERS.get(type);
    }
}
