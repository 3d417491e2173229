/*
 * Carries many per-entity edits from client to server as one packet. For each entry, enc writes
 * the id and remove flag, and for non-removals it adds optional tiers, two affix lists and a
 * permission. dec reads the same order back and checks each count, tier, affix id and permission
 * against ChampionConfigLimits. handle runs on the server thread, checks the sender and editing
 * permission, passes the batch to BatchApply and reports the outcome through translation keys.
 */
package dev.calrilia.network;

import dev.calrilia.CalriLia;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Serverbound: many per-entity settings, validated and applied server-side as one unit by
 * {@link BatchApply}. Per-entry permission resolution happens server-side, as for {@link MobCfgPacket}.
 */
public class BatchMobCfgPacket {

    /**
     * One entity's settings within a batch. {@code remove} is true when the entity's entry is to be
     * removed; no settings are sent for it then.
     */
    public record Entry(ResourceLocation entity, boolean remove, Integer minTier, Integer maxTier,
                        List<String> presetAffixes, List<String> affixList, String affixPermission) {
    }

    public final List<Entry> entries;

    public BatchMobCfgPacket(List<Entry> entries) {
        // A null list becomes empty, and List.copyOf gives an unmodifiable copy, throwing if any
        // entry is null.
        this.entries = entries == null ? List.of() : List.copyOf(entries);
    }

    public void enc(FriendlyByteBuf buf) {
        buf.m_130130_(entries.size());
        for (Entry e : entries) {
            buf.m_130085_(e.entity());
            buf.writeBoolean(e.remove());
            // A removal carries only its id and flag, and dec must mirror this or every later
            // entry would be misread.
            if (e.remove()) {
                continue; // no settings follow
            }
            // Each tier is preceded by a presence flag, so a null bound survives the trip instead
            // of becoming a number.
            buf.writeBoolean(e.minTier() != null);
            if (e.minTier() != null) {
                buf.writeInt(e.minTier());
            }
            buf.writeBoolean(e.maxTier() != null);
            if (e.maxTier() != null) {
                buf.writeInt(e.maxTier());
            }
            buf.m_130130_(e.presetAffixes().size());
            for (String s : e.presetAffixes()) {
                buf.m_130070_(s);
            }
            buf.m_130130_(e.affixList().size());
            for (String s : e.affixList()) {
                buf.m_130070_(s);
            }
            // The permission is sent as the client chose it and is resolved later on the server.
            buf.m_130070_(e.affixPermission());
        }
    }

    public static BatchMobCfgPacket dec(FriendlyByteBuf buf) {
        // Every count, tier and id read from the wire is checked (see ChampionConfigLimits).
        int count = ChampionConfigLimits.checkCount(buf.m_130242_(), ChampionConfigLimits.MAX_BATCH_ENTRIES, "batch entries");
        List<Entry> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            ResourceLocation entity = buf.m_130281_();
            boolean remove = buf.readBoolean();
            if (remove) {
                // Removals get empty lists and a default permission, so their fields are non-null
                // even though no settings were sent.
                list.add(new Entry(entity, true, null, null, List.of(), List.of(), "BLACKLIST"));
                continue;
            }
            // An absent tier stays null. A present one is checked only against MAX_TIER, while min
            // above max is left for BatchApply to refuse.
            Integer min = buf.readBoolean() ? ChampionConfigLimits.checkTier(buf.readInt(), ChampionConfigLimits.MAX_TIER) : null;
            Integer max = buf.readBoolean() ? ChampionConfigLimits.checkTier(buf.readInt(), ChampionConfigLimits.MAX_TIER) : null;
            int presetCount = ChampionConfigLimits.checkCount(buf.m_130242_(), ChampionConfigLimits.MAX_AFFIX_ENTRIES, "presetAffixes");
            List<String> preset = new ArrayList<>(presetCount);
            for (int j = 0; j < presetCount; j++) {
                preset.add(ChampionConfigLimits.checkAffixId(buf.m_130277_()));
            }
            int affixCount = ChampionConfigLimits.checkCount(buf.m_130242_(), ChampionConfigLimits.MAX_AFFIX_ENTRIES, "affixList");
            List<String> affixes = new ArrayList<>(affixCount);
            for (int j = 0; j < affixCount; j++) {
                affixes.add(ChampionConfigLimits.checkAffixId(buf.m_130277_()));
            }
            String permission = ChampionConfigLimits.checkPermission(buf.m_130277_());
            list.add(new Entry(entity, false, min, max, preset, affixes, permission));
        }
        return new BatchMobCfgPacket(list);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            // The catch keeps any failure from escaping the enqueued task onto the server thread.
            try { // failures are logged, never thrown
                ServerPlayer player = context.getSender();
                if (player == null) {
                    return;
                }
                // Permission is checked again here on the server, whatever access the client was
                // told it had.
                if (!EditPermission.mayEdit(player)) {
                    player.m_213846_(Component.m_237115_("co.msg.not_permitted"));
                    return;
                }
                MinecraftServer server = player.m_20194_();
                if (server == null) {
                    return;
                }
                // This return also protects BatchApply, which reads the first entry.
                if (entries.isEmpty()) {
                    return; // an empty selection has nothing to save
                }
                BatchApply.Result result = BatchApply.apply(server, entries);
                if (result.failed()) {
                    player.m_213846_(Component.m_237115_("co.msg.batch_failed"));
                    return;
                }
                player.m_213846_(Component.m_237110_(
                        result.removed() ? "co.msg.batch_removed" : "co.msg.batch_saved",
                        String.valueOf(result.applied())));
                // The partial notice follows the saved message and is sent only when some entries
                // were refused.
                if (result.refused() > 0) {
                    player.m_213846_(Component.m_237110_(
                            "co.msg.batch_partial", String.valueOf(result.refused())));
                }
            } catch (Throwable t) {
                CalriLia.LOGGER.error("a batch entity save failed", t);
            }
        });
        // The packet is marked handled at once, and the enqueued work runs later on the server
        // thread.
        context.setPacketHandled(true);
    }
}
