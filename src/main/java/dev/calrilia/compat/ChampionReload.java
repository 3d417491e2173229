package dev.calrilia.compat;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import dev.calrilia.CalriLia;
import dev.calrilia.config.ConfigPaths;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;

import net.minecraft.server.MinecraftServer;

import top.theillusivec4.champions.common.config.ChampionsConfig;
import top.theillusivec4.champions.common.rank.RankManager;
import top.theillusivec4.champions.common.util.EntityManager;

/**
 * Re-runs Champions' config parsers against an edited config file.
 *
 * The bake methods are looked up by name through reflection on each call, so a build that lacks them reports
 * {@link BakeResult#NOT_SUPPORTED} instead of failing to link.
 */
public final class ChampionReload {

    private ChampionReload() {
    }

    /**
     * Feeds an opened config into a Champions parser.
     */
    private interface Applier {
        void apply(CommentedFileConfig config);
    }

    /**
     * Reload a spawn list into {@code EntityManager}, rebuilding the entity settings from it.
     */
    public static void entities(MinecraftServer server, String fileName) {
        // The spawn list is transformed before the settings are rebuilt, so the rebuild works from
        // the file just read.
        reload(server, fileName, config -> {
            ChampionsConfig.transformEntities(config);
            EntityManager.buildEntitySettings();
        });
    }

    public enum BakeResult {
        /**
         * The edit reached the running server.
         */
        APPLIED,

        /**
         * This Champions build has none of the bake methods; the edit takes effect on the next restart.
         */
        NOT_SUPPORTED,

        /**
         * The bake method threw.
         */
        FAILED
    }

    /**
     * Reload a rank file into {@code RankManager}.
     */
    public static void ranks(MinecraftServer server, String fileName) {
        // Same order as entities: parse the file, then rebuild the ranks from it.
        reload(server, fileName, config -> {
            ChampionsConfig.transformRanks(config);
            RankManager.buildRanks();
        });
    }

    /**
     * Re bake the server config values into Champions.
     */
    public static BakeResult bakeServerConfig() {
        // buildServer is preferred. bake is tried only when buildServer does not exist.
        return bake("server", "buildServer", "bake");
    }

    /**
     * Re bake the common config values.
     */
    public static BakeResult bakeCommonConfig() {
        return bake("common", "bakeCommon");
    }

    /**
     * Same, for the stage config.
     */
    public static BakeResult bakeStageConfig() {
        return bake("stage", "buildStageConfig");
    }

    /**
     * Candidates are tried in order, and only a missing method moves on to the next. The first one
     * found is the only one invoked, even when it throws. Each must be a public static method
     * taking no arguments, since it is looked up with no parameter types and invoked on null.
     */
    private static BakeResult bake(String what, String... candidates) {
        for (String name : candidates) {
            try {
                Method method = ChampionsConfig.class.getMethod(name);
                method.invoke(null);
                return BakeResult.APPLIED;
            } catch (NoSuchMethodException next) {
                // not under this name, or not in this build at all, keep looking
            } catch (Throwable t) {
                CalriLia.LOGGER.error("ChampionsConfig.{}() threw; edited {} values may not reach the running server until the next reload",
                        name, what, t);
                return BakeResult.FAILED;
            }
        }

        CalriLia.LOGGER.warn(
                "this Champions build has none of {}, so edited {} settings cannot be applied live; "
                        + "they are saved and will take effect on the next restart",
                Arrays.toString(candidates), what);
        return BakeResult.NOT_SUPPORTED;
    }

    /**
     * Never throws. A failure to locate, open or apply the file is logged, and Champions keeps its
     * current state.
     */
    private static void reload(MinecraftServer server, String fileName, Applier applier) {
        try {
            Path target = ConfigPaths.primary(server, fileName);
            // The config is closed even when the applier throws.
            try (CommentedFileConfig config = ConfigPaths.open(target)) {
                applier.apply(config);
            }
        } catch (Throwable t) {
            CalriLia.LOGGER.error("failed to reload {} into Champions; it will keep using its previous settings until the next reload",
                    fileName, t);
        }
    }
}
