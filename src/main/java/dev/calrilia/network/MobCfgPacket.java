/*
 * Carries one entity's Champions settings, or its removal, from the editor to the server. enc and
 * dec share a layout: entity id, remove flag, then for a non-removal two optional tiers each
 * behind a presence boolean, two counted affix lists and a permission string; dec passes each
 * value through ChampionConfigLimits as it reads. handle checks permission and tier order,
 * resolves a KEEP permission, then writes the entry either to the datapack or to the TOML file
 * according to the persist mode. It then rebuilds MobSet, rebroadcasts, optionally records the
 * edit globally and reports the outcome.
 */
package dev.calrilia.network;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import dev.calrilia.CalriLia;
import dev.calrilia.Config;
import dev.calrilia.MobSet;
import dev.calrilia.compat.ChampionReload;
import dev.calrilia.compat.SettingsCheck;
import dev.calrilia.config.ConfigPaths;
import dev.calrilia.config.ConfigWriter;
import dev.calrilia.config.DatapackRuntime;
import dev.calrilia.config.GlobalStore;
import dev.calrilia.config.PackDocument;
import dev.calrilia.config.PersistMode;
import dev.calrilia.config.TomlEntries;
import dev.calrilia.config.TomlFileEdit;
import dev.calrilia.mixin.EntitySettingsAccessor;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.champions.common.config.ConfigEnums;
import top.theillusivec4.champions.common.util.EntityManager;

/**
 * Submitting one mob's settings patches its entry in {@code champions-entities.toml},
 * or in the datapack when the persist mode is DATAPACK, then reloads, rebroadcasts
 * and, if enabled, records the edit for future worlds.
 */
public class MobCfgPacket {
    public final ResourceLocation entity;
    public final boolean remove;

    /**
     * A null tier means no bound was supplied for that end.
     */
    public final Integer minTier;
    public final Integer maxTier;
    public final List<String> presetAffixes;
    public final List<String> affixList;
    public final String affixPermission;

    public MobCfgPacket(ResourceLocation entity, boolean remove,
                        Integer minTier, Integer maxTier,
                        List<String> presetAffixes, List<String> affixList, String affixPermission) {
        this.entity = entity;
        this.remove = remove;
        this.minTier = minTier;
        this.maxTier = maxTier;
        // Null lists become empty ones, so enc and the entry builders can iterate without null
        // checks.
        this.presetAffixes = presetAffixes == null ? List.of() : presetAffixes;
        this.affixList = affixList == null ? List.of() : affixList;
        // A missing or blank permission becomes BLACKLIST; KEEP is resolved
        // when the entry is written.
        this.affixPermission = (affixPermission == null || affixPermission.isBlank()) ? "BLACKLIST" : affixPermission;
    }

    /**
     * A removal ends after the flag; dec reads the rest only when the flag is false.
     */
    public void enc(FriendlyByteBuf buf) {
        buf.m_130085_(entity);
        buf.writeBoolean(remove);
        if (remove) return;

        // Each tier follows a presence boolean so a null bound survives the round trip.
        buf.writeBoolean(minTier != null);
        if (minTier != null) buf.writeInt(minTier);

        buf.writeBoolean(maxTier != null);
        if (maxTier != null) buf.writeInt(maxTier);

        buf.m_130130_(presetAffixes.size());
        for (String s : presetAffixes) buf.m_130070_(s);

        buf.m_130130_(affixList.size());
        for (String s : affixList) buf.m_130070_(s);

        buf.m_130070_(affixPermission);
    }

    public static MobCfgPacket dec(FriendlyByteBuf buf) {
        ResourceLocation entity = buf.m_130281_();
        boolean remove = buf.readBoolean();
        // Nothing else was sent for a removal, so defaults fill the remaining fields.
        if (remove) return new MobCfgPacket(entity, true, null, null, List.of(), List.of(), "BLACKLIST");

        Integer min = buf.readBoolean() ? ChampionConfigLimits.checkTier(buf.readInt(), ChampionConfigLimits.MAX_TIER) : null;
        Integer max = buf.readBoolean() ? ChampionConfigLimits.checkTier(buf.readInt(), ChampionConfigLimits.MAX_TIER) : null;

        // Each count is checked before it sizes a list, and each affix id as it is read; a bad
        // value throws and the packet is rejected.
        int np = ChampionConfigLimits.checkCount(buf.m_130242_(), ChampionConfigLimits.MAX_AFFIX_ENTRIES, "presetAffixes");
        List<String> pre = new ArrayList<>(np);
        for (int i = 0; i < np; i++) pre.add(ChampionConfigLimits.checkAffixId(buf.m_130277_()));

        int na = ChampionConfigLimits.checkCount(buf.m_130242_(), ChampionConfigLimits.MAX_AFFIX_ENTRIES, "affixList");
        List<String> pool = new ArrayList<>(na);
        for (int i = 0; i < na; i++) pool.add(ChampionConfigLimits.checkAffixId(buf.m_130277_()));

        // The permission string is checked as read; the constructor's blank-to-BLACKLIST rule also
        // applies afterwards.
        String perm = ChampionConfigLimits.checkPermission(buf.m_130277_());
        return new MobCfgPacket(entity, false, min, max, pre, pool, perm);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            try {
                ServerPlayer player = context.getSender();
                if (player == null) return;
                if (!EditPermission.mayEdit(player)) {
                    player.m_213846_(Component.m_237115_("co.msg.not_permitted"));
                    return;
                }
                MinecraftServer server = player.m_20194_();
                if (server == null) return;

                final String idStr = entity.toString();
                final String fileName = "champions-entities.toml";
                // Resolved once so the file write and the global record use the same permission
                // even when KEEP was sent.
                final String perm = effectivePermission();

                // Both bounds supplied and reversed is refused; a missing bound
                // is allowed.
                if (!remove && minTier != null && maxTier != null && minTier > maxTier) {
                    CalriLia.LOGGER.warn("refused a reversed tier range for {}: {}..{}", idStr, minTier, maxTier);
                    player.m_213846_(Component.m_237110_("co.msg.tier_range_invalid", String.valueOf(minTier), String.valueOf(maxTier)));
                    return;
                }

                try {
                    if (Config.persistMode() == PersistMode.DATAPACK) {
                        writeToDatapack(server, idStr, perm);
                    } else {
                        // The log says whether the target is the world's serverconfig or the
                        // instance config fallback.
                        Path target = ConfigPaths.primary(server, fileName);
                        CalriLia.LOGGER.info("writing {} to {} ({})", idStr, target,
                                ConfigPaths.isWorldScoped(server, fileName) ? "world serverconfig" : "instance config fallback");
                        // The entry is patched inside editInPlace; a removal passes a null
                        // fragment.
                        ConfigWriter.editInPlace(target, fileName,
                                fc -> applyEdit(fc, idStr, perm));
                        // Only this branch reloads here; the datapack branch applies its result
                        // through writeAndApply.
                        reloadChampions(server, fileName);
                    }
                } catch (DatapackRuntime.UnreadableException e) {
                    // An unreadable datapack gets its own message and stops before any rebuild or
                    // broadcast.
                    CalriLia.LOGGER.error("refused a datapack edit for {}: {}", idStr, e.getMessage());
                    player.m_213846_(Component.m_237115_("co.msg.datapack_unreadable"));
                    return;
                } catch (Throwable e) {
                    CalriLia.LOGGER.error("failed to persist {} for {}", fileName, idStr, e);
                    player.m_213846_(Component.m_237110_("co.msg.failed", String.valueOf(e.getMessage())));
                    return;
                }

                // Reached only after a successful write, so clients are told of the new state only
                // when it was persisted.
                MobSet.rebuild();
                CfgNet.broadcastMobsTo(server);
                CfgNet.broadcastEntitiesTo(server);

                // Each edit is added to or removed from the global record on its own.
                String globalNote;
                // Unlike the loot packet, these notes are plain text, not translation keys, since
                // they are sent as literal components.
                if (!Config.applyGlobally()) {
                    globalNote = "not recorded for future worlds (applyGlobally is off)";
                } else {
                    try {
                        // Each edit is applied to the global record alone: a removal drops this
                        // id, a save records the same entry that was just written.
                        if (remove) {
                            GlobalStore.recordRemoval(idStr);
                        } else {
                            GlobalStore.recordEntity(
                                    TomlEntries.entityEntry(idStr, minTier, maxTier, presetAffixes, affixList, perm));
                        }
                        globalNote = "recorded for future worlds";
                    } catch (Throwable t) {
                        CalriLia.LOGGER.error("the edit for {} was saved to this world but could not be recorded for future worlds", idStr, t);
                        globalNote = "NOT recorded for future worlds: " + t;
                    }
                }

                player.m_213846_(remove
                        ? Component.m_237110_("co.msg.removed", idStr)
                        : Component.m_237110_("co.msg.saved", idStr));

                // A removal reports the settings note read for the entity; a save describes the
                // outcome from the submitted values.
                String outcome = remove
                        ? "removed; " + SettingsCheck.read(entity).note()
                        : SettingsCheck.describeOutcome(entity, minTier, maxTier, presetAffixes, affixList);
                CalriLia.LOGGER.info("champions-entities edit for {} -> {} ({})", idStr, outcome, globalNote);
                player.m_213846_(Component.m_237113_("  " + outcome));
                player.m_213846_(Component.m_237113_("  "
                        + globalNote));
            } catch (Throwable t) {
                // Anything the inner handlers did not catch.
                CalriLia.LOGGER.error("an entity config save failed", t);
            }
        });
        context.setPacketHandled(true);
    }

    /**
     * Patches or removes this entity's entry in the datapack document and
     * applies the result.
     */
    private void writeToDatapack(MinecraftServer server, String idStr, String perm) throws IOException {
        // The document is read for writing, and its ranks are carried over unchanged into the new
        // document.
        PackDocument doc = DatapackRuntime.readForWrite(server).document();
        Map<String, Object> fragment = remove ? null
                : TomlEntries.entityEntry(idStr, minTier, maxTier, presetAffixes, affixList, perm);

        // The fragment is null for a removal, so the entity list is patched or has this entry
        // removed.
        List<Map<String, Object>> entities = TomlEntries.upsert(doc.entities(), idStr, fragment);

        String report = DatapackRuntime.writeAndApply(server, new PackDocument(entities, doc.ranks()));
        CalriLia.LOGGER.info("datapack entity edit for {}: {}", idStr, report);
    }

    /**
     * Builds the same fragment as the datapack path, so both persist modes write identical
     * entries.
     */
    private void applyEdit(CommentedFileConfig fc, String idStr, String perm) {
        Map<String, Object> fragment = remove ? null
                : TomlEntries.entityEntry(idStr, minTier, maxTier, presetAffixes, affixList, perm);
        TomlFileEdit.upsertEntity(fc, idStr, fragment);
    }

    /**
     * Swaps the KEEP sentinel for the entity's existing permission.
     */
    private String effectivePermission() {
        return resolvePermission(entity, affixPermission);
    }

    /**
     * The permission this entry will actually be written with: what the UI asked
     * for unless it asked for KEEP, in which case the entity's current permission,
     * or BLACKLIST when there is none to read.
     */
    static String resolvePermission(ResourceLocation entity, String requested) {
        // Any value other than KEEP is returned as sent.
        if (!"KEEP".equals(requested)) return requested;

        try {
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(entity);
            // An id with no registered entity type has nothing to read, so the default applies.
            if (type == null) {
                return "BLACKLIST";
            }
            Optional<EntityManager.EntitySettings> settings = EntityManager.getSettings(type);
            if (settings == null || settings.isEmpty()) return "BLACKLIST";
            // Reads Champions' current permission through the accessor mixin on its settings
            // object.
            ConfigEnums.Permission current = ((EntitySettingsAccessor) settings.get()).getAffixPermission();
            return current == null ? "BLACKLIST" : current.name();
        } catch (Throwable t) {
            // Any failure while reading falls back to BLACKLIST and logs that this may widen the
            // permitted affixes.
            CalriLia.LOGGER.warn("could not read the existing affix permission for {}; using BLACKLIST, which may widen this entity's permitted affixes", entity, t);
            return "BLACKLIST";
        }
    }

    /**
     * Reloads Champions' entity settings from the edited file.
     */
    static void reloadChampions(MinecraftServer server, String fileName) {
        // Used by the TOML branch of handle after the file has been edited.
        ChampionReload.entities(server, fileName);
    }
}
