package dev.calrilia.client;

import dev.calrilia.network.CfgNet;
import dev.calrilia.network.SyncServerCfgPacket;

import java.util.List;
import java.util.Map;

/// Client mirror of the server's config values, edited by [ServerConfigScreen].
/// `hasData()` flips true once a [SyncServerCfgPacket] lands.
public final class ClientServerCfgState {

    private static volatile Map<String, String> values;
    private static volatile List<String> unavailable = List.of();
    /// True between a snapshot request and its reply.
    private static volatile boolean pending;
    private static volatile long pendingSince;
    private static final long RETRY_AFTER_MS = 5000;

    private ClientServerCfgState() {
    }

    /// Caches a freshly pushed snapshot.
    public static void accept(final SyncServerCfgPacket packet) {
        // values is non-null after any accept, even for an empty map, so an empty snapshot still
        // counts as data and stops further requests.
        values = Map.copyOf(packet.values);
        unavailable = List.copyOf(packet.unavailable);
        pending = false;
    }

    /// True once a snapshot has been received.
    public static boolean hasData() {
        return values != null;
    }

    /// The cached value for `key`, or null when not yet synced / key absent.
    public static String value(final String key) {
        final Map<String, String> current = values;
        // Map.copyOf rejects null values, so a null result only means not synced or key absent;
        // has() relies on this.
        return current == null ? null : current.get(key);
    }

    /// True when the snapshot holds a value for the key.
    public static boolean has(final String key) {
        return value(key) != null;
    }

    /// Asks the server for a snapshot, unless one is cached or a previous
    /// request is still within the retry window. The pending latch stops every
    /// re-render from sending a request, while the timeout re-arms the pull
    /// so a lost reply does not leave the editor empty.
    public static void requestSnapshot() {
        if (hasData()) {
            return;
        }
        final long now = System.currentTimeMillis();
        // With a request at t=0, calls before 5000 ms are ignored and a call at 5000 ms sends
        // again.
        if (pending && now - pendingSince < RETRY_AFTER_MS) {
            return;
        }
        pending = true;
        pendingSince = now;
        CfgNet.sendServerCfgRequest();
    }

    /// Drops the cache (on disconnect) so a reconnect to another server
    /// re-syncs.
    public static void clear() {
        values = null;
        unavailable = List.of();
        pending = false;
    }

    /// Labels of settings the server reported as unavailable in the last snapshot.
    public static List<String> unavailable() {
        // Never null: it is always List.of() or an immutable List.copyOf result.
        return unavailable;
    }
}
