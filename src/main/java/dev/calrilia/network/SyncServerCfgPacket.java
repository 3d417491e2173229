/*
 * Mirrors the host's server config to a client for display. fromServer gathers the values and the
 * names of settings that could not be read, enc writes the entry count, each key then value, then
 * the unavailable names, and dec reads them back in exactly that order. handle passes the decoded
 * packet to ClientServerCfgState through the network context's work queue.
 */
package dev.calrilia.network;

import dev.calrilia.client.ClientServerCfgState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * A read-only mirror of the server config sent to the client, with the names of the settings that could not be read.
 */
public class SyncServerCfgPacket {
    private static final int MAX_ENTRIES = 128;
    private static final int MAX_KEY_LENGTH = 64;
    // Default value length limit for keys without a specific one.
    private static final int MAX_SCALAR_LENGTH = 256;

    /**
     * Map.copyOf makes this unmodifiable, throws on null keys or values, and does not keep the
     * insertion order that dec builds with a LinkedHashMap.
     */
    public final Map<String, String> values;
    public final List<String> unavailable;

    public SyncServerCfgPacket(Map<String, String> values, List<String> unavailable) {
        this.values = Map.copyOf(values);
        this.unavailable = List.copyOf(unavailable);
    }

    public static SyncServerCfgPacket fromServer() {
        List<String> unavailable = new ArrayList<>();
        // readAll is handed the empty list and its contents are sent as the unavailable names.
        Map<String, String> values = ServerCfgPacket.readAll(unavailable);
        return new SyncServerCfgPacket(values, unavailable);
    }

    public void enc(FriendlyByteBuf b) {
        b.m_130130_(values.size());
        for (Map.Entry<String, String> entry : values.entrySet()) {
            b.m_130070_(entry.getKey());
            b.m_130070_(entry.getValue());
        }
        b.m_130130_(unavailable.size());
        for (String field : unavailable) b.m_130070_(field);
    }

    public static SyncServerCfgPacket dec(FriendlyByteBuf b) {
        // The count is checked before it sizes the map, so a large varint cannot force a big
        // allocation.
        int count = ChampionConfigLimits.checkCount(b.m_130242_(), MAX_ENTRIES, "server config entries");
        Map<String, String> values = new LinkedHashMap<>(count);
        for (int i = 0; i < count; i++) {
            String key = b.m_130277_();
            String value = b.m_130277_();
            // Reject oversized keys and values before they reach the client's config view.
            if (key.length() > MAX_KEY_LENGTH || value.length() > ServerCfgPacket.maxValueLength(key, MAX_SCALAR_LENGTH)) {
                // One overlong entry fails the whole packet rather than being skipped.
                throw new IllegalArgumentException("server config entry is too long: " + key);
            }
            values.put(key, value);
        }
        int missingCount = ChampionConfigLimits.checkCount(b.m_130242_(), MAX_ENTRIES, "unavailable server settings");
        List<String> unavailable = new ArrayList<>(missingCount);
        for (int i = 0; i < missingCount; i++) unavailable.add(b.m_130277_());
        return new SyncServerCfgPacket(values, unavailable);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // enqueueWork defers the state change so it does not run directly on the network thread.
        c.enqueueWork(() -> ClientServerCfgState.accept(this));
        c.setPacketHandled(true);
    }
}
