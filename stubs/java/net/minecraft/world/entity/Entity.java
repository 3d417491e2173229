// Stand-in for Minecraft's Entity (1.20.1, SRG names): an entity's type, world, id, size and facing; no game logic.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public abstract class Entity {

    private final EntityType<?> type;
    private final Level level;
    private UUID uuid = UUID.randomUUID();
    private float yRot;
    private boolean removed;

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

    /** getUUID */
    public UUID m_20148_() {
        return uuid;
    }

    public void setUUID(UUID value) {
        uuid = value;
    }

    /** getName: the entity type's name. */
    public Component m_7755_() {
        return type.m_20676_();
    }

    /** getServer: the server of the world this entity is in, or null on the client side. */
    public MinecraftServer m_20194_() {
        return level == null ? null : level.getServer();
    }

    /** discard: removes the entity from its world. */
    public void m_146870_() {
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }

    /** setYRot */
    public void m_146922_(float value) {
        yRot = value;
    }

    public float getYRot() {
        return yRot;
    }

    /** getBbWidth */
    public float m_20205_() {
        return type.getWidth();
    }

    /** getBbHeight */
    public float m_20206_() {
        return type.getHeight();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + m_7755_().getString() + "'/" + uuid + ", l='" + level + "']";
    }
}
