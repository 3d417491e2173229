// Stand-in for Minecraft's LevelAccessor (1.20.1, SRG names): what events hand out for a world.
package net.minecraft.world.level;

public interface LevelAccessor {

    /** isClientSide */
    boolean m_5776_();
}
