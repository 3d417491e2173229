// Stand-in for Minecraft's PolarBear (1.20.1): the polar bear; here only its place in the class hierarchy.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.level.Level;

public class PolarBear extends Animal implements NeutralMob {

    public PolarBear(EntityType<? extends PolarBear> type, Level level) {
        super(type, level);
    }
}
