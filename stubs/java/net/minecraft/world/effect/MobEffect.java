// Stand-in for Minecraft's MobEffect (1.20.1): a status effect, named by its registry id.
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class MobEffect {

    /** "effect.<namespace>.<path>" */
    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.MOB_EFFECT.getKey(this);
        return id == null ? "effect.unregistered_sadface" : "effect." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    public Component getDisplayName() {
        return Component.m_237115_(getDescriptionId());
    }

    @Override
    public String toString() {
        return getDescriptionId();
    }
}
