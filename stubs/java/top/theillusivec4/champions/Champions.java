// Stand-in for the Champions mod (1.20.1 Forge 2.1.10 line): its mod class, registering its configs and files.
package top.theillusivec4.champions;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import top.theillusivec4.champions.api.ChampionsApi;
import top.theillusivec4.champions.common.config.ChampionsConfig;
import top.theillusivec4.champions.common.rank.RankManager;
import top.theillusivec4.champions.common.util.EntityManager;

@Mod(Champions.MODID)
public class Champions {

    public static final String MODID = "champions";
    public static final Logger LOGGER = LogManager.getLogger("Champions");
    public static final ChampionsApi API = new ChampionsApi();

    private static final String ENTITIES_FILE = "champions-entities.toml";
    private static final String RANKS_FILE = "champions-ranks.toml";

    public Champions() {
        ModLoadingContext context = ModLoadingContext.get();
        context.registerConfig(ModConfig.Type.SERVER, ChampionsConfig.SERVER_SPEC, "champions-server.toml");
        context.registerConfig(ModConfig.Type.COMMON, ChampionsConfig.COMMON_SPEC, "champions-common.toml");
        context.registerConfig(ModConfig.Type.SERVER, ChampionsConfig.STAGE_SPEC, "champions-gamestages.toml");
        FMLJavaModLoadingContext.get().getModEventBus().register(ModEvents.class);
        MinecraftForge.EVENT_BUS.register(ServerEvents.class);
    }

    public static final class ModEvents {

        private ModEvents() {
        }

        /** Bakes a Champions config whenever it is loaded or reloaded (the event comes on Champions' own bus). */
        @SubscribeEvent
        public static void config(ModConfigEvent event) {
            ForgeConfigSpec spec = event.getConfig().getSpec();
            if (spec == ChampionsConfig.COMMON_SPEC) {
                ChampionsConfig.bakeCommon();
            } else if (spec == ChampionsConfig.SERVER_SPEC) {
                ChampionsConfig.buildServer();
            } else if (spec == ChampionsConfig.STAGE_SPEC) {
                ChampionsConfig.buildStageConfig();
            }
        }
    }

    public static final class ServerEvents {

        private ServerEvents() {
        }

        /**
         * Reads {@code <world>/serverconfig/champions-entities.toml} and {@code champions-ranks.toml},
         * writing each with its defaults first when absent, and rebuilds the entity settings and ranks.
         */
        @SubscribeEvent
        public static void serverAboutToStart(ServerAboutToStartEvent event) {
            Path dir = event.getServer().m_129843_(LevelResource.f_78182_).resolve("serverconfig");
            read(dir.resolve(ENTITIES_FILE), config -> config.set("entities", new ArrayList<>()),
                    ChampionsConfig::transformEntities);
            EntityManager.buildEntitySettings();
            read(dir.resolve(RANKS_FILE), config -> config.set("ranks", defaultRanks(config)),
                    ChampionsConfig::transformRanks);
            RankManager.buildRanks();
        }
    }

    private static void read(Path file, Consumer<CommentedFileConfig> defaults, Consumer<UnmodifiableConfig> transform) {
        try {
            Files.createDirectories(file.getParent());
            boolean absent = !Files.exists(file);
            try (CommentedFileConfig config = CommentedFileConfig.builder(file).preserveInsertionOrder().build()) {
                if (absent) {
                    defaults.accept(config);
                    config.save();
                    LOGGER.info("wrote the default {}", file);
                } else {
                    config.load();
                }
                transform.accept(config);
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.error("could not read {}", file, e);
        }
    }

    /** Tiers 1 to 5: one more affix and growth factor per tier, rarer the higher. */
    private static List<Config> defaultRanks(CommentedConfig parent) {
        int[] weights = {50, 25, 13, 8, 4};
        String[] colors = {"#FFFF55", "#FFAA00", "#FF5555", "#FF55FF", "#55FFFF"};
        List<List<String>> effects = List.of(List.of(), List.of(), List.of(), List.of("minecraft:speed;0"),
                List.of("minecraft:speed;1", "minecraft:resistance;0"));
        List<Config> ranks = new ArrayList<>();
        for (int i = 0; i < weights.length; i++) {
            Config rank = parent.createSubConfig();
            rank.set("tier", i + 1);
            rank.set("numAffixes", i + 1);
            rank.set("growthFactor", i + 1);
            rank.set("weight", weights[i]);
            rank.set("defaultColor", colors[i]);
            rank.set("effects", effects.get(i));
            rank.set("presetAffixes", List.of());
            ranks.add(rank);
        }
        return ranks;
    }
}
