package dev.calrilia;

import dev.calrilia.detect.HostilityTags;
import dev.calrilia.detect.MinecraftFactSource;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The set of Champion-eligible entity types.
 *
 * <p>On the server it is built by a full detection scan ({@link Scanner}) and
 * rebuilt on the lifecycle triggers that call {@link #rebuild}. The client
 * answers from a set mirrored from the server. Any other context (the client
 * before its set arrives, or no server set built yet) decides per type at
 * first query and caches the result.
 */
public final class MobSet {
    /** Server-side snapshot; {@code null} until built / when cleared. */
    private static volatile Set<ResourceLocation> eligible = null;

    /** Client-side set mirrored from the server; {@code null} until received. */
    private static volatile Set<ResourceLocation> clientEligible = null;

    /** Per-type cache for the on-demand fallback. */
    private static final ConcurrentHashMap<ResourceLocation, Boolean> fallback = new ConcurrentHashMap<>();

    /**
     * The live server this set was last built against; {@code null} off-server.
     * Also decides whether {@link #is} may answer from the client mirror.
     */
    private static volatile MinecraftServer minecraftServer;

    /**
     * Input fingerprint of the last completed rebuild, or {@code null} when a
     * rescan is due regardless. A rescan is skipped while this stays equal.
     */
    private static volatile String lastRebuildKey;

    private MobSet() {}

    // ===================================================================== //
    //  Lifecycle (server)
    // ===================================================================== //

    /** Called with the server on start, and with {@code null} on stop, which clears the set. */
    public static void server(MinecraftServer server) {
        // On stop, clearing the key forces the next start to rescan even if its inputs look the
        // same.
        minecraftServer = server;
        if (server == null) {
            eligible = null;
            fallback.clear();
            lastRebuildKey = null;
        }
    }

    /** The live server, or {@code null} when none is running. */
    public static MinecraftServer serverOrNull() {
        return minecraftServer;
    }

    /**
     * Rebuild the server set from config and the current registry. The scanner
     * state is always refreshed, but the registry scan is skipped when no
     * affecting input changed (see {@link #rebuildKey}). The swap is a single
     * volatile write, so a concurrent query always reads a complete set.
     */
    public static void rebuild() {
        // Must run before the key is built. The key includes Scanner.settings().fingerprint(),
        // which reflects only the refreshed state.
        Scanner.refresh();
        final String key = rebuildKey();
        if (key.equals(lastRebuildKey)) {
            CalriLia.LOGGER.debug("skipping the detection rescan: nothing affecting it has changed");
            return;
        }
        final Set<ResourceLocation> computed = Scanner.scanAll();
        // The new set is published before the fallback is cleared. Once it is non-null, is() never
        // reads the fallback.
        eligible = computed;
        fallback.clear();
        lastRebuildKey = key;
        CalriLia.LOGGER.info("detection scan complete: {} of {} entity types are Champion-eligible",
            computed.size(), ForgeRegistries.ENTITY_TYPES.getValues().size());
    }

    /** Forces the next {@link #rebuild} to rescan even if its key is unchanged. */
    public static void invalidate() {
        lastRebuildKey = null;
    }

    /**
     * Everything the server set is derived from, compressed to an equality
     * key: server presence, the deny-tag switch with the hostility tag
     * fingerprint behind it, the fact source's observation count, and the
     * detection settings' fingerprint.
     */
    private static String rebuildKey() {
        // Produces a key shaped like "server|true|<tags>|12|<settings>". With the deny tag off,
        // the tag slot is "-", so tag changes alone do not trigger a rescan. A new observation
        // count does.
        return (minecraftServer != null ? "server" : "noserver")
            + "|" + Config.useDenyTag
            + "|" + (Config.useDenyTag ? HostilityTags.fingerprint() : "-")
            + "|" + MinecraftFactSource.observationCount()
            + "|" + Scanner.settings().fingerprint();
    }

    // ===================================================================== //
    //  Lifecycle (client)
    // ===================================================================== //

    /** Mirror the server's set on the client. */
    public static void client(Set<ResourceLocation> ids) {
        clientEligible = ids;
        // Fallback entries computed before the mirror arrived are dropped, so they cannot answer
        // once the mirror is cleared again.
        fallback.clear();
    }

    /** Clear the mirrored set. */
    public static void clientClear() {
        clientEligible = null;
        fallback.clear();
    }

    // ===================================================================== //
    //  Query
    // ===================================================================== //

    /** {@code true} when entities of this type are Champion-eligible. */
    public static boolean is(EntityType<?> type) {
        if (!Config.enabled || type == null) {
            return false;
        }
        final ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(type);
        // Types with no registry key are never eligible.
        if (id == null) {
            return false;
        }

        final Set<ResourceLocation> clientSnapshot = clientEligible;
        // The mirror is used only when this process runs no server. On an integrated server the
        // server's own set wins.
        if (minecraftServer == null && clientSnapshot != null) {
            // Client mirror of the server-authoritative set
            return clientSnapshot.contains(id);
        }

        final Set<ResourceLocation> serverSnapshot = eligible;
        if (serverSnapshot != null) {
            return serverSnapshot.contains(id);
        }

        // No set available yet: decide on demand
        return fallback.computeIfAbsent(id, key -> {
            final EntityType<?> resolved = ForgeRegistries.ENTITY_TYPES.getValue(key);
            return resolved != null && Scanner.hostile(resolved);
        });
    }

    /** A fresh copy of the server set, or an empty set when none has been built. */
    public static Set<ResourceLocation> snapshot() {
        final Set<ResourceLocation> current = eligible;
        // A copy, so callers cannot change the set that queries read.
        return current == null ? Collections.emptySet() : new HashSet<>(current);
    }
}
