// Stand-in for Minecraft's Inventory (1.20.1, SRG names): a player's 36 main slots, 4 armour slots and off hand.
package net.minecraft.world.entity.player;

import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/** Nothing in the stand-in game hands out items, so every slot stays empty. */
public class Inventory {

    private final List<ItemStack> slots = Collections.nCopies(41, ItemStack.EMPTY);

    /** getContainerSize */
    public int m_6643_() {
        return slots.size();
    }

    /** getItem: the stack in a slot, EMPTY when out of range. */
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < slots.size() ? slots.get(slot) : ItemStack.EMPTY;
    }
}
