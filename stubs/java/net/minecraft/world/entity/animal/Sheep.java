// Stand-in for Minecraft's Sheep (1.20.1): the sheep; here only its place in the class hierarchy.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Sheep extends Animal {

    public Sheep(EntityType<? extends Sheep> type, Level level) {
        super(type, level);
    }
}
