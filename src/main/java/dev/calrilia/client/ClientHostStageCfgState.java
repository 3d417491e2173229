/*
 * Caches the host's stage registry as string key-value pairs, plus a flag for whether GameStages
 * is loaded and the list of domains the host lacks. requestSnapshot asks the server only while
 * nothing is held, and at most once every 5 seconds while a reply is pending. accept stores
 * unmodifiable copies and ends the wait, and clear resets to the empty state so the next call
 * requests again. The value map is swapped whole in a volatile field, so readers see one snapshot
 * at a time.
 */
package dev.calrilia.client;

import dev.calrilia.network.CfgNet;
import dev.calrilia.network.SyncHostStageCfgPacket;

import java.util.List;
import java.util.Map;

/** Holds the editor's host stage-registry + GameStages-presence snapshot. */
public final class ClientHostStageCfgState {

    /**
     * Null until the first accept; Map.copyOf forbids null keys and values, so has() is true
     * exactly when a key is present.
     */
    private static volatile Map<String, String> values;
    private static volatile List<String> unavailable = List.of();
    private static volatile boolean pending;
    private static volatile long pendingSince;
    private static final long RETRY_AFTER_MS = 5000L;

    private ClientHostStageCfgState() {}

    public static void accept(SyncHostStageCfgPacket packet) {
        values = Map.copyOf(packet.values);
        unavailable = List.copyOf(packet.unavailable);
        pending = false;
    }

    public static boolean hasData() {
        return values != null;
    }

    public static String value(String key) {
        Map<String, String> current = values;
        // One volatile read, so the null check and the lookup use the same map.
        return current == null ? null : current.get(key);
    }

    public static boolean has(String key) {
        return value(key) != null;
    }

    /** Whether the host has GameStages loaded; false until the snapshot arrives. */
    public static boolean gameStagesLoaded() {
        // The flag is read from the same values map; parseBoolean returns true only for "true" in
        // any case, so a missing key or no snapshot gives false.
        return Boolean.parseBoolean(value("\0gameStages"));
    }

    public static void requestSnapshot() {
        if (hasData()) return;
        long now = System.currentTimeMillis();
        // A pending request is not repeated within 5000 ms; e.g. sent at t=0, it can be resent
        // from t=5000 on.
        if (pending && now - pendingSince < RETRY_AFTER_MS) return;
        pending = true;
        pendingSince = now;
        CfgNet.sendHostStageCfgRequest();
    }

    public static void clear() {
        values = null;
        unavailable = List.of();
        pending = false;
    }

    /** Which domains this host does not have installed. */
    public static List<String> unavailable() {
        return unavailable;
    }
}
