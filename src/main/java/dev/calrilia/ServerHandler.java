package dev.calrilia;

import dev.calrilia.command.ChampionsCommand;
import dev.calrilia.compat.ChampionReload;
import dev.calrilia.compat.LootConfigAccess;
import dev.calrilia.compat.MixinGuard;
import dev.calrilia.config.DatapackRuntime;
import dev.calrilia.config.GlobalStore;
import dev.calrilia.config.PackDocument;
import dev.calrilia.config.PersistMode;
import dev.calrilia.network.CfgNet;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Forge bus handlers for the server side (also active on an integrated
 * server).
 */
public class ServerHandler {
    private ServerHandler() {}

    /**
     * Store the live server as soon as it's about to start. This does not
     * touch the registry, which is why it runs before {@link #started}.
     */
    @SubscribeEvent
    public static void start(ServerAboutToStartEvent e) {
        // Recording the server first makes the rebuild key start with "server" when the first scan
        // runs.
        MobSet.server(e.getServer());
    }

    /** Rebuild the mob set once the server, and therefore the registry, is fully started. */
    @SubscribeEvent
    public static void started(ServerStartedEvent e) {
        recompute("server start");
    }

    /**
     * Recompute on every datapack reload, then apply the world's datapack
     * configuration if one is present.
     */
    @SubscribeEvent
    public static void reload(AddReloadListenerEvent e) {
        recompute("datapack reload");
        // The world's datapack configuration is applied only while a server is running. A null
        // server skips it.
        final MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            DatapackRuntime.applyIfPresent(server, Config.persistMode());
        }
    }

    /**
     * Sends the detection set and editor snapshots to the joining player, or
     * to every online player when the sync is a reload broadcast.
     */
    @SubscribeEvent
    public static void sync(OnDatapackSyncEvent e) {
        final var joining = e.getPlayer();
        // A non-null player means one player is joining. Null means a reload is being broadcast to
        // everyone.
        if (joining != null) {
            sendSnapshotsTo(joining);
            return;
        }
        // Reload broadcast: refresh every online player.
        for (final var player : e.getPlayerList().m_11314_()) {
            sendSnapshotsTo(player);
        }
    }

    /**
     * Each snapshot is sent in isolation, so one failing builder neither
     * skips the others nor escapes the event handler.
     */
    private static void sendSnapshotsTo(ServerPlayer player) {
        sendSnapshot(player, "mob detection", () -> CfgNet.sendMobsTo(player));
        sendSnapshot(player, "loot table", () -> CfgNet.sendLootTo(player));
        sendSnapshot(player, "Champions server config", () -> CfgNet.sendServerCfgTo(player));
        sendSnapshot(player, "Champions common config", () -> CfgNet.sendHostCommonCfgTo(player));
        sendSnapshot(player, "Champions stage config", () -> CfgNet.sendHostStageCfgTo(player));
        sendSnapshot(player, "editor permission", () -> CfgNet.sendAccessTo(player));
        sendSnapshot(player, "rank table", () -> CfgNet.sendRanksTo(player));
        sendSnapshot(player, "entity configuration", () -> CfgNet.sendEntitiesTo(player));
    }

    private static void sendSnapshot(
        ServerPlayer player, String what, Runnable send
    ) {
        // Throwable is caught so a failing builder neither skips the remaining snapshots nor
        // escapes the event.
        try {
            send.run();
        } catch (Throwable t) {
            CalriLia.LOGGER.error(
                "could not build the {} snapshot for {}; that editor will show nothing until the next join or reload",
                what, player.m_36316_().getName(), t);
        }
    }

    /** Register the mod's commands. */
    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent e) {
        ChampionsCommand.register(e.getDispatcher());
    }

    /** Drop the live-server reference (and any set built against it) on stop. */
    @SubscribeEvent
    public static void stop(ServerStoppedEvent e) {
        MobSet.server(null);
    }

    /**
     * Recompute the champion-eligible set. The one place both triggers
     * converge: server start and datapack reload.
     */
    private static void recompute(String trigger) {
        try {
            // Order matters. The bake comes first because propagation, BossSet and Scanner.refresh
            // all read Config. The mob set is rebuilt before MixinGuard verifies.
            Config.bake();
            // Runs after the bake so changed settings are used.
            propagateGlobalSettings(trigger);
            BossSet.refresh();
            MobSet.rebuild();
            MixinGuard.verify();
        } catch (Throwable t) {
            CalriLia.LOGGER.error("failed to recompute champion eligibility on {}", trigger, t);
        }
    }

    /**
     * Propagate the recorded global entity/rank settings into the running
     * world when {@code applyGlobally} is on. DATAPACK mode writes them into
     * the world's datapack through {@link DatapackRuntime#writeAndApply};
     * the other mode merges them into the world's config files and reloads
     * them in Champions. The recorded loot follows in both modes.
     */
    private static void propagateGlobalSettings(String trigger) {
        final MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        // Nothing is propagated, loot included, when there is no server, applyGlobally is off, or
        // the store is empty.
        if (!Config.applyGlobally()) return;
        if (GlobalStore.isEmpty()) {
            CalriLia.LOGGER.debug("no global settings to propagate on {}", trigger);
            return;
        }

        final String entitiesFile = "champions-entities.toml";
        final String ranksFile = "champions-ranks.toml";
        final Path worldEntities = GlobalStore.worldFile(server, entitiesFile);
        final Path worldRanks = GlobalStore.worldFile(server, ranksFile);
        // Both world files must resolve, even in DATAPACK mode, where neither is written.
        if (worldEntities == null || worldRanks == null) {
            // No world file to map into: nothing to write.
            return;
        }
        if (Config.persistMode() == PersistMode.DATAPACK) {
            try {
                final List<Map<String, Object>> storeEntities =
                    GlobalStore.entities();
                final List<Map<String, Object>> storeRanks =
                    GlobalStore.ranks();
                // An empty store never touches the datapack on disk.
                if (storeEntities.isEmpty() && storeRanks.isEmpty()) {
                    CalriLia.LOGGER.debug(
                        "the global store holds no entity or rank tables to apply on {}; leaving this world's datapack alone",
                        trigger);
                } else {
                    // Strict read: this path overwrites the pack on disk, so it
                    // must not write back a partial view.
                    final DatapackRuntime.Read onDisk = DatapackRuntime.readStrict(server);
                    // A table the store does not hold is kept from disk.
                    final boolean entitiesAbsent = storeEntities.isEmpty();
                    final boolean ranksAbsent = storeRanks.isEmpty();
                    // An unreadable pack is overwritten only when the store covers both tables,
                    // because then nothing from disk is kept.
                    if (!onDisk.readable() && (entitiesAbsent || ranksAbsent)) {
                        CalriLia.LOGGER.warn(
                            "this world's datapack configuration could not be read in full on {}, and the recorded global settings do not cover every table; nothing is written this time, so a partial read is not written back over the file. Fix or remove the file, or record the missing table through the editor.",
                            trigger);
                    } else {
                        // Suppose the store holds entities but no ranks. Then entities come from
                        // the store and ranks are carried over from disk.
                        final PackDocument stored = new PackDocument(
                            entitiesAbsent ? onDisk.document().entities() : storeEntities,
                            ranksAbsent ? onDisk.document().ranks() : storeRanks);
                        // Warns only when a non-empty pack on disk differs. An empty pack is
                        // replaced without a warning, and the write happens either way.
                        if (!onDisk.document().isEmpty()
                                && (!onDisk.document().entitiesJson().equals(stored.entitiesJson())
                                    || !onDisk.document().ranksJson().equals(stored.ranksJson()))) {
                            CalriLia.LOGGER.warn(
                                "this world's datapack configuration differs from the recorded global settings; it is being replaced by them on {}. If that difference was a hand-edit you meant to keep, turn off applyGlobally or record the edit through the editor instead.",
                                trigger);
                        }
                        final String summary = DatapackRuntime.writeAndApply(server, stored);
                        CalriLia.LOGGER.info(
                            "propagated the global settings into this world's datapack on {}: {}", trigger, summary);
                    }
                }
            } catch (Throwable t) {
                CalriLia.LOGGER.error(
                    "could not propagate the global settings into this world's datapack", t);
            }
        } else {
            final String entitySummary = GlobalStore.mergeIntoWorld(worldEntities, entitiesFile, true);
            final String rankSummary = GlobalStore.mergeIntoWorld(worldRanks, ranksFile, false);
            CalriLia.LOGGER.info(
                "global settings on {}: {}; {}", trigger, entitySummary, rankSummary);
            // Have Champions reload the merged files.
            ChampionReload.entities(server, entitiesFile);
            ChampionReload.ranks(server, ranksFile);
        }
        // Runs in both modes, and also after a failed datapack write, since that failure is caught
        // above.
        propagateRecordedLoot(trigger);
    }

    /**
     * Apply the recorded loot configuration, save it, and bake Champions'
     * server config so it takes effect live where possible.
     */
    private static void propagateRecordedLoot(String trigger) {
        final GlobalStore.LootRecord recorded = GlobalStore.recordedLoot();
        if (!recorded.present()) return;
        try {
            final List<String> failed = LootConfigAccess.apply(recorded.drops(),
                recorded.source().isEmpty() ? null : recorded.source(), recorded.fakeLoot(), recorded.lootScaling());
            LootConfigAccess.save();
            final ChampionReload.BakeResult baked = ChampionReload.bakeServerConfig();
            CalriLia.LOGGER.info(
                "propagated {} recorded loot entr{} into this world on {}{}{}",
                recorded.drops().size(), recorded.drops().size() == 1 ? "y" : "ies", trigger,
                failed.isEmpty() ? "" : " (settings this version lacks: " + failed + ")",
                baked == ChampionReload.BakeResult.APPLIED ? ""
                    : " (saved but not applied live; it takes effect on the next reload)");
        } catch (Throwable t) {
            CalriLia.LOGGER.error("could not propagate the recorded loot configuration on {}", trigger, t);
        }
    }
}
