// Stand-in for Minecraft's DefaultAttributes (1.20.1, SRG names): the default attributes of the vanilla living entity types.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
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
        // Living: max health. Mob: plus follow range. Monster: plus attack damage.
        put("player", living().add(Attributes.f_22281_, 1.0));
        put("armor_stand", living());
        put("zombie", monster().add(Attributes.f_22277_, 35.0).add(Attributes.f_22281_, 3.0));
        put("zombified_piglin", monster().add(Attributes.f_22277_, 35.0).add(Attributes.f_22281_, 5.0));
        put("skeleton", monster());
        put("creeper", monster());
        put("spider", monster().add(Attributes.f_22276_, 16.0));
        put("enderman", monster().add(Attributes.f_22276_, 40.0).add(Attributes.f_22281_, 7.0).add(Attributes.f_22277_, 64.0));
        put("elder_guardian", monster().add(Attributes.f_22276_, 80.0).add(Attributes.f_22281_, 8.0));
        put("warden", monster().add(Attributes.f_22276_, 500.0).add(Attributes.f_22281_, 30.0).add(Attributes.f_22277_, 24.0));
        put("wither", monster().add(Attributes.f_22276_, 300.0).add(Attributes.f_22277_, 40.0));
        put("ender_dragon", mob().add(Attributes.f_22276_, 200.0));
        put("wolf", mob().add(Attributes.f_22276_, 8.0).add(Attributes.f_22281_, 2.0));
        put("bee", mob().add(Attributes.f_22276_, 10.0).add(Attributes.f_22281_, 2.0).add(Attributes.f_22277_, 48.0));
        put("polar_bear", mob().add(Attributes.f_22276_, 30.0).add(Attributes.f_22281_, 6.0).add(Attributes.f_22277_, 20.0));
        put("iron_golem", mob().add(Attributes.f_22276_, 100.0).add(Attributes.f_22281_, 15.0));
        put("cow", mob().add(Attributes.f_22276_, 10.0));
        put("pig", mob().add(Attributes.f_22276_, 10.0));
        put("sheep", mob().add(Attributes.f_22276_, 8.0));
        put("villager", mob().add(Attributes.f_22277_, 48.0));
    }

    private DefaultAttributes() {
    }

    private static AttributeSupplier.Builder living() {
        return AttributeSupplier.m_22244_().add(Attributes.f_22276_);
    }

    private static AttributeSupplier.Builder mob() {
        return living().add(Attributes.f_22277_, 16.0);
    }

    private static AttributeSupplier.Builder monster() {
        return mob().add(Attributes.f_22281_);
    }

    private static void put(String id, AttributeSupplier.Builder builder) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(new ResourceLocation(id));
        if (type == null) {
            throw new IllegalStateException("no vanilla entity type " + id);
        }
        SUPPLIERS.put(type, builder.m_22265_());
    }

    /** hasSupplier */
    public static boolean m_22301_(EntityType<?> type) {
        return SUPPLIERS.containsKey(type);
    }

    /** getSupplier: a type without default attributes throws, as in the game. */
    public static AttributeSupplier m_22297_(EntityType<? extends LivingEntity> type) {
        AttributeSupplier supplier = SUPPLIERS.get(type);
        if (supplier == null) {
            throw new IllegalStateException("No default attributes for entity " + EntityType.m_20613_(type));
        }
        return supplier;
    }
}
