// Stand-in for Minecraft's AgeableMob (1.20.1): a mob with young and adult forms; here only its place in the class hierarchy.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class AgeableMob extends PathfinderMob {

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }
}
