/*
 * Caches the host's common/world config as string key-value pairs, plus the list of domains the
 * host reports as missing. requestSnapshot asks the server only while no values are held, and at
 * most once every 5 seconds while a reply is outstanding. accept stores unmodifiable copies of
 * both and ends the wait, and clear resets everything so the next request goes out.
 */
package dev.calrilia.client;

import dev.calrilia.network.CfgNet;
import dev.calrilia.network.SyncHostCommonCfgPacket;

import java.util.List;
import java.util.Map;

/** Holds the editor's host common/world config snapshot. */
public final class ClientHostCommonCfgState {

    /**
     * Null until the first accept; Map.copyOf rejects null keys and values, so a present key
     * always has a value.
     */
    private static volatile Map<String, String> values;
    private static volatile List<String> unavailable = List.of();
    private static volatile boolean pending;
    private static volatile long pendingSince;
    private static final long RETRY_AFTER_MS = 5000L;

    private ClientHostCommonCfgState() {}

    public static void accept(SyncHostCommonCfgPacket packet) {
        // Both copies are unmodifiable, so callers of unavailable() cannot change the cached list.
        values = Map.copyOf(packet.values);
        unavailable = List.copyOf(packet.unavailable);
        pending = false;
    }

    public static boolean hasData() {
        return values != null;
    }

    public static String value(String key) {
        Map<String, String> current = values;
        // One volatile read, so the null check and the lookup see the same map.
        return current == null ? null : current.get(key);
    }

    public static boolean has(String key) {
        // Since the map holds no null values, this is true exactly when the key is present, and
        // false before any snapshot.
        return value(key) != null;
    }

    public static void requestSnapshot() {
        if (hasData()) return;
        long now = System.currentTimeMillis();
        // A request still pending is resent only after 5000 ms, so a lost reply delays the data
        // rather than blocking it.
        if (pending && now - pendingSince < RETRY_AFTER_MS) return;
        pending = true;
        pendingSince = now;
        CfgNet.sendHostCommonCfgRequest();
    }

    public static void clear() {
        values = null;
        unavailable = List.of();
        pending = false;
    }

    /** Which domains this host does not have installed (see {@link dev.calrilia.network.SyncHostCommonCfgPacket#unavailable}). */
    public static List<String> unavailable() {
        return unavailable;
    }
}
