package dev.calrilia.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.calrilia.CalriLia;
import dev.calrilia.Config;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Renders a live 3D model of a mob in a preview box.
 *
 * Preview entities are built once per type and never added to the world, so the cost is the draw call. Two caps
 * keep a big mod list from turning the menu into a hitch - a hard number drawn per frame, and a hard number
 * created per frame.
 */
public final class Preview {

	/**
	 * How many previews are kept alive at once. Bounds memory, not speed: past this the least recently used one
	 * is dropped.
	 */
	private static final int CAPACITY = 24;
	/**
	 * discardQuietly swallows every failure, so handing it to the cache adds no way for the cache
	 * to throw.
	 */
	private static final LruCache<ResourceLocation, Entity> CACHE = new LruCache<>(CAPACITY, Preview::discardQuietly);

	private Preview() {}

	/** Drops every cached preview entity, so the next draw rebuilds it against the live level. */
	public static void clear() {
		CACHE.clear();
	}

	private static void discardQuietly(Entity entity) {
		if (entity == null) {
			return;
		}
		try {
			entity.m_146870_();
		} catch (Throwable t) {
			CalriLia.LOGGER.debug("could not discard a preview entity", t);
		}
	}

	/**
	 * Shared by every preview, so all models face the same way in a given frame.
	 */
	private static float rotation;

	/** Advances the turntable, or holds it at a fixed angle when rotation is turned off. */
	public static void tick() {
		if (!Config.rotatePreviews()) {
			rotation = 30f;
			return;
		}

		// At 2.5 degrees a tick a full turn takes 144 ticks; the wrap keeps the angle in [0, 360).
		rotation += 2.5f;
		if (rotation >= 360f) {
			rotation -= 360f;
		}
	}

	/** How many previews are currently alive in the cache. */
	public static int cachedCount() {
		return CACHE.size();
	}

	/** How many previews we are willing to draw in a single frame. */
	private static final int FRAME_BUDGET = 24;
	/** How many previews we are willing to build in a single frame - the expensive part on a cold page. */
	private static final int CREATE_BUDGET = 3;

	/**
	 * Only beginFrame resets these, so without a call every frame both budgets stay spent and
	 * nothing more is drawn or built.
	 */
	private static int drawnThisFrame;
	private static int createdThisFrame;

	/** Resets the per-frame budgets. */
	public static void beginFrame() {
		drawnThisFrame = 0;
		createdThisFrame = 0;
	}

	/** Draws the given mob inside the given box of GUI coordinates. */
	public static void draw(GuiGraphics graphics, ResourceLocation id, int boxX, int boxY, int boxW, int boxH) {
		if (boxW <= 2 || boxH <= 2) {
			return;
		}

		// Past this many previews in one frame, draw nothing more.
		if (drawnThisFrame >= FRAME_BUDGET) {
			return;
		}
		drawnThisFrame++;

		Minecraft mc = Minecraft.m_91087_();
		ClientLevel level = mc.f_91073_;
		if (level == null) {
			return;
		}

		EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
		if (type == null) {
			return;
		}

		Entity entity = CACHE.peek(id);
		if (entity == null) {
			// Past the build budget, leave this preview for a later frame.
			if (createdThisFrame >= CREATE_BUDGET) {
				return;
			}
			// Only a cache miss is charged, and the charge stands even when create returns null.
			createdThisFrame++;
			entity = CACHE.get(id, key -> create(type, level));
		}

		if (entity == null) {
			return;
		}

		// Non-finite sizes become 0 and then the floor, so the divisions below never divide by
		// zero. A 40 wide, 60 tall box and a mob 2 tall, 0.6 wide give min(60/2, 40/0.6) * 0.9 =
		// 27.
		float entityHeight = Math.max(requireFinite(entity.m_20206_()), 0.5f);
		float entityWidth = Math.max(requireFinite(entity.m_20205_()), 0.25f);

		float margin = 0.9f;
		float scale = Math.min(boxH / entityHeight, boxW / entityWidth) * margin;
		if (entity instanceof EnderDragon) {
			// The dragon's model outgrows its hitbox, so shrink it further.
			scale *= 0.4f;
		}
		scale = Math.min(scale, 40f);

		float cx = boxX + boxW / 2f;
		float cy = boxY + boxH / 2f;

		EntityRenderDispatcher dispatcher = mc.m_91290_();

		PoseStack pose = new PoseStack();
		MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();

		boolean scissored = false;
		try {
			// Clip the model to the box; the scissor is only lifted below once it was actually pushed.
			graphics.m_280588_(boxX, boxY, boxX + boxW, boxY + boxH);
			scissored = true;

			pose.m_85836_();
			// Moves the origin down by half the scaled height to centre the model vertically; the
			// negative Y scale flips it to suit the downward GUI axis.
			pose.m_252880_(cx, cy + entityHeight * scale / 2f, 100f);
			pose.m_85841_(scale, -scale, scale);
			// No shadow under a preview.
			dispatcher.m_114468_(false);

			if (entity instanceof LivingEntity living) {
				living.f_20883_ = rotation;
				living.m_146922_(rotation);
				living.f_20885_ = rotation;

				dispatcher.m_114384_(living, 0, 0, 0, 0f, 1f, pose, buffers, 0xF000F0);
			} else {
				entity.m_146922_(rotation);

				dispatcher.m_114384_(entity, 0, 0, 0, 0f, 1f, pose, buffers, 0xF000F0);
			}
		} catch (Throwable t) {
			CalriLia.LOGGER.debug("could not render a preview for {}", id, t);
		} finally {
			// Everything below runs no matter what the render threw.
			dispatcher.m_114468_(true);

			// Runs while the scissor is still pushed, so anything it draws stays clipped to the
			// box.
			try {
				buffers.m_109911_();
			} catch (Throwable t) {
				CalriLia.LOGGER.debug("could not flush a preview batch", t);
			}
			// If the throw came before the push, this pop has nothing to match, and that failure
			// is only logged.
			try {
				pose.m_85849_();
			} catch (Throwable t) {
				CalriLia.LOGGER.debug("unbalanced preview pose stack", t);
			}
			if (scissored) {
				try {
					graphics.m_280618_();
				} catch (Throwable t) {
					CalriLia.LOGGER.debug("could not lift a preview scissor", t);
				}
			}

			// An entity can leave the GL state dirty, which would break the GUI drawn after it.
			RenderSystem.disableDepthTest();
			RenderSystem.enableBlend();
			RenderSystem.defaultBlendFunc();
		}
	}

	private static Entity create(EntityType<?> type, Level level) {
		try {
			return type.m_20615_(level);
		} catch (Throwable t) {
			// A mob that cannot be built client-side must not break the other previews.
			CalriLia.LOGGER.debug("could not create a preview entity for {}", type, t);
			return null;
		}
	}

	private static float requireFinite(float value) {
		return Float.isFinite(value) ? value : 0f;
	}

}
