/*
 * Lets the Eligibility rules answer Champions' two older eligibility methods, which take an entity
 * or a living entity. Each handler runs at the method's head in the same order: the enabled check,
 * then Eligibility.decide, then overriding the return value only for a non-null verdict. With
 * require = 0, the mixin still applies where a target method is absent. Any throwable is logged
 * and swallowed, so Champions' own answer stands when the check fails.
 */
package dev.calrilia.mixin;

import dev.calrilia.CalriLia;
import dev.calrilia.Eligibility;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import top.theillusivec4.champions.common.util.ChampionHelper;

/**
 * Hooks the eligibility queries under their older names, isValidChampion and checkPotential. Both
 * injections are optional, so builds without these methods are left untouched.
 */
@Mixin(value = ChampionHelper.class, remap = false)
public abstract class ChampionHelperLegacyMixin {

    @Inject(method = "isValidChampion(Lnet/minecraft/world/entity/Entity;)Z", at = @At("HEAD"), cancellable = true, require = 0,
            remap = false)
    private static void calrilia$isValidChampionLegacy(Entity entity,
                                                                    CallbackInfoReturnable<Boolean> cir) {
        try {
            if (!Eligibility.isEnabled()) {
                return; // disabled - let Champions decide everything
            }
            // This refusal happens only after the enabled check passed, because Eligibility.decide
            // accepts only a LivingEntity and cannot be asked about other entities.
            if (!(entity instanceof LivingEntity living)) {
                cir.setReturnValue(false);
                return;
            }
            Boolean decision = Eligibility.decide(living);
            if (decision == null) {
                return; // no verdict - Champions' own check decides
            }
            cir.setReturnValue(decision);
        } catch (Throwable t) {
            CalriLia.LOGGER.error(
                    "the legacy Champion-eligibility check failed for {}; leaving the decision to Champions",
                    entity, t);
        }
    }

    /**
     * The target already takes a LivingEntity, so unlike the entity variant no type test comes
     * before decide.
     */
    @Inject(method = "checkPotential(Lnet/minecraft/world/entity/LivingEntity;)Z", at = @At("HEAD"),
            cancellable = true, require = 0, remap = false)
    private static void calrilia$checkPotentialLegacy(LivingEntity living,
                                                                  CallbackInfoReturnable<Boolean> cir) {
        try {
            if (!Eligibility.isEnabled()) {
                return; // disabled - let Champions decide
            }
            Boolean decision = Eligibility.decide(living);
            if (decision == null) {
                return; // no verdict - Champions' own check decides
            }
            cir.setReturnValue(decision);
        } catch (Throwable t) {
            CalriLia.LOGGER.error(
                    "the legacy potential check failed for {}; leaving the decision to Champions", living, t);
        }
    }
}
