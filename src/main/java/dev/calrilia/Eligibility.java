package dev.calrilia;

import dev.calrilia.detect.Verdict;

import java.lang.reflect.Method;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.fml.ModList;

/**
 * Decides whether a given living entity may become a Champion.
 *
 * <p>This class only <em>decides</em>. It performs no entity mutation.
 *
 * <p><b>Never throws out.</b> Every entry point runs classification code. A
 * crash there must not take the server down, so failures degrade to
 * {@code null}, which leaves the decision to Champions.
 */
public final class Eligibility {
    private static final String GAMESTAGES_PLUGIN = "top.theillusivec4.champions.common.integration.gamestages.GameStagesPlugin";
    private static final String GAMESTAGES_MOD_ID = "gamestages";

    // The reflective GameStages lookup is resolved once and cached.
    private static volatile Method hasEntityStage;
    /**
     * Kept apart from hasEntityStage because null is a valid resolved outcome (integration
     * missing). Without this flag a failed lookup would be retried on every call.
     */
    private static volatile boolean gamestagesResolved;

    // Set the first time classification fails, to avoid flooding the log if a
    // faulty detector misbehaves for every entity.
    private static volatile boolean warnedOnce;

    private Eligibility() {}

    /**
     * Should this entity be considered for Champion promotion?
     *
     * @return {@code TRUE} when eligible (subject to GameStages), {@code FALSE}
     *         when it is not, or {@code null} when this mod is disabled or
     *         classification could not be completed, i.e. "defer to stock
     *         Champions".
     */
    public static Boolean decide(LivingEntity living) {
        if (!isEnabled() || living == null) {
            return null;
        }
        try {
            final Verdict verdict = Scanner.detectEntity(living);
            // A null verdict falls back to the type's membership in the mob set.
            boolean eligible = verdict != null
                ? verdict.qualified()
                : MobSet.is(living.m_6095_());
            // GameStages can only veto. It never makes an ineligible entity eligible, and it is
            // not consulted for one.
            if (eligible) {
                eligible = gameStagesAllow(living);
            }
            return eligible;
        } catch (Throwable t) {
            warnOnce("could not classify " + living.m_6095_(), t);
            return null;
        }
    }

    /**
     * {@link #decide} for callers that have the {@link EntityType} but no live
     * entity. Only the mob-set membership applies; there is no GameStages check.
     */
    public static Boolean decideType(EntityType<?> type) {
        if (!isEnabled() || type == null) {
            return null;
        }
        try {
            return MobSet.is(type);
        } catch (Throwable t) {
            warnOnce("could not classify entity type " + type, t);
            return null;
        }
    }

    /**
     * Boolean convenience where eligibility must never be indeterminate: a
     * failure or uncertainty reads as "not eligible".
     */
    public static boolean isEligible(LivingEntity living) {
        // Both null outcomes, disabled and failed, read as false here.
        return Boolean.TRUE.equals(decide(living));
    }

    /**
     * GameStages gate: asks Champions' GameStages integration whether the
     * entity's stage allows it. Allows when GameStages is absent, the
     * integration is unavailable, or the check fails.
     */
    private static boolean gameStagesAllow(LivingEntity living) {
        if (!ModList.get().isLoaded(GAMESTAGES_MOD_ID)) {
            return true;
        }
        final Method method = resolveGameStages();
        if (method == null) {
            return true;
        }
        try {
            final Object result = method.invoke(null, living);
            // Only an explicit FALSE blocks. A null or non-Boolean result counts as allowed.
            return !(result instanceof Boolean allowed) || allowed;
        } catch (Throwable t) {
            warnOnce("GameStages check failed; ignoring the restriction", t);
            return true;
        }
    }

    private static Method resolveGameStages() {
        if (gamestagesResolved) {
            return hasEntityStage;
        }
        // Double-checked locking. The flag is written after hasEntityStage, so a reader that sees
        // it true also sees the resolved value.
        synchronized (Eligibility.class) {
            if (gamestagesResolved) {
                return hasEntityStage;
            }
            try {
                // Resolve by name and fail soft when the integration class or
                // method is missing.
                final Class<?> host = Class.forName(GAMESTAGES_PLUGIN);
                hasEntityStage = host.getMethod("hasEntityStage", LivingEntity.class);
            } catch (Throwable t) {
                CalriLia.LOGGER.warn("Champions' GameStages integration is unavailable on this version ({}); entity stages will not restrict Champion eligibility", t.toString());
                hasEntityStage = null;
            }
            // Set on failure too, so a missing integration is looked up and warned about once.
            gamestagesResolved = true;
            return hasEntityStage;
        }
    }

    private static void warnOnce(String what, Throwable cause) {
        if (warnedOnce) {
            return;
        }
        warnedOnce = true;
        CalriLia.LOGGER.warn("{}; leaving the decision to Champions (further occurrences are not logged)", what, cause);
    }

    public static boolean isEnabled() {
        return Config.enabled;
    }
}
