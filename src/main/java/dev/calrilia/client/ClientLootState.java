package dev.calrilia.client;

import dev.calrilia.loot.LootDropCodec;
import dev.calrilia.loot.LootTable;
import dev.calrilia.network.CfgNet;
import dev.calrilia.network.SyncLootPacket;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the loot drops snapshot for the editor — the raw drop strings plus the apply mode.
 */
public final class ClientLootState {

    private static volatile List<String> drops;
    private static volatile String source = "";
    private static volatile boolean fakeLoot;
    private static volatile boolean lootScaling;
    private static volatile List<String> unavailable = List.of();
    private static volatile boolean pending;
    private static volatile long pendingSince;

    /** Treat a request issued longer ago than this as void, so a lost packet does not wedge the Loot tab on "waiting". */
    private static final long RETRY_AFTER_MS = 5000;

    private ClientLootState() {}

    public static void accept(SyncLootPacket packet) {
        // The snapshot lists are copied, and the copies are immutable.
        drops = List.copyOf(packet.drops);
        source = packet.source;
        fakeLoot = packet.fakeLoot;
        lootScaling = packet.lootScaling;
        unavailable = List.copyOf(packet.unavailable);
        pending = false;
    }

    public static boolean hasData() {
        return drops != null;
    }

    /** True while a snapshot request is outstanding. */
    public static boolean isPending() {
        // Stays true after the retry window passes, until a packet arrives or clear runs.
        return pending;
    }

    /** Request the snapshot if we have not loaded and are not already waiting for a recent one. */
    public static void requestSnapshot() {
        if (hasData()) return;
        long now = System.currentTimeMillis();
        // A pending request younger than RETRY_AFTER_MS suppresses a resend.
        if (pending && now - pendingSince < RETRY_AFTER_MS) return;
        pending = true;
        pendingSince = now;
        CfgNet.sendLootRequest();
    }

    public static void clear() {
        drops = null;
        source = "";
        fakeLoot = false;
        lootScaling = false;
        unavailable = List.of();
        pending = false;
    }

    public static List<String> rawDrops() {
        List<String> current = drops;
        // A fresh mutable copy on each call, so callers may edit it freely. Empty before the
        // snapshot.
        return current == null ? List.of() : new ArrayList<>(current);
    }

    /** The raw drop strings, parsed. */
    public static LootDropCodec.Parsed parsed() {
        // Re-parses on every call.
        return LootDropCodec.parse(rawDrops());
    }

    /** The parsed drops as a table, for editing. */
    public static LootTable table() {
        return LootTable.of(parsed().drops());
    }

    public static String source() {
        return source;
    }

    public static boolean fakeLoot() {
        return fakeLoot;
    }

    public static boolean lootScaling() {
        return lootScaling;
    }

    /** Which domains the synced host does not have installed. */
    public static List<String> unavailable() {
        return unavailable;
    }

    /** Whether the synced host supports loot drops. */
    public static boolean supported() {
        // True before a snapshot and after clear, since unavailable is then empty.
        return !unavailable.contains("lootDrops");
    }
}
