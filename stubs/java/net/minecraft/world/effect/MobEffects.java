// Stand-in for Minecraft's MobEffects (1.20.1): a handful of vanilla status effects, registered in the effect registry.
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class MobEffects {

    public static final MobEffect MOVEMENT_SPEED = register("speed");
    public static final MobEffect MOVEMENT_SLOWDOWN = register("slowness");
    public static final MobEffect DAMAGE_BOOST = register("strength");
    public static final MobEffect REGENERATION = register("regeneration");
    public static final MobEffect DAMAGE_RESISTANCE = register("resistance");
    public static final MobEffect FIRE_RESISTANCE = register("fire_resistance");
    public static final MobEffect INVISIBILITY = register("invisibility");
    public static final MobEffect WEAKNESS = register("weakness");

    private MobEffects() {
    }

    private static MobEffect register(String path) {
        return BuiltInRegistries.MOB_EFFECT.register(new ResourceLocation(path), new MobEffect());
    }
}
