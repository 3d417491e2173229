// Stand-in for Minecraft's AirItem (1.20.1): the item of an empty stack, named after the air block.
package net.minecraft.world.item;

public class AirItem extends Item {

    @Override
    public String getDescriptionId() {
        return "block.minecraft.air";
    }
}
