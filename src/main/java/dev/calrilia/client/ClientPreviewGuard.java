package dev.calrilia.client;

import dev.calrilia.CalriLia;
import dev.calrilia.Config;
import dev.calrilia.MobSet;
import dev.calrilia.network.CfgNet;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/// Drops the cached entity preview when a client level unloads or the local player
/// logs out. On a full leave every server-scoped client snapshot is wiped as well; on
/// a same-server dimension change that state is kept and the mob and access snapshots
/// are requested again.
@Mod.EventBusSubscriber(modid = "calrilia", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientPreviewGuard {

    /**
     * Private constructor: the class holds only static event handlers and helpers.
     */
    private ClientPreviewGuard() {
    }

    /// Forces this class to load so its forge-bus subscribers register.
    public static void init() {
        CalriLia.LOGGER.debug("entity preview lifecycle guard active");
    }

    /// Clears the entity preview cache when a client-side level is unloaded.
    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (!event.getLevel().m_5776_()) {
            return;
        }
        // The preview is dropped on every client level unload, before the leave check, so a
        // dimension change clears it too.
        Preview.clear();
        if (leavingWorld()) {
            clearServerScopedState();
            CalriLia.LOGGER.debug("cleared the entity preview cache on world unload");
            return;
        }
        // Same-server dimension change: keep the server-scoped state, but pull fresh
        // mob and access snapshots.
        revalidateServerScopedState();
        CalriLia.LOGGER.debug("kept the server-scoped state across a dimension change");
    }

    /// Clears the preview cache and every server-scoped snapshot on logout.
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        Preview.clear();
        clearServerScopedState();
        CalriLia.LOGGER.debug("cleared the entity preview cache on logout");
    }

    /// True when the unload belongs to a full world leave rather than a dimension
    /// change: a missing client level means the player is leaving. Any unexpected
    /// failure is treated as a leave, so the state is cleared.
    private static boolean leavingWorld() {
        try {
            var mc = Minecraft.m_91087_();
            // A null Minecraft or a null f_91073_ counts as a full leave, so the server-scoped
            // state is wiped.
            return mc == null || mc.f_91073_ == null;
        } catch (final Throwable t) {
            CalriLia.LOGGER.debug(
                    "could not tell a dimension change from a disconnect; clearing", t);
            return true;
        }
    }

    /// Wipes every client snapshot pulled from the previous server so nothing from it
    /// outlives the connection.
    private static void clearServerScopedState() {
        ClientLootState.clear();
        ClientServerCfgState.clear();
        ClientHostCommonCfgState.clear();
        ClientHostStageCfgState.clear();
        ClientRankState.clear();
        ClientEntityState.clear();
        ClientAccess.clear();
        MobSet.clientClear();
        // Drop the settings synced by the server and fall back to the local baked values.
        Config.clearSyncedSettings();
        // Bake runs after the synced settings are dropped, so the rebuilt values come from the
        // local config alone.
        Config.bake();
    }

    /// Re-requests the mob and access snapshots after a same-server dimension change.
    private static void revalidateServerScopedState() {
        try {
            // If the mob request throws, the access request is skipped; the failure is only logged
            // so the unload handler never throws.
            CfgNet.sendMobSyncRequest();
            CfgNet.sendAccessRequest();
        } catch (final Throwable t) {
            CalriLia.LOGGER.debug(
                    "could not re-request the mob or access snapshot after a dimension change", t);
        }
    }
}
