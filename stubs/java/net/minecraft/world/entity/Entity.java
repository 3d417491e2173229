// Stand-in for Minecraft's Entity (1.20.1, SRG names): an entity's type, world and size; no game logic.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

/** Levels hold no entities and entities are drawn side-on, so removal and facing change nothing here. */
public abstract class Entity {

    private final EntityType<?> type;
    private final Level level;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    /** getType */
    public EntityType<?> m_6095_() {
        return type;
    }

    public Level level() {
        return level;
    }

    /** getName: the entity type's name. */
    public Component m_7755_() {
        return type.m_20676_();
    }

    /** discard */
    public void m_146870_() {
    }

    /** setYRot */
    public void m_146922_(float value) {
    }

    /** getBbWidth */
    public float m_20205_() {
        return type.getWidth();
    }

    /** getBbHeight */
    public float m_20206_() {
        return type.getHeight();
    }
}
