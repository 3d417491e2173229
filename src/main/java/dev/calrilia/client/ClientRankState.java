package dev.calrilia.client;

import dev.calrilia.network.CfgNet;
import dev.calrilia.network.RankCfgPacket;
import dev.calrilia.network.SyncRanksPacket;

import java.util.ArrayList;
import java.util.List;

/// Client mirror of the server's Rank ladder, edited by [RankListScreen].
/// `hasData()` flips true once a [SyncRanksPacket] lands that was read successfully.
public final class ClientRankState {

    private static volatile List<RankCfgPacket.RankData> ranks;
    private static volatile boolean synced;
    private static volatile boolean readFailed;
    private static volatile boolean pending;
    private static volatile long pendingSince;
    private static final long RETRY_AFTER_MS = 5000;

    private ClientRankState() {
    }

    /// Caches a freshly pushed ladder.
    public static void accept(final SyncRanksPacket packet) {
        // List.copyOf takes an immutable snapshot and throws on a null list or null element.
        ranks = List.copyOf(packet.ranks);
        readFailed = packet.readFailed;
        // A failed read still stores the ladder and clears pending, but leaves hasData() false.
        // readFailed then blocks requestSnapshot until clear().
        synced = !packet.readFailed;
        pending = false;
    }

    /// True once a snapshot has been received.
    public static boolean hasData() {
        return synced;
    }

    /// True when the server reported that its snapshot failed to read.
    public static boolean unsupported() {
        return readFailed;
    }

    /// True between a snapshot request and its reply.
    public static boolean isPending() {
        return pending;
    }

    /// The cached ladder (empty when not yet synced).
    public static List<RankCfgPacket.RankData> ranks() {
        final List<RankCfgPacket.RankData> current = ranks;
        // Callers get a fresh mutable copy, so edits never reach the cached ladder.
        return current == null ? List.of() : new ArrayList<>(current);
    }

    /// Asks the server for a snapshot unless one is cached, failed to read, or a
    /// previous request is still within the retry window.
    public static void requestSnapshot() {
        if (synced || readFailed) {
            return;
        }
        final long now = System.currentTimeMillis();
        // A request at t=0 swallows calls up to 4999 ms later; a call at 5000 ms sends again,
        // covering a lost reply.
        if (pending && now - pendingSince < RETRY_AFTER_MS) {
            return;
        }
        pending = true;
        pendingSince = now;
        CfgNet.sendRankRequest();
    }

    /// Drops the cache (on disconnect).
    public static void clear() {
        ranks = null;
        synced = false;
        readFailed = false;
        // pendingSince is left as is; it is only read while pending is true.
        pending = false;
    }
}
