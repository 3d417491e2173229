// Stand-in for Minecraft's Mob (1.20.1): an entity with AI (the game's mobs); here only its place in the class hierarchy.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }
}
