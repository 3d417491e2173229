package dev.calrilia.mixin;

import dev.calrilia.CalriLia;
import dev.calrilia.Eligibility;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import top.theillusivec4.champions.common.util.ChampionHelper;

/**
 * Answers Champions' own eligibility questions, per entity and per entity type. Where no verdict is
 * given, or the check itself fails, Champions decides as usual.
 */
@Mixin(value = ChampionHelper.class, remap = false)
public abstract class ChampionHelperMixin {

    /**
     * Injected at HEAD and cancellable: setting a return value skips Champions' method, and
     * leaving it unset lets the method run. Unlike the legacy hooks, this injection is required.
     */
    @Inject(method = "isValidChampionEntity", at = @At("HEAD"), cancellable = true, remap = false)
    private static void calrilia$isValidChampionEntity(Entity entity,
                                                                    CallbackInfoReturnable<Boolean> cir) {
        try {
            if (!(entity instanceof LivingEntity living)) {
                // Not a LivingEntity: refuse it only while enabled, otherwise leave it to Champions
                if (Eligibility.isEnabled()) {
                    cir.setReturnValue(false);
                }
                return;
            }
            // Unlike the legacy hooks, decide is reached here even when Eligibility is disabled.
            Boolean decision = Eligibility.decide(living);
            if (decision == null) {
                return; // no verdict - Champions' own check decides
            }
            cir.setReturnValue(decision);
        } catch (Throwable t) {
            CalriLia.LOGGER.error(
                    "the Champion-eligibility check failed for {}; leaving the decision to Champions", entity, t);
        }
    }

    /** Answers the check made by entity type alone, without a live entity. */
    @Inject(method = "isValidChampionEntityType", at = @At("HEAD"), cancellable = true, remap = false)
    private static void calrilia$isValidChampionEntityType(EntityType<?> type,
                                                                        CallbackInfoReturnable<Boolean> cir) {
        try {
            // There is no isEnabled check here; decideType alone determines whether there is a
            // verdict.
            Boolean decision = Eligibility.decideType(type);
            if (decision == null) {
                return; // no verdict - let Champions' own config decide
            }
            cir.setReturnValue(decision);
        } catch (Throwable t) {
            CalriLia.LOGGER.error(
                    "the Champion-eligibility check failed for entity type {}; leaving the decision to Champions",
                    type, t);
        }
    }
}
