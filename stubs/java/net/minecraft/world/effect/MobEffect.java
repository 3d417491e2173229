// Stand-in for Minecraft's MobEffect (1.20.1): a status effect; the project knows effects only by their registry ids.
package net.minecraft.world.effect;

public class MobEffect {
}
