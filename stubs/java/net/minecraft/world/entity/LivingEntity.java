// Stand-in for Minecraft's LivingEntity (1.20.1, SRG names): an entity with a body and head rotation.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {

    /** yBodyRot */
    public float f_20883_;
    /** yHeadRot */
    public float f_20885_;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }
}
