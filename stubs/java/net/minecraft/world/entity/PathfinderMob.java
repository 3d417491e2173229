// Stand-in for Minecraft's PathfinderMob (1.20.1): a mob that walks paths; here only its place in the class hierarchy.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class PathfinderMob extends Mob {

    protected PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }
}
