// Stand-in for Minecraft's Creeper (1.20.1): the creeper; here only its place in the class hierarchy.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {

    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }
}
