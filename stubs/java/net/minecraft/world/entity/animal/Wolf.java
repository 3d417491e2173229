// Stand-in for Minecraft's Wolf (1.20.1): the wolf; here only its place in the class hierarchy.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

public class Wolf extends TamableAnimal implements NeutralMob {

    public Wolf(EntityType<? extends Wolf> type, Level level) {
        super(type, level);
    }
}
