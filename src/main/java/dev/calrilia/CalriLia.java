/*
 * Mod entry point that Forge constructs once at load; the constructor wires everything up in
 * order. Config migration runs and its result is logged. Then the common and client specs are
 * registered under fixed file names, followed by the compat hooks, the network channel on the mod
 * bus, and the server handler on the Forge bus.
 */
package dev.calrilia;

import dev.calrilia.compat.Compat;
import dev.calrilia.config.ConfigMigrationRunner;
import dev.calrilia.network.CfgNet;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod("calrilia")
public class CalriLia {

    public static final String MODID = "calrilia";
    public static final Logger LOGGER = LogManager.getLogger(MODID);

    public CalriLia() {
        // Runs before the config specs are registered.
        String migrated = ConfigMigrationRunner.runIfNeeded();
        LOGGER.info("config migration: {}", migrated);

        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, Config.SPEC,
            "calrilia-3-common.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, Config.CLIENT_SPEC,
            "calrilia-3-client.toml");

        Compat.init();

        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        CfgNet.register(bus);

        // Passing the class rather than an instance registers only its static subscriber methods.
        MinecraftForge.EVENT_BUS.register(ServerHandler.class);

        LOGGER.info("Champions Optimization loaded.");
    }
}
