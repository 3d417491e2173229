// Stand-in for Minecraft's Items (1.20.1): a handful of vanilla items, registered in the item registry.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {

    public static final Item AIR = register("air", new AirItem());
    public static final Item DIAMOND = register("diamond", new Item());
    public static final Item IRON_INGOT = register("iron_ingot", new Item());
    public static final Item GOLD_INGOT = register("gold_ingot", new Item());
    public static final Item EMERALD = register("emerald", new Item());
    public static final Item BONE = register("bone", new Item());
    public static final Item ROTTEN_FLESH = register("rotten_flesh", new Item());
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item());
    public static final Item ENDER_PEARL = register("ender_pearl", new Item());
    public static final Item STONE = register("stone", new Item());

    private Items() {
    }

    private static Item register(String path, Item item) {
        return BuiltInRegistries.ITEM.register(new ResourceLocation(path), item);
    }
}
