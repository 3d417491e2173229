package dev.calrilia.network;

import dev.calrilia.CalriLia;
import dev.calrilia.client.ClientRankState;
import dev.calrilia.compat.RankCompat;
import dev.calrilia.config.RankSchema;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * A snapshot of the host's rank table, as read through {@link RankCompat}, sent to a client so it can show the
 * ranks.
 * <p>
 * The snapshot is sanitised before sending so that it always passes the checks {@link #dec} applies. Whenever the
 * sent table differs from what the host holds, {@link #readFailed} is set so the client can treat it as read-only.
 */
public class SyncRanksPacket {

    // The most ranks one snapshot may carry.
    private static final int MAX_ENTRIES = 512;

    public final List<RankCfgPacket.RankData> ranks;

    /** True when the snapshot could not be fully or exactly read; clients become read-only rather than replacing. */
    public final boolean readFailed;

    public SyncRanksPacket(List<RankCfgPacket.RankData> ranks) {
        this(ranks, false);
    }

    public SyncRanksPacket(List<RankCfgPacket.RankData> ranks, boolean readFailed) {
        // A null list becomes empty. Otherwise the list is copied into an unmodifiable one, so
        // later changes to the caller's list do not reach the packet.
        this.ranks = ranks == null ? List.of() : List.copyOf(ranks);
        this.readFailed = readFailed;
    }

    /**
     * Snapshot the server's rank table for the client. Every rank is sanitised for delivery; a rank table that is
     * too long, a rank that had to be changed, or a failed read marks the packet's {@link #readFailed}.
     */
    public static SyncRanksPacket fromServer() {
        List<RankCfgPacket.RankData> list = new ArrayList<>();
        boolean tainted = false;
        try {
            for (RankCompat.RankView v : RankCompat.readRanks()) {
                // Checked before adding, so a table of exactly 512 ranks is sent whole and
                // untainted. Only a 513th rank truncates the snapshot and taints it.
                if (list.size() >= MAX_ENTRIES) {
                    CalriLia.LOGGER.warn(
                        "the host's rank table holds more than {} ranks, over what one snapshot may carry; the snapshot is truncated and marked read-only",
                        MAX_ENTRIES);
                    tainted = true;
                    break;
                }
                Sanitised out = sanitise(v);
                list.add(out.data());
                tainted |= out.tainted();
            }
        } catch (Throwable t) {
            // A read that failed part-way cannot count as a full snapshot, whatever arrived before it.
            CalriLia.LOGGER.warn("could not read the rank table to sync it to clients", t);
            // The ranks read before the failure are still sent, but flagged, so the client does
            // not take them as the full table.
            return new SyncRanksPacket(list, true);
        }
        return new SyncRanksPacket(list, tainted);
    }

    /** A rank as it leaves for a client, and whether sanitising it changed anything. */
    private record Sanitised(RankCfgPacket.RankData data, boolean tainted) {}

    /**
     * Render one rank for delivery: the colour normalised, the numbers clamped to the ranges {@link #dec} accepts,
     * and effects and preset affixes that do not pass their checks left out. Any such change marks the rank tainted.
     */
    private static Sanitised sanitise(RankCompat.RankView v) {
        boolean tainted = false;
        String colour = RankSchema.normaliseColor(v.defaultColor());
        if (colour == null) {
            colour = "#FFFFFF";
            // An absent or empty colour is not damage; a non-empty one that does not normalise is.
            tainted = v.defaultColor() != null && !v.defaultColor().isEmpty();
        }
        int tier = clamp(v.tier(), 0, ChampionConfigLimits.MAX_TIER);
        int numAffixes = clamp(v.numAffixes(), 0, ChampionConfigLimits.MAX_AFFIXES_PER_RANK);
        int growth = clamp(v.growthFactor(), 0, ChampionConfigLimits.MAX_GROWTH_FACTOR);
        // Weight has only a lower bound, at zero. Any non-negative value passes unchanged.
        int weight = Math.max(0, v.weight());
        // A clamp that moved any value means the client sees a number the host does not hold.
        tainted |= tier != v.tier() || numAffixes != v.numAffixes() || growth != v.growthFactor()
            || weight != v.weight();
        List<String> effects = keepDecodable(v.effects(), "effect", 256, ChampionConfigLimits::checkEffect);
        List<String> presetAffixes = keepDecodable(v.presetAffixes(), "preset affix", ChampionConfigLimits.MAX_AFFIX_ENTRIES,
            ChampionConfigLimits::checkAffixId);
        // The lists can only shrink here, by rejection or by truncation, so a drop in size is what
        // signals a change.
        tainted |= effects.size() != v.effects().size() || presetAffixes.size() != v.presetAffixes().size();
        return new Sanitised(new RankCfgPacket.RankData(tier, numAffixes, growth, weight, colour, effects, presetAffixes),
            tainted);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * The entries of {@code values} that pass {@code validator}, in their validated form, cut to at most
     * {@code max}. Rejected entries are logged and left out.
     */
    private static List<String> keepDecodable(List<String> values, String what, int max,
            Function<String, String> validator) {
        // The starting capacity is capped at max, so a long input list does not size the buffer.
        List<String> out = new ArrayList<>(Math.min(values.size(), max));
        for (String value : values) {
            try {
                out.add(validator.apply(value));
            } catch (RuntimeException e) {
                CalriLia.LOGGER.warn("one rank {} is not decodable and is left out of the sync ({}): {}",
                    what, e.getMessage(), value);
            }
        }
        // Truncation runs after filtering, so the first max entries that pass validation are kept,
        // not the first max raw entries.
        if (out.size() > max) {
            CalriLia.LOGGER.warn(
                "a rank carries {} {} entries, over the {} one rank may carry; the list is truncated",
                out.size(), what, max);
            out = new ArrayList<>(out.subList(0, max));
        }
        return out;
    }

    /**
     * The fields are written in exactly the order dec reads them. Any change to one side must be
     * made to the other.
     */
    public void enc(FriendlyByteBuf buf) {
        buf.writeBoolean(readFailed);
        buf.m_130130_(ranks.size());
        for (RankCfgPacket.RankData r : ranks) {
            buf.writeInt(r.tier);
            buf.writeInt(r.numAffixes);
            buf.writeInt(r.growthFactor);
            buf.writeInt(r.weight);
            // A null colour is written as the same fallback sanitise uses.
            buf.m_130070_(r.defaultColor == null ? "#FFFFFF" : r.defaultColor);
            buf.m_130130_(r.effects.size());
            for (String e : r.effects) buf.m_130070_(e);
            buf.m_130130_(r.presetAffixes.size());
            for (String a : r.presetAffixes) buf.m_130070_(a);
        }
    }

    public static SyncRanksPacket dec(FriendlyByteBuf buf) {
        boolean readFailed = buf.readBoolean();
        // The count is checked before it sizes the list, so a bad count cannot force a large
        // allocation.
        int entries = ChampionConfigLimits.checkCount(buf.m_130242_(), MAX_ENTRIES, "synced ranks");
        List<RankCfgPacket.RankData> list = new ArrayList<>(entries);
        for (int i = 0; i < entries; i++) {
            // These limits (255, 512, and the 256 below) match the clamps in sanitise and
            // keepDecodable. This is what lets a sanitised snapshot pass decoding; change them
            // together.
            int tier = ChampionConfigLimits.checkTier(buf.readInt(), ChampionConfigLimits.MAX_TIER);
            int numAffixes = ChampionConfigLimits.checkCount(buf.readInt(), ChampionConfigLimits.MAX_AFFIXES_PER_RANK, "numAffixes");
            int growth = ChampionConfigLimits.checkGrowth(buf.readInt());
            int weight = ChampionConfigLimits.checkWeight(buf.readInt());
            String color = ChampionConfigLimits.checkColor(buf.m_130277_());
            int nEffects = ChampionConfigLimits.checkCount(buf.m_130242_(), 256, "effects");
            List<String> effects = new ArrayList<>(nEffects);
            for (int j = 0; j < nEffects; j++) effects.add(ChampionConfigLimits.checkEffect(buf.m_130277_()));
            int nAffixes = ChampionConfigLimits.checkCount(buf.m_130242_(), ChampionConfigLimits.MAX_AFFIX_ENTRIES, "presetAffixes");
            List<String> presetAffixes = new ArrayList<>(nAffixes);
            for (int j = 0; j < nAffixes; j++) presetAffixes.add(ChampionConfigLimits.checkAffixId(buf.m_130277_()));
            list.add(new RankCfgPacket.RankData(tier, numAffixes, growth, weight, color, effects, presetAffixes));
        }
        return new SyncRanksPacket(list, readFailed);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The client state is updated on the work queue rather than on the thread that decoded the
        // packet.
        context.enqueueWork(() -> ClientRankState.accept(this));
        context.setPacketHandled(true);
    }
}
