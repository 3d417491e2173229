// Stand-in for Minecraft's Bee (1.20.1): the bee; here only its place in the class hierarchy.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.level.Level;

public class Bee extends Animal implements NeutralMob {

    public Bee(EntityType<? extends Bee> type, Level level) {
        super(type, level);
    }
}
