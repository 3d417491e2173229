// Stand-in for Minecraft's Attribute (1.20.1): an entity attribute; only whether a type has one is read here.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
}
