package dev.calrilia.compat;

import dev.calrilia.CalriLia;
import dev.calrilia.MobSet;

import java.lang.reflect.Method;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

/**
 *  Checks whether the eligibility mixin is actually in effect.
 *
 *  <p>A mixin that fails to apply does not announce it. So the question "is any of this actually in
 *  effect?" is answered by asking Champions whether a mob this addon considers eligible may become a
 *  Champion, and the outcome is kept here as a status with a detail line.</p>
 */
public final class MixinGuard {

    public enum Status { ACTIVE, INERT, UNSUPPORTED, UNKNOWN }

    /**
     * Volatile, so a status recorded by verify() is seen by readers on other threads. Until
     * verify() runs, the status is UNKNOWN.
     */
    private static volatile Status status = Status.UNKNOWN;
    private static volatile String detail = "not probed";

    private MixinGuard() {}

    public static Status status() { return MixinGuard.status; }

    public static String detail() { return MixinGuard.detail; }

    /**
     *  Ask Champions, once, about the first id in the eligible set and record the outcome.
     */
    public static void verify() {
        // Checked first, so an unrecognised API is reported as UNSUPPORTED before any method
        // lookup.
        if (Compat.isUnsupported()) {
            MixinGuard.status = Status.UNSUPPORTED;
            MixinGuard.detail = "no recognised Champions API";
            return;
        }
        //  A generation the probe cannot reach is not checked, rather than being declared broken by an
        //  absence of a method.
        final Method typeCheck = Compat.modernTypeMethod();
        if (typeCheck == null) {
            MixinGuard.status = Status.UNKNOWN;
            MixinGuard.detail = "legacy API generation; not probed";
            return;
        }

        // Only this one id is probed, and its outcome stands for the whole set.
        final ResourceLocation sample = firstEligibleId();
        if (sample == null) {
            MixinGuard.status = Status.INERT;
            MixinGuard.detail = "the eligible set is empty, so nothing can become a Champion";
            CalriLia.LOGGER.error(
                    "Champions Optimization: the eligible-entity set is EMPTY. No mob of any kind will become a "
                            + "Champion. Check the detection settings in config/calrilia-3-common.toml and report this if they look correct.");
            return;
        }

        final EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(sample);
        // An unregistered sample means the probe never ran, so the status is UNKNOWN rather than
        // INERT.
        if (type == null) {
            MixinGuard.status = Status.UNKNOWN;
            MixinGuard.detail = "sample type " + sample + " is not registered";
            return;
        }

        final boolean championsAgrees;
        try {
            // A null or non-Boolean answer counts as a refusal.
            championsAgrees = Boolean.TRUE.equals(typeCheck.invoke(null, type));
        } catch (final Throwable t) {
            // A probe that throws is treated like a refusal: INERT, with the throwable in the
            // detail.
            MixinGuard.status = Status.INERT;
            MixinGuard.detail = "the eligibility probe threw: " + t;
            CalriLia.LOGGER.error("Champions Optimization: could not probe eligibility ({})", t.toString());
            return;
        }

        if (championsAgrees) {
            MixinGuard.status = Status.ACTIVE;
            MixinGuard.detail = "verified against " + sample;
            CalriLia.LOGGER.info(
                    "Champions Optimization: eligibility override VERIFIED - Champions agrees that {} is eligible.",
                    sample);
        } else {
            MixinGuard.status = Status.INERT;
            MixinGuard.detail = "Champions rejected " + sample + ", which this addon considers eligible";
            CalriLia.LOGGER.error(
                    "Champions Optimization: THE ELIGIBILITY OVERRIDE IS NOT IN EFFECT. Champions rejected "
                            + "{}, which this addon considers eligible, so the mixin that should have taken over the "
                            + "decision did not apply. The addon is loaded but INERT: no modded hostile mob can become a "
                            + "Champion. Search this log for 'Mixin apply for mod calrilia failed' to see the reason.",
                    sample);
        }
    }

    /**
     *  The first id in the eligible set, or null when the set is empty.
     */
    private static ResourceLocation firstEligibleId() {
        // Returns on the first iteration, so the id chosen follows the snapshot's iteration order.
        for (final ResourceLocation id : MobSet.snapshot()) return id;
        return null;
    }

}
