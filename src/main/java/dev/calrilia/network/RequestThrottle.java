package dev.calrilia.network;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Per-player cooldown for client-initiated requests, so a player cannot have the same request answered more than
 * once per interval.
 */
final class RequestThrottle {
    /** Minimum interval between answers to the same player. */
    private static final long MIN_INTERVAL_MS = 1000;
    /** Idle entries are evicted after this long so the map does not grow with the server's player history. */
    private static final long STALE_AFTER_MS = 60_000;
    /** Map size above which stale entries are evicted. */
    private static final int PRUNE_THRESHOLD = 256;

    private final Map<UUID, Long> lastAnswered = new ConcurrentHashMap<>();

    private RequestThrottle() {}

    static RequestThrottle create() {
        return new RequestThrottle();
    }

    /**
     * @return true if the player is allowed this reply now; false if they are inside the cooldown window and the
     *     request must be dropped.
     */
    boolean allow(ServerPlayer player) {
        if (player == null) return false;
        long now = System.currentTimeMillis();
        UUID id = player.m_20148_();
        Long last = lastAnswered.get(id);
        // Inside the 1000 ms window the request is dropped without updating the stored time, so
        // repeated requests do not extend the cooldown.
        if (last != null && now - last < MIN_INTERVAL_MS) return false;
        lastAnswered.put(id, now);
        // Pruning runs only while the map holds more than 256 entries, and drops entries idle for
        // over 60 s. The caller was just stamped with now, so it is never pruned.
        if (lastAnswered.size() > PRUNE_THRESHOLD) {
            lastAnswered.entrySet().removeIf(e -> now - e.getValue() > STALE_AFTER_MS);
        }
        return true;
    }
}
