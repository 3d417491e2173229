/*
 * Caches the server's configured-entity entries on the client as an unmodifiable map keyed by id.
 * requestSnapshot sends a request only while no data is held, and sends at most one every 5
 * seconds while a reply is outstanding; accept stores the reply and ends the wait. clear drops the
 * map, so the next request goes out again. The map is swapped whole in a volatile field, so a
 * reader sees either the old snapshot or the new one.
 */
package dev.calrilia.client;

import dev.calrilia.network.CfgNet;
import dev.calrilia.network.SyncEntitiesPacket;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Holds the client's snapshot of configured entities, requested from the server on demand. */
public final class ClientEntityState {

    /**
     * Null until the first accept; after that it is replaced, never changed in place.
     */
    private static volatile Map<ResourceLocation, SyncEntitiesPacket.EntityEntry> entries;
    private static volatile boolean pending;
    private static volatile long pendingSince;
    private static final long RETRY_AFTER_MS = 5000L;

    private ClientEntityState() {}

    public static void accept(SyncEntitiesPacket packet) {
        Map<ResourceLocation, SyncEntitiesPacket.EntityEntry> map = new LinkedHashMap<>();
        // If the packet repeats an id, the later entry wins, because put overwrites.
        for (SyncEntitiesPacket.EntityEntry entry : packet.entries) {
            map.put(entry.id(), entry);
        }
        entries = Map.copyOf(map);
        pending = false;
    }

    public static boolean hasData() {
        return entries != null;
    }

    public static SyncEntitiesPacket.EntityEntry entry(ResourceLocation id) {
        // Reads the volatile field once, so the null check and the lookup use the same map.
        Map<ResourceLocation, SyncEntitiesPacket.EntityEntry> current = entries;
        return current == null ? null : current.get(id);
    }

    public static boolean isConfigured(ResourceLocation id) {
        return entry(id) != null;
    }

    public static void requestSnapshot() {
        if (hasData()) return;
        long now = System.currentTimeMillis();
        // A pending request is not repeated within 5000 ms; e.g. sent at t=0, calls at 4999 ms
        // return and a call at 5000 ms sends again.
        if (pending && now - pendingSince < RETRY_AFTER_MS) return;
        pending = true;
        pendingSince = now;
        CfgNet.sendEntityRequest();
    }

    public static void clear() {
        entries = null;
        pending = false;
    }
}
