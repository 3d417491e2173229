package dev.calrilia.network;

import dev.calrilia.CalriLia;
import dev.calrilia.client.ClientEntityState;
import dev.calrilia.mixin.EntitySettingsAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.champions.common.util.EntityManager;

/**
 * The host's per-mob tier settings, sent to clients so the tier picker lists the mobs the host has
 * settings for, with their tier bounds.
 *
 * <p>Only mobs with champions settings are sent. A server that cannot read the table sends an empty
 * list.
 */
public class SyncEntitiesPacket {

    /** The most per-mob rows a packet may carry; bounds the client's parse loop. */
    private static final int MAX_ENTRIES = 65536;

    /** Tier bounds are {@code null} when unset or unreadable. */
    public record EntityEntry(ResourceLocation id, Integer minTier, Integer maxTier) {}

    /**
     * Never null and unmodifiable once built, so the encoder and the client can iterate it without
     * checks.
     */
    public final List<EntityEntry> entries;

    public SyncEntitiesPacket(List<EntityEntry> entries) {
        // A null list becomes empty. List.copyOf also rejects a null row, so every entry here is
        // non-null.
        this.entries = entries == null ? List.of() : List.copyOf(entries);
    }

    /** Snapshot the host's live per-mob table. */
    public static SyncEntitiesPacket fromServer() {
        List<EntityEntry> list = new ArrayList<>();
        try {
            for (EntityType<?> type : ForgeRegistries.ENTITY_TYPES.getValues()) {
                try {
                    Optional<?> settings = EntityManager.getSettings(type);
                    // Mobs without champions settings are skipped, so a mob missing from the list
                    // has no settings on the host.
                    if (settings.isEmpty()) continue;
                    ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(type);
                    // A type without a registry key cannot be named on the wire, so it is left
                    // out.
                    if (id == null) continue;
                    Integer lo = null;
                    Integer hi = null;
                    try {
                        // If this cast or either getter throws, the catch below keeps the row with
                        // null bounds.
                        EntitySettingsAccessor acc = (EntitySettingsAccessor) settings.get();
                        lo = acc.getMinTier();
                        hi = acc.getMaxTier();
                    } catch (Throwable t) {
                        // Keep the row without bounds rather than drop it.
                        CalriLia.LOGGER.debug("could not read the tier bounds for {} while syncing", id, t);
                    }
                    // Either bound may still be null here, and enc writes a presence flag for
                    // each.
                    list.add(new EntityEntry(id, lo, hi));
                } catch (Throwable t) {
                    // One unreadable mob must not abort the whole sync.
                }
            }
        } catch (Throwable t) {
            // Send whatever was collected; the client treats an empty list as "not synced".
            CalriLia.LOGGER.warn("could not read the entity table to sync it to clients", t);
        }
        return new SyncEntitiesPacket(list);
    }

    /**
     * Wire layout: the row count, then for each row the id, then each bound as a presence flag
     * followed by the int only when the flag is true. dec reads in exactly this order.
     */
    public void enc(FriendlyByteBuf buf) {
        buf.m_130130_(entries.size());
        for (EntityEntry e : entries) {
            buf.m_130085_(e.id());
            buf.writeBoolean(e.minTier() != null);
            if (e.minTier() != null) buf.writeInt(e.minTier());
            buf.writeBoolean(e.maxTier() != null);
            if (e.maxTier() != null) buf.writeInt(e.maxTier());
        }
    }

    public static SyncEntitiesPacket dec(FriendlyByteBuf buf) {
        // The count is checked before the list is sized, so an oversized count cannot drive the
        // allocation or the loop.
        int count = ChampionConfigLimits.checkCount(buf.m_130242_(), MAX_ENTRIES, "synced entity entries");
        List<EntityEntry> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            ResourceLocation id = buf.m_130281_();
            // The min bound comes before the max, matching enc.
            Integer min = buf.readBoolean() ? buf.readInt() : null;
            Integer max = buf.readBoolean() ? buf.readInt() : null;
            list.add(new EntityEntry(id, min, max));
        }
        return new SyncEntitiesPacket(list);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The client state is updated inside enqueueWork rather than directly on the network
        // thread.
        context.enqueueWork(() -> ClientEntityState.accept(this));
        // This marks the packet handled at once, even though accept runs later.
        context.setPacketHandled(true);
    }
}
