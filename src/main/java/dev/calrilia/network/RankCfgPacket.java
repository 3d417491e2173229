package dev.calrilia.network;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import dev.calrilia.CalriLia;
import dev.calrilia.Config;
import dev.calrilia.compat.ChampionReload;
import dev.calrilia.compat.Compat;
import dev.calrilia.compat.RankCompat;
import dev.calrilia.config.ConfigPaths;
import dev.calrilia.config.ConfigWriter;
import dev.calrilia.config.DatapackRuntime;
import dev.calrilia.config.GlobalStore;
import dev.calrilia.config.PackDocument;
import dev.calrilia.config.PersistMode;
import dev.calrilia.config.RankSchema;
import dev.calrilia.config.TomlEntries;
import dev.calrilia.config.TomlFileEdit;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client request carrying a whole rank table. The server checks it, writes it to the rank config
 * file or the datapack, and reports back to the sender what Champions ended up holding.
 */
public class RankCfgPacket {
    public final List<RankData> ranks;

    public static class RankData {
        public final int tier, numAffixes, growthFactor, weight;
        public final String defaultColor;
        public final List<String> effects, presetAffixes;

        public RankData(int tier, int numAffixes, int growthFactor, int weight,
                        String defaultColor, List<String> effects, List<String> presetAffixes) {
            this.tier = tier;
            this.numAffixes = numAffixes;
            this.growthFactor = growthFactor;
            this.weight = weight;
            this.defaultColor = defaultColor;
            // Null lists become empty, so encoding and every save path can iterate them without
            // null checks.
            this.effects = effects == null ? List.of() : effects;
            this.presetAffixes = presetAffixes == null ? List.of() : presetAffixes;
        }
    }

    public RankCfgPacket(List<RankData> ranks) {
        this.ranks = ranks == null ? List.of() : ranks;
    }

    /**
     * The field order here must match dec exactly: rank count, then per rank four ints, the
     * colour, the effect count and effects, then the preset count and presets. Changing one side
     * alone misreads every later field.
     */
    public void enc(FriendlyByteBuf buf) {
        buf.m_130130_(ranks.size());
        for (RankData r : ranks) {
            buf.writeInt(r.tier);
            buf.writeInt(r.numAffixes);
            buf.writeInt(r.growthFactor);
            buf.writeInt(r.weight);
            // A null colour goes out as white, so dec always has a string to check.
            buf.m_130070_(r.defaultColor == null ? "#FFFFFF" : r.defaultColor);
            buf.m_130130_(r.effects.size());
            for (String e : r.effects) buf.m_130070_(e);
            buf.m_130130_(r.presetAffixes.size());
            for (String a : r.presetAffixes) buf.m_130070_(a);
        }
    }

    public static RankCfgPacket dec(FriendlyByteBuf buf) {
        // Every count is bounded before it sizes a list: at most 512 ranks and 512 numAffixes, and
        // 256 effects and 256 preset affixes per rank. Tiers are capped at 255.
        int n = ChampionConfigLimits.checkCount(buf.m_130242_(), ChampionConfigLimits.MAX_RANKS, "ranks");
        List<RankData> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            int tier = ChampionConfigLimits.checkTier(buf.readInt(), ChampionConfigLimits.MAX_TIER);
            int numAffixes = ChampionConfigLimits.checkCount(buf.readInt(), ChampionConfigLimits.MAX_AFFIXES_PER_RANK, "numAffixes");
            int growth = ChampionConfigLimits.checkGrowth(buf.readInt());
            int weight = ChampionConfigLimits.checkWeight(buf.readInt());
            String color = ChampionConfigLimits.checkColor(buf.m_130277_());
            int ec = ChampionConfigLimits.checkCount(buf.m_130242_(), 256, "effects");
            List<String> effects = new ArrayList<>(ec);
            for (int j = 0; j < ec; j++) effects.add(ChampionConfigLimits.checkEffect(buf.m_130277_()));
            int pc = ChampionConfigLimits.checkCount(buf.m_130242_(), ChampionConfigLimits.MAX_AFFIX_ENTRIES, "presetAffixes");
            List<String> preset = new ArrayList<>(pc);
            for (int j = 0; j < pc; j++) preset.add(ChampionConfigLimits.checkAffixId(buf.m_130277_()));
            list.add(new RankData(tier, numAffixes, growth, weight, color, effects, preset));
        }
        return new RankCfgPacket(list);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            // Top-level guard: any failure during the save is logged instead of escaping the queued task.
            try {
            ServerPlayer sender = context.getSender();
            if (sender == null) return;
            // Permission is checked on the queued task, before any validation or file access. A
            // refused player gets a message and nothing is written.
            if (!EditPermission.mayEdit(sender)) {
                sender.m_213846_(Component.m_237115_("co.msg.not_permitted"));
                return;
            }
            MinecraftServer server = sender.m_20194_();
            if (server == null) return;

            // Refuse to write a rank table Champions's own loader would reject.
            for (RankData r : ranks) {
                String why = RankSchema.rejectionReason(r.tier, r.numAffixes, r.growthFactor, r.weight);
                if (why == null) continue;
                CalriLia.LOGGER.warn("refused a rank table Champions would discard: {}", why);
                sender.m_213846_(Component.m_237110_("co.msg.rank_rejected", why));
                return;
            }
            // Also refuse a table whose weights do not add up to a valid total.
            String total = RankSchema.weightTotalReason(ranks.stream().map(r -> r.weight).collect(Collectors.toList()));
            if (total != null) {
                CalriLia.LOGGER.warn("refused a rank table: {}", total);
                sender.m_213846_(Component.m_237110_("co.msg.rank_rejected", total));
                return;
            }
            String fileName = "champions-ranks.toml";
            try {
                if (Config.persistMode() == PersistMode.DATAPACK) {
                    // An unreadable pack is reported as a refused save rather than a generic failure.
                    writeToDatapack(server);
                }
                else {
                    Path target = ConfigPaths.primary(server, fileName);
                    // The reload comes after the edit so that it reads the file just written.
                    ConfigWriter.editInPlace(target, fileName, this::applyEdit);
                    ChampionReload.ranks(server, fileName);
                }
            } catch (DatapackRuntime.UnreadableException ex) {
                CalriLia.LOGGER.error("refused a datapack rank save: {}", ex.getMessage());
                sender.m_213846_(Component.m_237115_("co.msg.datapack_unreadable"));
                return;
            } catch (Throwable t) {
                CalriLia.LOGGER.error("failed to write {}", fileName, t);
                sender.m_213846_(Component.m_237110_("co.msg.failed", String.valueOf(t.getMessage())));
                return;
            }
            sender.m_213846_(Component.m_237115_("co.msg.ranks_saved"));
            // Push the new rank table, and the mob table alongside it, to connected players.
            CfgNet.broadcastRanksTo(server);
            CfgNet.broadcastMobsTo(server);
            // Remember the table for future worlds, but only when applyGlobally is on. A failure here is reported
            // to the saver rather than swallowed.
            String globalOutcome;
            if (!Config.applyGlobally()) {
                globalOutcome = "not recorded for future worlds (applyGlobally is off)";
            } else {
                try {
                    // The global snapshot is built from the packet's data, not read back from the
                    // file.
                    List<Map<String, Object>> snap = new ArrayList<>(ranks.size());
                    for (RankData r : ranks) {
                        snap.add(TomlEntries.rankEntry(r.tier, r.numAffixes, r.growthFactor, r.weight,
                                r.defaultColor, r.effects, r.presetAffixes));
                    }
                    GlobalStore.recordRanks(snap);
                    globalOutcome = "recorded for future worlds";
                } catch (Throwable t) {
                    CalriLia.LOGGER.error("the rank table was saved to this world but could not be recorded for future worlds", t);
                    // The throwable's string form is kept so the saver sees its type as well as
                    // its message.
                    globalOutcome = "NOT recorded for future worlds: " + t;
                }
            }

            // Tell the saver what Champions is actually holding after reading the file back, so a table it
            // discarded does not go unnoticed.
            String outcome = describeAppliedRankTable();
            CalriLia.LOGGER.info("champions-ranks edit -> {} ({})", outcome, globalOutcome);
            sender.m_213846_(Component.m_237113_("  " + outcome));
            sender.m_213846_(Component.m_237113_("  " + globalOutcome));
            } catch (Throwable t) {
                CalriLia.LOGGER.error("a rank table save failed", t);
            }
        });
        context.setPacketHandled(true);
    }

    /**
     * What Champions is holding as a result of the file that was just written -- as a verified sentence, not as a
     * statement of intent.
     */
    private String describeAppliedRankTable() {
        List<RankCompat.RankView> held;
        try {
            // A failed read becomes the outcome text instead of ending the handler after a
            // successful save.
            held = RankCompat.readRanks();
        } catch (Throwable t) {
            return "could not read the rank table back: " + t;
        }
        if (held.isEmpty()) {
            return "Champions is holding NO ranks at all after the write. The file was written; Champions did not accept it.";
        }
        StringBuilder sb = new StringBuilder("Champions now holds ")
                .append(held.size()).append(" rank(s): tiers ")
                .append(held.stream().map(r -> String.valueOf(r.tier())).toList());
        // Spell out any discrepancy between the editor's content and the live table.
        for (RankData wanted : ranks) {
            // Only tier, numAffixes and growthFactor are compared. Differences in weight, colour,
            // effects or presets are not reported. If a tier is listed twice, both entries can
            // match the same held rank.
            boolean found = held.stream().anyMatch(r -> r.tier() == wanted.tier
                    && r.numAffixes() == wanted.numAffixes && r.growthFactor() == wanted.growthFactor);
            if (!found) {
                sb.append(" [tier ").append(wanted.tier)
                        .append(" wanted numAffixes=").append(wanted.numAffixes)
                        .append(" growth=").append(wanted.growthFactor)
                        .append(" but Champions holds something else]");
            }
        }
        return sb.toString();
    }

    /**
     * Write the saved ranks into the datapack, then install that file -- the datapack-mode counterpart of
     * {@link #applyEdit}. The entities half is echoed back unchanged, because this packet only carries the ranks
     * half of the file and the handler writes the file whole.
     */
    private void writeToDatapack(MinecraftServer server) throws IOException {
        // The existing pack is read first so its entities half can be written back unchanged. A
        // read failure propagates to handle before anything is written.
        PackDocument existing = DatapackRuntime.readForWrite(server).document();
        List<Map<String, Object>> ranks = new ArrayList<>(this.ranks.size());
        for (RankData r : this.ranks) {
            ranks.add(TomlEntries.rankEntry(r.tier, r.numAffixes, r.growthFactor, r.weight,
                    r.defaultColor, r.effects, r.presetAffixes));
        }
        String summary = DatapackRuntime.writeAndApply(server,
                new PackDocument(existing.entities(), ranks));
        CalriLia.LOGGER.info("datapack rank save: {}", summary);
    }

    /** Replace the file's rank tables, leaving the rest of the file in place. */
    private void applyEdit(CommentedFileConfig fc) {
        // The schema is chosen when the file is written, following whatever Compat reports.
        boolean modern = Compat.ranksUseWeightSchema();
        List<Map<String, Object>> entries = new ArrayList<>(ranks.size());
        // The legacy schema stores a chance per rank instead of a weight, so the weights are converted first.
        List<Double> chances = modern ? List.of()
                : RankSchema.weightsToChances(ranks.stream().map(r -> r.weight).collect(Collectors.toList()));
        for (int i = 0; i < ranks.size(); i++) {
            RankData r = ranks.get(i);
            entries.add(modern
                    ? TomlEntries.rankEntry(r.tier, r.numAffixes, r.growthFactor, r.weight,
                            r.defaultColor, r.effects, r.presetAffixes)
                    : legacyRankEntry(r, chances.get(i)));
        }
        TomlFileEdit.replaceRanks(fc, entries);
    }

    /**
     * A legacy-schema rank entry -- {@code defaultColor} as an int and a {@code chance} instead of a
     * {@code weight}.
     */
    private static Map<String, Object> legacyRankEntry(RankData r, double chance) {
        // LinkedHashMap keeps the keys in insertion order.
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("tier", r.tier);
        e.put("numAffixes", r.numAffixes);
        e.put("growthFactor", r.growthFactor);
        // The editor shows colours as #RRGGBB; the legacy schema stores the colour as an int. Fall back to white
        // when the colour cannot be converted.
        Integer colour = RankSchema.colorToLegacyInt(r.defaultColor);
        e.put("defaultColor", colour == null ? 0xFFFFFF : colour);
        e.put("chance", chance);
        // The lists are copied so the written entry does not share the packet's lists.
        e.put("effects", new ArrayList<>(r.effects));
        e.put("presetAffixes", new ArrayList<>(r.presetAffixes));
        return e;
    }

    /**
     * Joins the id and amplifier with ';'. For example, formatEffect("speed", 1) gives "speed;1".
     */
    public static String formatEffect(String id, int amp) {
        return id + ";" + amp;
    }
}
