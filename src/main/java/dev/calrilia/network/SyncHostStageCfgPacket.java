/*
 * Mirrors the host's stage config to clients as string pairs plus the names of unreadable
 * settings, with one extra pseudo-pair recording whether gameStages is loaded. fromServer merges
 * that pseudo-pair into the pairs from HostStageCfgPacket.readAll. enc and dec move the pairs
 * first and the names second, and dec caps counts and lengths before the packet reaches
 * ClientHostStageCfgState through the queued work.
 */
package dev.calrilia.network;

import dev.calrilia.client.ClientHostStageCfgState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Synced-only mirror of {@link HostStageCfgPacket}. */
public class SyncHostStageCfgPacket {

    /**
     * Caps the real stage fields; dec adds the pseudo-field count on top of it for pairs, but not
     * for unavailable names.
     */
    private static final int MAX_ENTRIES = 8;

    private static final int MAX_KEY_LENGTH = 64;

    private static final int MAX_SCALAR_LENGTH = 256;

    /**
     * The gameStages-loaded fact rides as a {@code "\0"}-prefixed pseudo field: a real config key
     * never contains a NUL, so it cannot collide with one.
     */
    public static final String GAME_STAGES_KEY = "\0gameStages";

    /** Pseudo-field keys carried beyond the stage settings. */
    public static final Set<String> META_KEYS = Set.of(GAME_STAGES_KEY);

    public final Map<String, String> values;
    public final List<String> unavailable;

    public SyncHostStageCfgPacket(Map<String, String> values, List<String> unavailable) {
        this.values = Map.copyOf(values);
        this.unavailable = List.copyOf(unavailable);
    }

    public static SyncHostStageCfgPacket fromServer() {
        List<String> unavailable = new ArrayList<>();
        // Copying into a new map lets the pseudo-pair be added whatever kind of map readAll
        // returns; a readAll entry under the same key would be overwritten.
        Map<String, String> values = new LinkedHashMap<>(HostStageCfgPacket.readAll(unavailable));
        // Stored as the text "true" or "false".
        values.put(GAME_STAGES_KEY, String.valueOf(HostStageCfgPacket.gameStagesLoaded()));
        return new SyncHostStageCfgPacket(values, unavailable);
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

    public static SyncHostStageCfgPacket dec(FriendlyByteBuf buf) {
        // +META_KEYS: the on-wire count covers the stage fields plus the pseudo-fields.
        int count = ChampionConfigLimits.checkCount(
                buf.m_130242_(), MAX_ENTRIES + META_KEYS.size(), "stage config entries");
        // With a MAX_ENTRIES of eight and one pseudo-field, up to 9 pairs are accepted.
        Map<String, String> values = new LinkedHashMap<>(count);
        for (int i = 0; i < count; i++) {
            String key = buf.m_130277_();
            String value = buf.m_130277_();
            // The pseudo key is eleven characters long, well under MAX_KEY_LENGTH, so it passes
            // the key check like a real field.
            if (key.length() > MAX_KEY_LENGTH
                    || value.length() > HostStageCfgPacket.maxValueLength(key, MAX_SCALAR_LENGTH)) {
                throw new IllegalArgumentException("stage config entry is too long: " + key);
            }
            values.put(key, value);
        }
        // Held to MAX_ENTRIES, eight, without the pseudo-field allowance used for the pairs above.
        int missing = ChampionConfigLimits.checkCount(buf.m_130242_(), MAX_ENTRIES, "unavailable stage settings");
        List<String> unavailable = new ArrayList<>(missing);
        for (int i = 0; i < missing; i++) unavailable.add(buf.m_130277_());
        return new SyncHostStageCfgPacket(values, unavailable);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> ClientHostStageCfgState.accept(this));
        context.setPacketHandled(true);
    }
}
