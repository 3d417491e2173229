// Stand-in for Minecraft's ItemStack (1.20.1, SRG names): a count of one item.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;

public final class ItemStack {

    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    private final Item item;
    private final int count;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /** isEmpty: air, or a count below one. */
    public boolean m_41619_() {
        return item == Items.AIR || count <= 0;
    }

    /** getItem: air for an empty stack. */
    public Item m_41720_() {
        return m_41619_() ? Items.AIR : item;
    }

    /** getCount: 0 for an empty stack. */
    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    /** getHoverName: the item's translatable name, "item.<namespace>.<path>"; air is named after its block, as in the game. */
    public Component m_41786_() {
        return Component.m_237115_(m_41619_() ? "block.minecraft.air"
                : "item." + BuiltInRegistries.ITEM.getKey(item).toString().replace(':', '.'));
    }
}
