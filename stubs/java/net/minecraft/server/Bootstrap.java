// Stand-in for Minecraft's Bootstrap (1.20.1): fills the built-in registries before anything reads them.
package net.minecraft.server;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;

public final class Bootstrap {

    private static volatile boolean done;

    private Bootstrap() {
    }

    /** Loads the classes whose static initialisers register the vanilla entity types, items and effects. */
    public static void bootStrap() {
        if (done) {
            return;
        }
        done = true;
        touch(EntityType.class);
        touch(Items.class);
        touch(MobEffects.class);
    }

    private static void touch(Class<?> type) {
        try {
            Class.forName(type.getName(), true, type.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
