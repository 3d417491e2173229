/*
 * Carries the host's effective mob id set and its detection settings to clients. The constructor
 * sanitises the four filter lists, turns a null persist mode into "TOML" and clamps the boss cap
 * into 0 to 5, so enc writes values that dec's bounds accept. enc and dec share one fixed field
 * order that must change in step. On the way in, dec re-checks counts, string lengths and the cap,
 * and maps an unknown mode name to BALANCED. On a client only, handle installs the set, applies
 * the settings and refreshes the scanner, in that order.
 */
package dev.calrilia.network;

import dev.calrilia.CalriLia;
import dev.calrilia.Config;
import dev.calrilia.MobSet;
import dev.calrilia.Scanner;
import dev.calrilia.detect.Mode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkEvent;

/**
 * The host's effective mob set and detection settings, sent to clients.
 */
public class SyncMobsPacket {

    /**
     * Stored as given, with no copy; the set dec builds is a HashSet, so duplicate ids on the wire
     * collapse into one.
     */
    private final Set<ResourceLocation> ids;
    private final boolean enabled;
    private final boolean bossCapEnabled;
    private final boolean deepScan;
    private final boolean honourDenyTag;
    /**
     * May be null when a caller passes null; enc then sends BALANCED's name, so a decoded packet
     * never holds a null mode.
     */
    private final Mode mode;
    private final List<String> mobExclude;
    private final List<String> mobInclude;
    private final List<String> nsExclude;
    private final List<String> nsInclude;
    private final boolean useFollowRangeSignal;
    private final boolean allMobs;
    /**
     * Never null after construction, because null becomes "TOML".
     */
    private final String persistMode;
    private final boolean applyGlobally;
    /**
     * Always 0 to 5 after construction; for example 7 becomes min(5, 7) = 5, and -2 becomes max(0,
     * -2) = 0.
     */
    private final int bossCap;

    public SyncMobsPacket(Set<ResourceLocation> ids, boolean enabled, boolean bossCapEnabled,
                          boolean deepScan, boolean honourDenyTag, Mode mode,
                          List<String> mobExclude, List<String> mobInclude,
                          List<String> nsExclude, List<String> nsInclude,
                          boolean useFollowRangeSignal, boolean allMobs,
                          String persistMode, boolean applyGlobally, int bossCap) {
        this.ids = ids;
        this.enabled = enabled;
        this.bossCapEnabled = bossCapEnabled;
        this.deepScan = deepScan;
        this.honourDenyTag = honourDenyTag;
        this.mode = mode;
        this.mobExclude = saneIds(mobExclude, "mobExclude");
        this.mobInclude = saneIds(mobInclude, "mobInclude");
        this.nsExclude = saneIds(nsExclude, "nsExclude");
        this.nsInclude = saneIds(nsInclude, "nsInclude");
        this.useFollowRangeSignal = useFollowRangeSignal;
        this.allMobs = allMobs;
        this.persistMode = persistMode == null ? "TOML" : persistMode;
        this.applyGlobally = applyGlobally;
        this.bossCap = Math.max(0, Math.min(5, bossCap));
    }

    /**
     * Returns an immutable list of the non-null entries of at most 256 characters, in their
     * original order, and logs each entry it drops; null or empty input gives an empty list.
     */
    private static List<String> saneIds(List<String> values, String what) {
        if (values == null || values.isEmpty()) return List.of();
        List<String> out = new ArrayList<>(values.size());
        for (String value : values) {
            // Null or over-long entries are dropped so the decoder's per-entry bound always holds.
            if (value == null || value.length() > 256) {
                CalriLia.LOGGER.warn(
                        "one {} entry is longer than the {} a synced entry may carry, and could not match any id; it is left out of the snapshot",
                        what, 256);
                continue;
            }
            out.add(value);
        }
        return List.copyOf(out);
    }

    /**
     * The order of writes here is the wire format: dec reads the same fields in the same order, so
     * adding or moving a field means changing both methods.
     */
    public void enc(FriendlyByteBuf buf) {
        buf.m_130130_(ids.size());
        for (ResourceLocation id : ids) buf.m_130085_(id);
        buf.writeBoolean(enabled);
        buf.writeBoolean(bossCapEnabled);
        buf.writeBoolean(deepScan);
        buf.writeBoolean(honourDenyTag);
        // A null mode is sent as BALANCED's name, the same default that parseMode falls back to.
        buf.m_130070_(mode == null ? Mode.BALANCED.name() : mode.name());
        writeList(buf, mobExclude);
        writeList(buf, mobInclude);
        writeList(buf, nsExclude);
        writeList(buf, nsInclude);
        buf.writeBoolean(useFollowRangeSignal);
        buf.writeBoolean(allMobs);
        buf.m_130070_(persistMode == null ? "TOML" : persistMode);
        buf.writeBoolean(applyGlobally);
        // Already clamped by the constructor, so it always passes dec's 0 to 5 check.
        buf.m_130130_(bossCap);
    }

    private static void writeList(FriendlyByteBuf buf, List<String> values) {
        buf.m_130130_(values.size());
        for (String value : values) buf.m_130070_(value);
    }

    /**
     * Reads one list written by writeList, with at most 65536 entries of at most 256 characters
     * each; that per-entry bound matches what saneIds keeps on the sending side, and a longer
     * entry throws IllegalArgumentException.
     */
    private static List<String> readList(FriendlyByteBuf buf, String what) {
        int count = ChampionConfigLimits.checkCount(buf.m_130242_(), 65536, what);
        List<String> values = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            String value = buf.m_130277_();
            if (value.length() > 256) throw new IllegalArgumentException(what + " entry is too long");
            values.add(value);
        }
        return values;
    }

    public static SyncMobsPacket dec(FriendlyByteBuf buf) {
        // The id count is capped by ChampionConfigLimits.MAX_ENTITY_ENTRIES before any id is read
        // or the set is sized.
        int count = ChampionConfigLimits.checkCount(buf.m_130242_(), ChampionConfigLimits.MAX_ENTITY_ENTRIES, "synced entity set");
        Set<ResourceLocation> ids = new HashSet<>(count);
        for (int i = 0; i < count; i++) ids.add(buf.m_130281_());
        boolean enabled = buf.readBoolean();
        boolean bossCapEnabled = buf.readBoolean();
        boolean deepScan = buf.readBoolean();
        boolean honourDenyTag = buf.readBoolean();
        String modeName = buf.m_130277_();
        List<String> mobExclude = readList(buf, "mobExclude");
        List<String> mobInclude = readList(buf, "mobInclude");
        List<String> nsExclude = readList(buf, "nsExclude");
        List<String> nsInclude = readList(buf, "nsInclude");
        boolean useFollowRangeSignal = buf.readBoolean();
        boolean allMobs = buf.readBoolean();
        String persistMode = buf.m_130277_();
        boolean applyGlobally = buf.readBoolean();
        int bossCap = buf.m_130242_();
        // Rejects the value instead of clamping it, since the constructor's clamp means a matching
        // encoder never sends a cap outside 0 to 5.
        if (bossCap < 0 || bossCap > 5) throw new IllegalArgumentException("synced boss cap out of range: " + bossCap);
        return new SyncMobsPacket(ids, enabled, bossCapEnabled, deepScan, honourDenyTag,
                parseMode(modeName), mobExclude, mobInclude, nsExclude, nsInclude,
                useFollowRangeSignal, allMobs, persistMode, applyGlobally, bossCap);
    }

    /**
     * Server-sent Mode name to a {@link Mode}, falling back to {@link Mode#BALANCED} for a name this
     * client's enum lacks (e.g. sent by a newer server) instead of failing the connection.
     */
    private static Mode parseMode(String name) {
        try {
            return Mode.valueOf(name);
        } catch (RuntimeException ignored) {
            return Mode.BALANCED;
        }
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // enqueueWork defers this body to the main game thread instead of the network thread that
        // decoded the packet.
        context.enqueueWork(() -> {
            // Only a client applies the synced state.
            if (FMLEnvironment.dist != Dist.CLIENT)
                return;
            MobSet.client(ids);
            // Apply the host's synced settings over the client's own.
            Config.applySyncedSettings(enabled, bossCapEnabled, deepScan, honourDenyTag, mode,
                    mobExclude, mobInclude, nsExclude, nsInclude, useFollowRangeSignal, allMobs,
                    persistMode, applyGlobally, bossCap);
            // Refresh the scanner against the new set and settings.
            Scanner.refresh();
        });
        // Marked handled at once, before the queued work has run.
        context.setPacketHandled(true);
    }
}
