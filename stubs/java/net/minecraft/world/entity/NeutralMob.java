// Stand-in for Minecraft's NeutralMob (1.20.1): mobs that turn hostile when angered; here a marker.
package net.minecraft.world.entity;

public interface NeutralMob {
}
