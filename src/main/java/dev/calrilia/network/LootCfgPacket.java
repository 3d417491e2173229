/*
 * Carries the loot page's traffic in one packet type: either a bare request for the current loot
 * settings, or an edit in which each of four categories (drop lines, loot source, fake loot, loot
 * scaling) is optional and null means unchanged. enc and dec share one layout: a request boolean,
 * then a flag byte, then only the flagged fields in a fixed order, so the two must change
 * together. On the server, handle throttles requests. It checks an edit against edit permission,
 * host support, line parsing, weight totals and known sources before it applies, saves, re-bakes,
 * optionally records globally, reports to the operator and broadcasts.
 */
package dev.calrilia.network;

import dev.calrilia.CalriLia;
import dev.calrilia.Config;
import dev.calrilia.compat.ChampionReload;
import dev.calrilia.compat.LootConfigAccess;
import dev.calrilia.config.GlobalStore;
import dev.calrilia.loot.LootDropCodec;
import dev.calrilia.loot.LootTable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The loot page talking to the server: either a request for the current loot
 * settings, or an edit the host applies, saves, re-bakes and broadcasts.
 *
 * <p>A send carries only the categories the operator changed. An absent
 * category is left exactly as the host has it, not written back.
 */
public class LootCfgPacket {

    /** Upper bound on the drop lines accepted in one edit. */
    private static final int MAX_ENTRIES = 4096;

    /** A longer drop line is refused. */
    private static final int MAX_LINE = 512;

    /**
     * Bits of the flag byte, one per category; each is a distinct power of two so they combine by
     * OR, e.g. an edit with drops and fake loot sends 1 | 4 = 5.
     */
    private static final int HAS_DROPS = 1;
    private static final int HAS_SOURCE = 2;
    private static final int HAS_FAKE_LOOT = 4;
    private static final int HAS_LOOT_SCALING = 8;

    /** Limits how often a player's loot requests are answered. */
    private static final RequestThrottle THROTTLE = RequestThrottle.create();

    /**
     * For an edit, each category field is null when that category is left alone; a request packet
     * has all of them null.
     */
    public final boolean request;
    public final List<String> drops;
    public final String source;
    public final Boolean fakeLoot;
    public final Boolean lootScaling;

    private LootCfgPacket(boolean request, List<String> drops, String source, Boolean fakeLoot, Boolean lootScaling) {
        this.request = request;
        this.drops = drops;
        this.source = source;
        this.fakeLoot = fakeLoot;
        this.lootScaling = lootScaling;
    }

    /** An edit of the named categories. A {@code null} drop list means loot was left alone. */
    public static LootCfgPacket edit(List<String> drops, String source, Boolean fakeLoot, Boolean lootScaling) {
        // List.copyOf detaches the list from the caller's, so later changes to it do not reach
        // enc; it also throws on a null element.
        return new LootCfgPacket(false, drops == null ? null : List.copyOf(drops), source, fakeLoot, lootScaling);
    }

    public static LootCfgPacket request() {
        return new LootCfgPacket(true, null, null, null, null);
    }

    public boolean isRequest() {
        return request;
    }

    public boolean hasDrops() {
        return drops != null;
    }

    public boolean hasSource() {
        return source != null;
    }

    public boolean hasFakeLoot() {
        return fakeLoot != null;
    }

    public boolean hasLootScaling() {
        return lootScaling != null;
    }

    /**
     * A request writes only its leading boolean. An edit then writes the flag byte and each
     * present category in the order drops, source, fake loot, scaling, the same order dec reads
     * them.
     */
    public void enc(FriendlyByteBuf buf) {
        buf.writeBoolean(request);
        if (request) {
            return;
        }
        int flags = 0;
        if (hasDrops()) {
            flags |= HAS_DROPS;
        }
        if (hasSource()) {
            flags |= HAS_SOURCE;
        }
        if (hasFakeLoot()) {
            flags |= HAS_FAKE_LOOT;
        }
        if (hasLootScaling()) {
            flags |= HAS_LOOT_SCALING;
        }
        buf.writeByte(flags);
        if (hasDrops()) {
            // The count goes before the lines so dec can bound it and size its list before reading
            // any line.
            buf.m_130130_(drops.size());
            for (String line : drops) {
                // A null line is sent as an empty string, so the receiver always reads a string
                // for each counted entry.
                buf.m_130070_(line == null ? "" : line);
            }
        }
        if (hasSource()) {
            buf.m_130070_(source);
        }
        if (hasFakeLoot()) {
            buf.writeBoolean(fakeLoot);
        }
        if (hasLootScaling()) {
            buf.writeBoolean(lootScaling);
        }
    }

    /**
     * Reads what enc wrote; for a request, nothing after the leading boolean is read.
     */
    public static LootCfgPacket dec(FriendlyByteBuf buf) {
        boolean request = buf.readBoolean();
        if (request) {
            return request();
        }
        // Masking with 0xFF keeps the byte unsigned, so a set high bit cannot make the flags
        // negative.
        int flags = buf.readByte() & 0xFF;
        List<String> drops = null;
        if ((flags & HAS_DROPS) != 0) {
            int count = buf.m_130242_();
            // The count is checked before any list is allocated; for example 5000 throws, as does
            // a negative count, and the whole packet is rejected.
            if (count < 0 || count > MAX_ENTRIES) {
                throw new IllegalArgumentException("loot entry count out of range: " + count);
            }
            List<String> lines = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                String line = buf.m_130277_();
                // One over-long line aborts decoding of the entire packet, not just that line.
                if (line.length() > MAX_LINE) {
                    throw new IllegalArgumentException("loot entry too long");
                }
                lines.add(line);
            }
            drops = lines;
        }
        // An unflagged category stays null, which the has methods and handle treat as unchanged.
        String source = (flags & HAS_SOURCE) != 0 ? buf.m_130277_() : null;
        Boolean fakeLoot = (flags & HAS_FAKE_LOOT) != 0 ? buf.readBoolean() : null;
        Boolean lootScaling = (flags & HAS_LOOT_SCALING) != 0 ? buf.readBoolean() : null;
        return new LootCfgPacket(false, drops, source, fakeLoot, lootScaling);
    }

    /**
     * The body runs later on the server's work queue, while the packet is marked handled straight
     * away whatever the outcome.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }
            MinecraftServer server = player.m_20194_();
            if (server == null) {
                return;
            }
            try {
                // Requests skip the permission check. They are answered only when the throttle
                // allows, and a failure while answering is logged but not shown to the player.
                if (request) {
                    try {
                        if (THROTTLE.allow(player)) {
                            CfgNet.sendLootTo(player);
                        }
                    } catch (Throwable t) {
                        CalriLia.LOGGER.error("could not answer a loot request", t);
                    }
                    return;
                }
                if (!EditPermission.mayEdit(player)) {
                    player.m_213846_(Component.m_237115_("co.msg.not_permitted"));
                    return;
                }
                // An edit with every category null would change nothing, so it returns without
                // saving or sending any message.
                if (!hasDrops() && !hasSource() && !hasFakeLoot() && !hasLootScaling()) {
                    return;
                }

                // Only a drop list is refused here; the other categories are still applied when
                // the host lacks the drop section.
                if (hasDrops() && LootConfigAccess.read().unavailable().contains("lootDrops")) {
                    // The host cannot read the drop section, so a drop list
                    // sent to it would be discarded.
                    player.m_213846_(Component.m_237115_("co.msg.loot_unsupported"));
                    return;
                }

                // Drops pass two checks before anything is applied: every line must parse, then
                // the weights must give no refusal reason.
                if (hasDrops()) {
                    LootDropCodec.Parsed parsed = LootDropCodec.parse(drops);
                    if (!parsed.rejected().isEmpty()) {
                        // The host re-reads every line itself; an edit with
                        // any unreadable line is refused whole.
                        CalriLia.LOGGER.warn("refused a loot edit from {}: {} line(s) the host could not read, first: {}",
                                player.m_7755_().getString(), parsed.rejected().size(), parsed.rejected().get(0));
                        player.m_213846_(Component.m_237110_("co.msg.loot_invalid", String.valueOf(parsed.rejected().size())));
                        return;
                    }
                    // A non-null result is the refusal reason, and that text is also passed into
                    // the operator's message.
                    String total = LootDropCodec.weightTotalReason(drops);
                    if (total != null) {
                        // Reported to the operator as well as to the log.
                        CalriLia.LOGGER.warn("refused a loot edit from {}: {}", player.m_7755_().getString(), total);
                        player.m_213846_(Component.m_237110_("co.msg.loot_invalid", total));
                        return;
                    }
                }

                // When no known sources can be listed, this check is skipped and any source is
                // accepted.
                if (source != null) {
                    List<String> valid = LootConfigAccess.sourceValues();
                    if (!valid.isEmpty() && !valid.contains(source)) {
                        CalriLia.LOGGER.warn("refused a loot edit from {}: '{}' is not a loot source this Champions build knows ({})",
                                player.m_7755_().getString(), source, valid);
                        player.m_213846_(Component.m_237110_("co.msg.loot_source_invalid", source));
                        return;
                    }
                }

                // The order is apply, save, re-bake, then read back, so the snapshot reflects what
                // the host holds after the edit; apply returns the names of categories it could
                // not set.
                List<String> unavailable = LootConfigAccess.apply(drops, source, fakeLoot, lootScaling);
                boolean saved = LootConfigAccess.save();
                ChampionReload.BakeResult reload = ChampionReload.bakeServerConfig();
                LootConfigAccess.Snapshot after = LootConfigAccess.read();

                // Recorded for future worlds only when the save succeeded and
                // applyGlobally is on.
                String globalNote;
                // A failed save wins over the applyGlobally setting; only a successful save with
                // applyGlobally on tries to record.
                if (!saved) {
                    globalNote = "co.msg.loot_not_recorded";
                } else if (!Config.applyGlobally()) {
                    globalNote = "co.msg.loot_not_global";
                } else {
                    try {
                        // Recording failures are caught so the world edit, already saved, is still
                        // reported and broadcast.
                        GlobalStore.LootRecord record = recordable(after);
                        GlobalStore.recordLoot(record.drops(), record.source(), record.fakeLoot(), record.lootScaling());
                        globalNote = "co.msg.loot_global";
                    } catch (Throwable t) {
                        CalriLia.LOGGER.error("the loot edit was saved to this world but could not be recorded for future worlds", t);
                        globalNote = "co.msg.loot_global_failed";
                    }
                }

                if (!unavailable.isEmpty()) {
                    player.m_213846_(Component.m_237110_("co.msg.loot_partial", String.join(", ", unavailable)));
                }
                player.m_213846_(Component.m_237115_(saved ? "co.msg.loot_saved" : "co.msg.loot_save_failed"));
                player.m_213846_(Component.m_237115_(globalNote));

                // When the live state can be checked, the player learns whether the saved drops
                // are in play; otherwise a warning is sent only if the re-bake did not report
                // APPLIED.
                LootConfigAccess.InPlay live = LootConfigAccess.inPlay(after.drops());
                if (live.checkable()) {
                    player.m_213846_(live.ok()
                            ? Component.m_237115_("co.msg.loot_live")
                            : Component.m_237110_("co.msg.loot_not_live", live.detail()));
                } else if (reload != ChampionReload.BakeResult.APPLIED) {
                    player.m_213846_(Component.m_237115_("co.msg.saved_not_live"));
                }

                // The summary counts the read-back drops, not the lines that were sent.
                LootDropCodec.Parsed parsed = LootDropCodec.parse(after.drops());
                CalriLia.LOGGER.info("loot edit -> {} entries across {} tier(s), source={}, fakeLoot={}, scaling={}",
                        parsed.drops().size(), LootTable.of(parsed.drops()).tiers().size(),
                        after.source(), after.fakeLoot(), after.lootScaling());

                // Broadcast runs only after a successful pass through the steps above; any throw
                // before it skips it.
                CfgNet.broadcastLootTo(server);
            } catch (Throwable t) {
                // Reported to the player as well as to the log.
                CalriLia.LOGGER.error("the loot configuration edit failed before it could be applied", t);
                // String.valueOf turns a null exception message into the text null rather than
                // failing.
                player.m_213846_(Component.m_237110_("co.msg.failed", String.valueOf(t.getMessage())));
            }
        });
        context.setPacketHandled(true);
    }

    /**
     * The record this edit adds to. A category the current settings do not
     * have keeps whatever the record already holds.
     */
    private static GlobalStore.LootRecord recordable(LootConfigAccess.Snapshot after) {
        // Merges per category: where the snapshot has a category its value wins, otherwise the
        // earlier record's value is kept, so a host lacking e.g. fakeLoot does not erase a
        // recorded fakeLoot.
        GlobalStore.LootRecord before = GlobalStore.recordedLoot();
        return new GlobalStore.LootRecord(
                after.has("lootDrops") ? after.drops() : before.drops(),
                after.has("lootSource") ? after.source() : before.source(),
                after.has("fakeLoot") ? after.fakeLoot() : before.fakeLoot(),
                after.has("lootScaling") ? after.lootScaling() : before.lootScaling(),
                true);
    }
}
