/*
 * Supplies fallback settings after Champions' getSettings returns, for entity types that have no
 * settings, but only while the boss cap is enabled. Settings that Champions already returned are
 * never replaced.
 */
package dev.calrilia.mixin;

import dev.calrilia.BossSet;
import dev.calrilia.Config;

import java.util.Optional;

import net.minecraft.world.entity.EntityType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import top.theillusivec4.champions.common.util.EntityManager;

@Mixin(value = EntityManager.class, remap = false)
public abstract class EntityManagerMixin {

    @Inject(method = "getSettings",
            at = @At("RETURN"),
            cancellable = true,
            remap = false)
    private static void bossCap(EntityType<?> type, CallbackInfoReturnable<Optional<EntityManager.EntitySettings>> cir) {
        if (!Config.bossCapEnabled) {
            return;
        }
        Optional<EntityManager.EntitySettings> result = cir.getReturnValue();
        // A present result means Champions' own per-entity settings exist, and those take
        // precedence over the cap.
        if (result.isPresent()) {
            return;
        }
        int cap = BossSet.cap(type);
        // A cap of zero or less adds nothing, so Champions still sees an empty Optional for that
        // type.
        if (cap > 0) {
            // The cap goes in the third constructor position, and every other optional setting is
            // null. The permission string matches the default that the packet decoder uses for
            // removals.
            cir.setReturnValue(Optional.of(new EntityManager.EntitySettings(
                    type, null, cap, null, null, "BLACKLIST")));
        }
    }
}
