// Stand-in for Minecraft's Items (1.20.1): air and the handful of vanilla items the project and Champions name, registered in the item registry.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {

    public static final Item AIR = register("air");

    static {
        for (String id : List.of("diamond", "emerald", "ender_pearl", "gold_ingot", "iron_ingot", "stone")) {
            register(id);
        }
    }

    private Items() {
    }

    private static Item register(String path) {
        return BuiltInRegistries.ITEM.register(new ResourceLocation(path), new Item());
    }
}
