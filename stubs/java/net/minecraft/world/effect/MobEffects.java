// Stand-in for Minecraft's MobEffects (1.20.1): the vanilla status effects Champions' default ranks name, registered in the effect registry.
package net.minecraft.world.effect;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class MobEffects {

    static {
        for (String id : List.of("speed", "resistance")) {
            BuiltInRegistries.MOB_EFFECT.register(new ResourceLocation(id), new MobEffect());
        }
    }

    private MobEffects() {
    }
}
