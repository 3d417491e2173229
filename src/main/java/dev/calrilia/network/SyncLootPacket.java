package dev.calrilia.network;

import dev.calrilia.CalriLia;
import dev.calrilia.client.ClientLootState;
import dev.calrilia.compat.LootConfigAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * The host's loot settings, synced to clients so the Loot screen shows the host's real drop
 * settings. See {@link LootConfigAccess}.
 *
 * <p>A scalar field that fails to read appears in {@link #unavailable}.
 */
public class SyncLootPacket {

    /** The most drop lines a packet may carry; bounds the client's parse loop. */
    private static final int MAX_ENTRIES = 4096;

    /** The longest loot line a synced packet may carry; bounds the per-entry read in {@link #dec}. */
    private static final int MAX_LINE = 512;

    /**
     * This is empty both when the host has no drops and when its table was too large to sync.
     */
    public final List<String> drops;
    public final String source;
    /** The host's fake-loot toggle. */
    public final boolean fakeLoot;
    /** The host's loot-scaling toggle. */
    public final boolean lootScaling;
    /** Which of the scalar fields above could not be read on the host for this snapshot. */
    public final List<String> unavailable;

    public SyncLootPacket(List<String> drops, String source, boolean fakeLoot, boolean lootScaling,
                          List<String> unavailable) {
        this.drops = List.copyOf(drops);
        // A null source becomes an empty string, so enc always has a string to write.
        this.source = source == null ? "" : source;
        this.fakeLoot = fakeLoot;
        this.lootScaling = lootScaling;
        this.unavailable = List.copyOf(unavailable);
    }

    public static SyncLootPacket fromServer() {
        LootConfigAccess.Snapshot s = LootConfigAccess.read();
        // Only the initial capacity is capped here. The list can still grow past MAX_ENTRIES,
        // which the check below catches.
        List<String> sendable = new ArrayList<>(Math.min(s.drops().size(), MAX_ENTRIES));
        for (String d : s.drops()) {
            // Each over-long line is dropped on its own and the rest keep their order, so every
            // line sent passes dec's MAX_LINE check.
            if (d.length() > MAX_LINE) {
                CalriLia.LOGGER.warn(
                        "one loot drop line is {} characters, over the {} a synced line may carry; it is left out of the snapshot",
                        d.length(), MAX_LINE);
                continue;
            }
            sendable.add(d);
        }
        // The check counts lines after filtering. For example, 4100 lines with 10 over-long ones
        // leave 4090, which are still sent.
        if (sendable.size() > MAX_ENTRIES) {
            // Rather than truncate, which an editing client could save back and lose the tail,
            // send no drop list at all.
            CalriLia.LOGGER.warn(
                    "the host's loot table holds {} lines, over the {} a synced table may carry; the table is left out of the snapshot so a truncated one is never saved back",
                    sendable.size(), MAX_ENTRIES);
            sendable = List.of();
        }
        return new SyncLootPacket(sendable, s.source(), s.fakeLoot(), s.lootScaling(), s.unavailable());
    }

    /**
     * Wire layout: the source, fakeLoot, lootScaling, the drop count and lines, then the
     * unavailable count and names. dec reads in exactly this order.
     */
    public void enc(FriendlyByteBuf buf) {
        buf.m_130070_(source);
        buf.writeBoolean(fakeLoot);
        buf.writeBoolean(lootScaling);
        buf.m_130130_(drops.size());
        for (String d : drops) buf.m_130070_(d);
        buf.m_130130_(unavailable.size());
        for (String field : unavailable) buf.m_130070_(field);
    }

    public static SyncLootPacket dec(FriendlyByteBuf buf) {
        String source = buf.m_130277_();
        boolean fakeLoot = buf.readBoolean();
        boolean lootScaling = buf.readBoolean();
        int count = buf.m_130242_();
        // The count is range-checked before the list is sized, so an oversized count cannot drive
        // the allocation or the loop.
        if (count < 0 || count > MAX_ENTRIES) throw new IllegalArgumentException("loot entry count out of range: " + count);
        List<String> drops = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            String d = buf.m_130277_();
            // An over-long line fails the whole decode rather than being trimmed.
            if (d.length() > MAX_LINE) throw new IllegalArgumentException("loot entry too long");
            drops.add(d);
        }
        int missing = buf.m_130242_();
        // The decoder accepts at most 64 unavailable field names.
        if (missing < 0 || missing > 64) throw new IllegalArgumentException("unavailable-field count out of range: " + missing);
        List<String> unavailable = new ArrayList<>(missing);
        for (int i = 0; i < missing; i++) unavailable.add(buf.m_130277_());
        return new SyncLootPacket(drops, source, fakeLoot, lootScaling, unavailable);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The client state is updated inside enqueueWork rather than directly on the network
        // thread.
        context.enqueueWork(() -> ClientLootState.accept(this));
        context.setPacketHandled(true);
    }
}
