/*
 * Validates a batch, persists it either to the datapack or to the primary entities file, then
 * optionally mirrors it to the global store. Only after that does it rebuild MobSet and broadcast
 * the mob and entity data. Entries are resolved once into Resolved records, and both persistence
 * paths and the global write read those records. A persistence failure returns early with failed
 * set, so nothing is rebuilt or broadcast. A global-store failure is only logged, because this
 * world's save has already succeeded.
 */
package dev.calrilia.network;

import dev.calrilia.CalriLia;
import dev.calrilia.Config;
import dev.calrilia.MobSet;
import dev.calrilia.config.ConfigPaths;
import dev.calrilia.config.ConfigWriter;
import dev.calrilia.config.DatapackRuntime;
import dev.calrilia.config.GlobalStore;
import dev.calrilia.config.PackDocument;
import dev.calrilia.config.PersistMode;
import dev.calrilia.config.TomlEntries;
import dev.calrilia.config.TomlFileEdit;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

/**
 * Applies a batch of per-entity settings from one {@link BatchMobCfgPacket} in a single pass:
 *
 * <ul>
 *   <li><b>file:</b> one edit and one reload cover the whole batch.</li>
 *   <li><b>datapack:</b> one rewrite of the entities carries every entry, applied once.</li>
 * </ul>
 *
 * <p>The caller has already checked the editing permission.
 */
final class BatchApply {

    /**
     * What the caller reports back to the player. {@code refused} counts entries dropped before
     * the edit - a reversed tier range - so a partial save is never mistaken for a full one.
     */
    record Result(int applied, int refused, boolean failed, boolean removed) {
    }

    private BatchApply() {}

    static Result apply(MinecraftServer server, List<BatchMobCfgPacket.Entry> entries) {
        // This one name locates the primary config file and also names the file that Champions is
        // asked to reload.
        final String file = "champions-entities.toml";
        List<Resolved> resolved = new ArrayList<>(entries.size());
        int refused = 0;
        for (BatchMobCfgPacket.Entry e : entries) {
            // The check covers only non-removals with both bounds set. For example, min 3 and max
            // 1 is refused, while min 3 with no max passes.
            if (!e.remove() && e.minTier() != null && e.maxTier() != null
                    && e.minTier() > e.maxTier()) {
                CalriLia.LOGGER.warn(
                        "refused a reversed tier range in a batch entry for {}: {}..{}",
                        e.entity(), e.minTier(), e.maxTier());
                refused++;
                continue;
            }
            // The permission is resolved here, so the file, datapack and global writes all store
            // the same resolved value.
            resolved.add(new Resolved(e.entity().toString(), e.remove(), e.minTier(), e.maxTier(),
                    e.presetAffixes(), e.affixList(),
                    MobCfgPacket.resolvePermission(e.entity(), e.affixPermission())));
        }
        if (resolved.isEmpty()) {
            // This requires a non-empty list, since get(0) would throw otherwise; the packet
            // handler returns before calling on an empty batch. When every entry is refused,
            // nothing is written and applied is 0.
            return new Result(0, refused, false, entries.get(0).remove());
        }

        // The removed flag reported to the player comes from the first resolved entry alone, so a
        // mixed batch is described by that entry.
        boolean removal = resolved.get(0).remove();
        try {
            if (Config.persistMode() == PersistMode.DATAPACK) {
                writeToDatapack(server, resolved);
            } else {
                Path primary = ConfigPaths.primary(server, file);
                ConfigWriter.editInPlace(primary, file, fc -> {
                    for (Resolved r : resolved) {
                        Map<String, Object> replacement = r.remove() ? null
                                : TomlEntries.entityEntry(r.id(), r.minTier(), r.maxTier(),
                                        r.presetAffixes(), r.affixList(), r.permission());
                        // A null replacement deletes the entity's entry, and a map replaces or
                        // adds it. All entries share one in-place edit.
                        TomlFileEdit.upsertEntity(fc, r.id(), replacement);
                    }
                });
                // One reload for the whole batch, not one per entry.
                MobCfgPacket.reloadChampions(server, file);
            }
        } catch (DatapackRuntime.UnreadableException e) {
            CalriLia.LOGGER.error("refused a batch datapack edit: {}", e.getMessage());
            // An unreadable datapack is refused before anything is written, so zero entries are
            // reported as applied.
            return new Result(0, refused, true, removal);
        } catch (Throwable t) {
            CalriLia.LOGGER.error("failed to persist a batch of {} entries",
                    resolved.size(), t);
            return new Result(0, refused, true, removal);
        }
        // This runs only after this world's save succeeded; an early return skips it otherwise.
        if (Config.applyGlobally()) {
            try {
                // One write covers the whole batch, like the file path's single edit.
                List<Map<String, Object>> upserts = new ArrayList<>();
                List<String> removals = new ArrayList<>();
                for (Resolved r : resolved) {
                    if (r.remove()) {
                        removals.add(r.id());
                    } else {
                        upserts.add(TomlEntries.entityEntry(r.id(), r.minTier(), r.maxTier(),
                                r.presetAffixes(), r.affixList(), r.permission()));
                    }
                }
                GlobalStore.recordEntities(upserts, removals);
            } catch (Throwable t) {
                CalriLia.LOGGER.error(
                        "a batch of {} entries was saved to this world but could not be recorded for future worlds",
                        resolved.size(), t);
            }
        }
        // These calls are reached only on success, so the rebuilt mob set and broadcasts reflect
        // data that was actually saved.
        MobSet.rebuild();
        CfgNet.broadcastMobsTo(server);
        CfgNet.broadcastEntitiesTo(server);
        return new Result(resolved.size(), refused, false, removal);
    }

    /** A validated entry with its id and permission resolved. */
    private record Resolved(String id, boolean remove, Integer minTier, Integer maxTier,
                            List<String> presetAffixes, List<String> affixList, String permission) {
    }

    private static void writeToDatapack(MinecraftServer server,
                                        List<Resolved> resolved) throws IOException {
        // An UnreadableException thrown here propagates to apply's catch, where it is reported as
        // a refused datapack edit.
        PackDocument existing = DatapackRuntime.readForWrite(server).document();
        List<Map<String, Object>> merged = existing.entities();
        for (Resolved r : resolved) {
            Map<String, Object> replacement = r.remove() ? null
                    : TomlEntries.entityEntry(r.id(), r.minTier(), r.maxTier(),
                            r.presetAffixes(), r.affixList(), r.permission());
            // Each upsert returns a new list, so every entry works on the result of the earlier
            // ones, including any earlier entry with the same id.
            merged = TomlEntries.upsert(merged, r.id(), replacement);
        }
        // Only the entities are replaced; the ranks are carried over from the document that was
        // read.
        String summary = DatapackRuntime.writeAndApply(server,
                new PackDocument(merged, existing.ranks()));
        CalriLia.LOGGER.info("datapack batch edit of {} entries: {}",
                resolved.size(), summary);
    }
}
