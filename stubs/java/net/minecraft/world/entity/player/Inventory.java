// Stand-in for Minecraft's Inventory (1.20.1, SRG names): a player's 36 main slots, 4 armour slots and off hand.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory {

    public static final int SIZE = 41;

    private final Player player;
    private final List<ItemStack> slots = new ArrayList<>(Collections.nCopies(SIZE, ItemStack.EMPTY));

    public Inventory(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    /** getContainerSize */
    public int m_6643_() {
        return slots.size();
    }

    /** getItem: the stack in a slot, EMPTY when out of range. */
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < slots.size() ? slots.get(slot) : ItemStack.EMPTY;
    }

    public void setItem(int slot, ItemStack stack) {
        slots.set(slot, stack == null ? ItemStack.EMPTY : stack);
    }

    /** Puts the stack into the first empty main slot; false when all 36 are full. */
    public boolean add(ItemStack stack) {
        for (int i = 0; i < 36; i++) {
            if (slots.get(i).m_41619_()) {
                slots.set(i, stack);
                return true;
            }
        }
        return false;
    }
}
