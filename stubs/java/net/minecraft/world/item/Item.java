// Stand-in for Minecraft's Item (1.20.1): a kind of item, known by its registry id.
package net.minecraft.world.item;

public class Item {
}
