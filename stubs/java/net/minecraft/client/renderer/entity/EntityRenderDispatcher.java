// Stand-in for Minecraft's EntityRenderDispatcher (1.20.1, SRG names): draws an entity as a placeholder box.
package net.minecraft.client.renderer.entity;

import java.awt.Color;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * An entity is drawn as its bounding box seen from the side: {@code width} wide and {@code height}
 * tall with its feet at the given position, mapped through the pose, tinted per entity type and
 * outlined; with shadows on, a dark band lies under its feet.
 */
public class EntityRenderDispatcher {

    private boolean renderShadow = true;

    /** setRenderShadow. */
    public void m_114468_(boolean renderShadow) {
        this.renderShadow = renderShadow;
    }

    /** render: queues the entity's placeholder box on {@code buffers}. */
    public void m_114384_(Entity entity, double x, double y, double z, float yaw, float partialTick,
            PoseStack pose, MultiBufferSource buffers, int light) {
        float w = entity.m_20205_();
        float h = entity.m_20206_();
        PoseStack.Pose p = pose.last();
        float left = p.x((float) x - w / 2);
        float right = p.x((float) x + w / 2);
        float feet = p.y((float) y);
        float top = p.y((float) y + h);
        float x1 = Math.min(left, right);
        float x2 = Math.max(left, right);
        float y1 = Math.min(feet, top);
        float y2 = Math.max(feet, top);
        int colour = tint(entity.m_6095_());
        int edge = 0xFF000000 | (colour & 0xFCFCFC) >> 2;
        if (renderShadow) {
            buffers.quad(x1 - 1, feet - 1, x2 + 1, feet + 1, 0x60000000);
        }
        buffers.quad(x1, y1, x2, y2, edge);
        buffers.quad(x1 + 1, y1 + 1, x2 - 1, y2 - 1, colour);
    }

    private static int tint(EntityType<?> type) {
        ResourceLocation key = EntityType.m_20613_(type);
        String name = key == null ? "" : key.toString();
        float hue = (name.hashCode() & 0xFFFF) / 65536f;
        return 0xFF000000 | Color.HSBtoRGB(hue, 0.5f, 0.75f);
    }
}
