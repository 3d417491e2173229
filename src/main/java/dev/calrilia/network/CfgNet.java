package dev.calrilia.network;

import dev.calrilia.Config;
import dev.calrilia.MobSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Defines the config-editor packet layer and sends requests.
 *
 *   Client -> Server  : config edit packets and sync requests
 *   Server -> Client  : sync snapshots (mobs, loot, access, server cfg, ranks,
 *                       entities, host campaign cfg)
 */
public class CfgNet {

    /**
     * Client and server accept each other only when this string matches exactly. Change it
     * whenever a packet layout or the registration order below changes.
     */
    private static final String PROTOCOL_VERSION = "16";
    public static SimpleChannel CH;
    /**
     * Message ids come from registration order. Client and server must call msg in the same
     * sequence, so inserting or reordering a line shifts every later id.
     */
    private static int id = 0;

    private CfgNet() {}

    public static void register(IEventBus bus) {
        // Every sender uses CH, so register must run before any send call or CH is still null.
        CH = NetworkRegistry.newSimpleChannel(
                new ResourceLocation("calrilia", "cfg"),
                () -> PROTOCOL_VERSION,
                PROTOCOL_VERSION::equals,
                PROTOCOL_VERSION::equals);

        // Client -> Server requests
        msg(MobCfgPacket.class,        MobCfgPacket::enc,        MobCfgPacket::dec,        MobCfgPacket::handle,        NetworkDirection.PLAY_TO_SERVER);
        msg(RankCfgPacket.class,       RankCfgPacket::enc,       RankCfgPacket::dec,       RankCfgPacket::handle,       NetworkDirection.PLAY_TO_SERVER);
        msg(ServerCfgPacket.class,     ServerCfgPacket::enc,     ServerCfgPacket::dec,     ServerCfgPacket::handle,     NetworkDirection.PLAY_TO_SERVER);
        msg(CommonCfgPacket.class,       CommonCfgPacket::enc,     CommonCfgPacket::dec,     CommonCfgPacket::handle,     NetworkDirection.PLAY_TO_SERVER);
        msg(LootCfgPacket.class,       LootCfgPacket::enc,       LootCfgPacket::dec,       LootCfgPacket::handle,       NetworkDirection.PLAY_TO_SERVER);

        // Client -> Server pull requests
        msg(RankSyncRequestPacket.class,   RankSyncRequestPacket::enc,   RankSyncRequestPacket::dec,   RankSyncRequestPacket::handle,   NetworkDirection.PLAY_TO_SERVER);
        msg(EntitySyncRequestPacket.class, EntitySyncRequestPacket::enc, EntitySyncRequestPacket::dec, EntitySyncRequestPacket::handle, NetworkDirection.PLAY_TO_SERVER);

        // Server -> Client
        msg(SyncMobsPacket.class,    SyncMobsPacket::enc,    SyncMobsPacket::dec,    SyncMobsPacket::handle,    NetworkDirection.PLAY_TO_CLIENT);
        msg(SyncLootPacket.class,    SyncLootPacket::enc,    SyncLootPacket::dec,    SyncLootPacket::handle,    NetworkDirection.PLAY_TO_CLIENT);
        msg(AccessPacket.class,      AccessPacket::enc,      AccessPacket::dec,      AccessPacket::handle,      NetworkDirection.PLAY_TO_CLIENT);
        msg(SyncServerCfgPacket.class, SyncServerCfgPacket::enc, SyncServerCfgPacket::dec, SyncServerCfgPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        msg(SyncRanksPacket.class,     SyncRanksPacket::enc,     SyncRanksPacket::dec,     SyncRanksPacket::handle,     NetworkDirection.PLAY_TO_CLIENT);
        msg(SyncEntitiesPacket.class,  SyncEntitiesPacket::enc,  SyncEntitiesPacket::dec,  SyncEntitiesPacket::handle,  NetworkDirection.PLAY_TO_CLIENT);

        // Mob-browser
        msg(BatchMobCfgPacket.class,     BatchMobCfgPacket::enc,     BatchMobCfgPacket::dec,     BatchMobCfgPacket::handle,     NetworkDirection.PLAY_TO_SERVER);
        msg(MobSyncRequestPacket.class,  MobSyncRequestPacket::enc,  MobSyncRequestPacket::dec,  MobSyncRequestPacket::handle,  NetworkDirection.PLAY_TO_SERVER);
        msg(AccessRequestPacket.class,   AccessRequestPacket::enc,   AccessRequestPacket::dec,   AccessRequestPacket::handle,   NetworkDirection.PLAY_TO_SERVER);

        // Host campaign — common cfg
        msg(HostCommonCfgPacket.class,     HostCommonCfgPacket::enc,     HostCommonCfgPacket::dec,     HostCommonCfgPacket::handle,     NetworkDirection.PLAY_TO_SERVER);
        msg(SyncHostCommonCfgPacket.class, SyncHostCommonCfgPacket::enc, SyncHostCommonCfgPacket::dec, SyncHostCommonCfgPacket::handle, NetworkDirection.PLAY_TO_CLIENT);

        // Host campaign — stage pools
        msg(HostStageCfgPacket.class,     HostStageCfgPacket::enc,     HostStageCfgPacket::dec,     HostStageCfgPacket::handle,     NetworkDirection.PLAY_TO_SERVER);
        msg(SyncHostStageCfgPacket.class, SyncHostStageCfgPacket::enc, SyncHostStageCfgPacket::dec, SyncHostStageCfgPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
    }

    private static <M> void msg(Class<M> type, BiConsumer<M, FriendlyByteBuf> enc, Function<FriendlyByteBuf, M> dec,
                                 BiConsumer<M, Supplier<NetworkEvent.Context>> handler, NetworkDirection dir) {
        // Takes the next id and ties the message to the single direction passed in.
        CH.registerMessage(id++, type, enc, dec, handler, Optional.of(dir));
    }

    // ---- client-side senders ----
    public static void send(MobCfgPacket packet)    { CH.sendToServer(packet); }
    public static void send(RankCfgPacket packet)   { CH.sendToServer(packet); }
    public static void send(ServerCfgPacket packet) { CH.sendToServer(packet); }
    public static void send(CommonCfgPacket packet)   { CH.sendToServer(packet); }
    public static void send(LootCfgPacket packet)     { CH.sendToServer(packet); }

    /** Push a batch of edited mobs to the server. */
    public static void send(BatchMobCfgPacket packet) { CH.sendToServer(packet); }

    /** Host campaign: push an edited host common config to the server. */
    public static void send(HostCommonCfgPacket packet) { CH.sendToServer(packet); }

    /** Host campaign: ask the server to re-send its host common config. */
    public static void sendHostCommonCfgRequest() {
        // The edit packet type also carries the request; request() builds that form.
        CH.sendToServer(HostCommonCfgPacket.request());
    }

    /** Client asks server to re-send its loot config. */
    public static void sendLootRequest() {
        CH.sendToServer(LootCfgPacket.request());
    }

    public static void sendServerCfgRequest() {
        CH.sendToServer(ServerCfgPacket.request());
    }

    /** Client asks the server to re-send its rank sync. */
    public static void sendRankRequest() {
        CH.sendToServer(RankSyncRequestPacket.request());
    }

    /** Client asks the server to re-send its entity sync. */
    public static void sendEntityRequest() {
        CH.sendToServer(EntitySyncRequestPacket.request());
    }

    /** Mob-browser: request the server's current mob snapshot. */
    public static void sendMobSyncRequest() {
        CH.sendToServer(MobSyncRequestPacket.request());
    }

    /** Client asks server to send its access state. */
    public static void sendAccessRequest() {
        CH.sendToServer(AccessRequestPacket.request());
    }

    // ---- server-side senders ----
    /** Push current rank config to one player. */
    public static void sendRanksTo(ServerPlayer sp) {
        // The supplier targets this one player only.
        CH.send(PacketDistributor.PLAYER.with(() -> sp), SyncRanksPacket.fromServer());
    }

    /** Broadcast current rank config to every connected player. */
    public static void broadcastRanksTo(MinecraftServer server) {
        // A null server sends nothing.
        if (server == null) return;
        // Built once and shared, so every player receives the same snapshot.
        SyncRanksPacket snap = SyncRanksPacket.fromServer();
        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            CH.send(PacketDistributor.PLAYER.with(() -> sp), snap);
        }
    }

    /** Push current entity config to one player. */
    public static void sendEntitiesTo(ServerPlayer sp) {
        CH.send(PacketDistributor.PLAYER.with(() -> sp), SyncEntitiesPacket.fromServer());
    }

    /** Broadcast current entity config to every connected player. */
    public static void broadcastEntitiesTo(MinecraftServer server) {
        if (server == null) return;
        SyncEntitiesPacket snap = SyncEntitiesPacket.fromServer();
        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            CH.send(PacketDistributor.PLAYER.with(() -> sp), snap);
        }
    }

    /** Push current server config to one player. */
    public static void sendServerCfgTo(ServerPlayer sp) {
        CH.send(PacketDistributor.PLAYER.with(() -> sp), SyncServerCfgPacket.fromServer());
    }

    /** Broadcast server config to every connected player. */
    public static void broadcastServerCfgTo(MinecraftServer server) {
        if (server == null) return;
        SyncServerCfgPacket snap = SyncServerCfgPacket.fromServer();
        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            CH.send(PacketDistributor.PLAYER.with(() -> sp), snap);
        }
    }

    /** Host campaign: push server common config snapshot to one player. */
    public static void sendHostCommonCfgTo(ServerPlayer sp) {
        CH.send(PacketDistributor.PLAYER.with(() -> sp), SyncHostCommonCfgPacket.fromServer());
    }

    /** Host campaign: broadcast server common config snapshot to every connected player. */
    public static void broadcastHostCommonCfgTo(MinecraftServer server) {
        if (server == null) return;
        SyncHostCommonCfgPacket snap = SyncHostCommonCfgPacket.fromServer();
        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            CH.send(PacketDistributor.PLAYER.with(() -> sp), snap);
        }
    }

    // ---- host stage-pool config ----
    /** Host campaign: push an edited host stage cfg to the server. */
    public static void send(HostStageCfgPacket packet) { CH.sendToServer(packet); }
    public static void sendHostStageCfgRequest() { CH.sendToServer(HostStageCfgPacket.request()); }

    /** Host campaign: push server stage-pool config snapshot to one player. */
    public static void sendHostStageCfgTo(ServerPlayer sp) {
        CH.send(PacketDistributor.PLAYER.with(() -> sp), SyncHostStageCfgPacket.fromServer());
    }

    /** Host campaign: broadcast stage-pool config snapshot to every connected player. */
    public static void broadcastHostStageCfgTo(MinecraftServer server) {
        if (server == null) return;
        SyncHostStageCfgPacket snap = SyncHostStageCfgPacket.fromServer();
        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            CH.send(PacketDistributor.PLAYER.with(() -> sp), snap);
        }
    }

    /** Push current loot config to one player. */
    public static void sendLootTo(ServerPlayer sp) {
        CH.send(PacketDistributor.PLAYER.with(() -> sp), SyncLootPacket.fromServer());
    }

    /** Broadcast loot config to every connected player. */
    public static void broadcastLootTo(MinecraftServer server) {
        if (server == null) return;
        SyncLootPacket snap = SyncLootPacket.fromServer();
        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            CH.send(PacketDistributor.PLAYER.with(() -> sp), snap);
        }
    }

    /** Push the current type list (keys + common cfg) to one player. */
    public static void sendMobsTo(ServerPlayer sp) {
        // Builds a new snapshot on each call; loops should use the overload that takes a prebuilt
        // one.
        sendMobsTo(sp, buildMobsSnapshot());
    }

    /** Send a pre-built snapshot (reused across a broadcast loop to avoid rebuilding). */
    public static void sendMobsTo(ServerPlayer sp, SyncMobsPacket snap) {
        CH.send(PacketDistributor.PLAYER.with(() -> sp), snap);
    }

    /** Build the current type list + common cfg snapshot. */
    public static SyncMobsPacket buildMobsSnapshot() {
        // The copied set and lists give the packet its own collections, so later changes to MobSet
        // or the config lists do not alter a snapshot that is already built. Fields such as
        // Config.enabled are read here, so Config.bake must run before a snapshot reflects new
        // values.
        return new SyncMobsPacket(
                new HashSet<>(MobSet.snapshot()),
                Config.enabled, Config.bossCapEnabled, Config.deepScan, Config.useDenyTag,
                Config.mode(),
                copy(Config.VALUES.mobExclude.get()),
                copy(Config.VALUES.mobInclude.get()),
                copy(Config.VALUES.nsExclude.get()),
                copy(Config.VALUES.nsInclude.get()),
                Config.VALUES.useFollowRangeSignal.get(),
                Config.VALUES.allMobs.get(),
                Config.VALUES.persistMode.get().name(),
                Config.VALUES.applyGlobally.get(),
                Config.VALUES.bossCap.get());
    }

    private static List<String> copy(List<? extends String> v) {
        // A null list becomes an empty list; otherwise the entries are copied into a new
        // ArrayList.
        return v == null ? List.of() : new ArrayList<>(v);
    }

    /** Broadcast the type list snapshot to every connected player. */
    public static void broadcastMobsTo(MinecraftServer server) {
        if (server == null) return;
        SyncMobsPacket snap = buildMobsSnapshot();
        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            sendMobsTo(sp, snap);
        }
    }

    /** Server pushes access state for one player. */
    public static void sendAccessTo(ServerPlayer sp) {
        CH.send(PacketDistributor.PLAYER.with(() -> sp), AccessPacket.forPlayer(sp));
    }

    /** Access state is per player, so each player gets a freshly built packet. */
    public static void broadcastAccessTo(MinecraftServer server) {
        if (server == null) return;
        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            sendAccessTo(sp);
        }
    }
}
