package dev.calrilia.compat;

import dev.calrilia.CalriLia;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;

/**
 * Detection of which Champions API surface is present at runtime.
 */
public final class Compat {

    private Compat() {
    }

    /**
     * Each slot stays null when its method is absent. Callers of the accessors below must handle
     * null.
     */
    private static volatile Method isValidChampionEntity;
    private static volatile Method isValidChampionEntityType;
    private static volatile Method isValidChampionLegacy;
    private static volatile Method checkPotentialLegacy;
    /**
     * Set at the end of init even after a failed inspection, so detection is never retried.
     */
    private static volatile boolean initialised;

    /**
     * True when neither eligibility API is present, meaning the installed Champions is outside the
     * supported {@code 2.1.6 - 2.1.10.x} line.
     *
     * Set by {@link #init()}.
     */
    private static volatile boolean unsupported;

    /**
     * Locate the Champions eligibility methods on the runtime class path.
     */
    public static synchronized void init() {
        if (initialised) {
            return;
        }

        try {
            Class<?> helper = Class.forName("top.theillusivec4.champions.common.util.ChampionHelper");
            // find swallows only NoSuchMethodException. Any other failure aborts the remaining
            // lookups and lands in the catch below.
            isValidChampionEntity = find(helper, "isValidChampionEntity", Entity.class);
            isValidChampionEntityType = find(helper, "isValidChampionEntityType", EntityType.class);
            isValidChampionLegacy = find(helper, "isValidChampion", Entity.class);
            checkPotentialLegacy = find(helper, "checkPotential", LivingEntity.class);

            CalriLia.LOGGER.info(
                    "Champions API surface: eligibility methods={} legacy methods={} ranks schema={}",
                    hasModernEligibility() ? "modern" : "none",
                    hasLegacyEligibility() ? "legacy" : "none",
                    ranksUseWeightSchema() ? "weight+String colour (2.1.10+)" : "chance+Integer colour (<=2.1.7)");
        } catch (Throwable t) {
            // Unset method slots stay null, so the unsupported notice below fires.
            CalriLia.LOGGER.error("could not inspect the Champions API; detection will fall back to defaults", t);
        }

        // Checked outside the try, so a failed inspection also marks the build unsupported.
        if (!hasModernEligibility() && !hasLegacyEligibility()) {
            unsupported = true;
            CalriLia.LOGGER.error(
                    "Champions {} does not expose a recognised eligibility API. This addon supports "
                            + "the 1.20.1 Forge 2.1.6 - 2.1.10.x line. The 20.1.1.x line is a separate NeoForge "
                            + "rewrite and is NOT supported. Champions Optimization will stay loaded but INACTIVE: "
                            + "mobs will follow vanilla Champions behaviour and no configuration editing will be applied.",
                    championVersion());
        }

        initialised = true;
    }

    /**
     * See {@link #unsupported}. Always false before {@link #init()} has run.
     */
    public static boolean isUnsupported() {
        return unsupported;
    }

    /**
     * Only a public method taking exactly this one parameter type is found.
     */
    private static Method find(Class<?> owner, String name, Class<?> parameter) {
        try {
            return owner.getMethod(name, parameter);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Only the Entity overload decides this. The EntityType slot may still be null when this
     * returns true.
     */
    public static boolean hasModernEligibility() {
        return isValidChampionEntity != null;
    }

    /**
     * True when this version still exposes both legacy eligibility methods.
     */
    public static boolean hasLegacyEligibility() {
        return isValidChampionLegacy != null && checkPotentialLegacy != null;
    }

    public static Method modernEntityMethod() {
        return isValidChampionEntity;
    }

    public static Method modernTypeMethod() {
        return isValidChampionEntityType;
    }

    public static Method legacyEntityMethod() {
        return isValidChampionLegacy;
    }

    public static Method legacyPotentialMethod() {
        return checkPotentialLegacy;
    }

    /**
     * True when the installed Champions uses the 2.1.10 {@code RankConfig} schema.
     */
    public static boolean ranksUseWeightSchema() {
        // Probes on each call. A missing class and a missing weight field both read as the older
        // schema.
        try {
            Class<?> rankConfig = Class.forName("top.theillusivec4.champions.common.config.RanksConfig$RankConfig");
            rankConfig.getField("weight");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * True when a live {@code AffixRegistry} can be queried, which is also the condition the affix picker
     * needs in order to see addon affixes at all.
     *
     * The registry is actually called, since loading the class alone does not prove it initialises.
     */
    public static boolean affixRegistryUsable() {
        try {
            Class<?> registryClass = Class.forName("top.theillusivec4.champions.api.AffixRegistry");
            registryClass.getMethod("getRegistry").invoke(null);
            return true;
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            // A broken registry and a missing Champions throw the same shape, so the cause is checked
            // before this is reported as a defect.
            Throwable cause = e.getCause();
            // && binds tighter than ||. Absent means either the error itself is a
            // ClassNotFoundException, or its cause is one whose message mentions champions.
            // Anything else is reported as a broken registry.
            boolean genuinelyAbsent = e instanceof ClassNotFoundException
                    || cause instanceof ClassNotFoundException
                    && String.valueOf(cause.getMessage()).contains("champions");

            if (!genuinelyAbsent) {
                CalriLia.LOGGER.warn(
                        "AffixRegistry exists but could not be initialised ({}). The affix picker will fall "
                                + "back to the Champions API, which omits affixes registered by other addons.",
                        e.toString());
            }

            return false;
        } catch (Throwable t) {
            CalriLia.LOGGER.warn(
                    "AffixRegistry could not be queried ({}). Falling back to the Champions API, which "
                            + "omits affixes registered by other addons.",
                    t.toString());
            return false;
        }
    }

    /**
     * The installed Champions version, for the log and the unsupported-build notice.
     */
    public static String championVersion() {
        try {
            // A missing container gives unknown, the same as a read failure.
            Optional<? extends ModContainer> container = ModList.get().getModContainerById("champions");

            if (!container.isPresent()) {
                return "unknown";
            }

            return container.get().getModInfo().getVersion().toString();
        } catch (Throwable t) {
            // Never let reading metadata become the thing that crashes the boot
            CalriLia.LOGGER.debug("could not read the Champions version", t);
            return "unknown";
        }
    }

    /**
     * One line describing every surface the addon depends on, for the startup log.
     */
    public static String hostApiSummary() {
        StringBuilder sb = new StringBuilder(96);
        sb.append("eligibility=");
        if (hasModernEligibility()) {
            sb.append("modern");
        } else if (hasLegacyEligibility()) {
            sb.append("legacy");
        } else {
            sb.append("NONE");
        }

        sb.append("  affix=").append(describe(AffixCompat.interfaceName()));
        // Same preference order as ChampionReload.bakeServerConfig: buildServer, then bake.
        sb.append("  bake=").append(hasMethod("top.theillusivec4.champions.common.config.ChampionsConfig", "buildServer") ? "buildServer"
                : hasMethod("top.theillusivec4.champions.common.config.ChampionsConfig", "bake") ? "bake" : "NONE");
        List<String> missing = LootConfigAccess.read().unavailable();
        sb.append("  loot=").append(missing.isEmpty() ? "complete" : "missing " + missing);
        sb.append("  inplay=").append(LootConfigAccess.inPlay(LootConfigAccess.read().drops()).detail());
        return sb.toString();
    }

    /**
     * A class name reduced to its package tail, so the summary line stays one line.
     */
    private static String describe(String className) {
        if (className == null) {
            return "NONE";
        }
        // Keeps the last two segments, eg top.theillusivec4.champions.api.affix.IAffix becomes
        // affix.IAffix. With fewer than two dots, the second lastIndexOf returns -1 and the whole
        // name is kept.
        int lastDot = className.lastIndexOf('.');
        int previousDot = className.lastIndexOf('.', lastDot - 1);
        return previousDot < 0 ? className : className.substring(previousDot + 1);
    }

    private static boolean hasMethod(String className, String methodName) {
        try {
            Class.forName(className).getMethod(methodName);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

}
