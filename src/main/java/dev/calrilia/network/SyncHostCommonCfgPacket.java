/*
 * Carries the host's common config to clients as string key/value pairs, plus a list of settings
 * that could not be read. fromServer fills both with one call to HostCommonCfgPacket.readAll. enc
 * writes the pairs and then the unavailable names, and dec reads them back in that same order,
 * bounding counts and lengths before it builds the packet. handle queues the hand-off to
 * ClientHostCommonCfgState and marks the packet handled.
 */
package dev.calrilia.network;

import dev.calrilia.client.ClientHostCommonCfgState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Synced-only mirror of {@link HostCommonCfgPacket}. */
public class SyncHostCommonCfgPacket {

    /**
     * Bounds both the pair count and the unavailable-name count that dec accepts.
     */
    private static final int MAX_ENTRIES = 128;

    private static final int MAX_KEY_LENGTH = 64;

    /**
     * Passed with each key to HostCommonCfgPacket.maxValueLength, whose result is the value length
     * dec enforces for that key.
     */
    private static final int MAX_SCALAR_LENGTH = 256;

    public final Map<String, String> values;
    public final List<String> unavailable;

    public SyncHostCommonCfgPacket(Map<String, String> values, List<String> unavailable) {
        // Map.copyOf throws a NullPointerException on a null key or value and keeps no fixed
        // iteration order, so enc may write the pairs in any order; dec does not depend on that
        // order.
        this.values = Map.copyOf(values);
        this.unavailable = List.copyOf(unavailable);
    }

    public static SyncHostCommonCfgPacket fromServer() {
        List<String> unavailable = new ArrayList<>();
        // The same list is handed to readAll, so whatever it holds afterwards is what the packet
        // reports as unavailable.
        Map<String, String> values = HostCommonCfgPacket.readAll(unavailable);
        return new SyncHostCommonCfgPacket(values, unavailable);
    }

    public void enc(FriendlyByteBuf buf) {
        buf.m_130130_(values.size());
        for (Map.Entry<String, String> e : values.entrySet()) {
            buf.m_130070_(e.getKey());
            buf.m_130070_(e.getValue());
        }
        buf.m_130130_(unavailable.size());
        for (String field : unavailable) buf.m_130070_(field);
    }

    public static SyncHostCommonCfgPacket dec(FriendlyByteBuf buf) {
        int count = ChampionConfigLimits.checkCount(buf.m_130242_(), MAX_ENTRIES, "common config entries");
        Map<String, String> values = new LinkedHashMap<>(count);
        for (int i = 0; i < count; i++) {
            String key = buf.m_130277_();
            String value = buf.m_130277_();
            if (key.length() > MAX_KEY_LENGTH
                    || value.length() > HostCommonCfgPacket.maxValueLength(key, MAX_SCALAR_LENGTH)) {
                throw new IllegalArgumentException("common config entry is too long: " + key);
            }
            // A duplicate key in the stream passes the checks above and simply replaces the
            // earlier value, so the map can end up smaller than count.
            values.put(key, value);
        }
        int missing = ChampionConfigLimits.checkCount(buf.m_130242_(), MAX_ENTRIES, "unavailable common settings");
        List<String> unavailable = new ArrayList<>(missing);
        for (int i = 0; i < missing; i++) unavailable.add(buf.m_130277_());
        return new SyncHostCommonCfgPacket(values, unavailable);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> ClientHostCommonCfgState.accept(this));
        context.setPacketHandled(true);
    }
}
