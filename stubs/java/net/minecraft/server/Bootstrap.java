// Stand-in for Minecraft's Bootstrap (1.20.1): fills the built-in registries before anything reads them.
package net.minecraft.server;

import java.util.List;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;

public final class Bootstrap {

    private Bootstrap() {
    }

    /** Initialises the classes whose static initialisers register the vanilla entity types, items and effects (once). */
    public static void bootStrap() {
        for (Class<?> type : List.of(EntityType.class, Items.class, MobEffects.class)) {
            try {
                Class.forName(type.getName(), true, type.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
