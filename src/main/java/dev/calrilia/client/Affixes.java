package dev.calrilia.client;

import dev.calrilia.CalriLia;
import dev.calrilia.compat.AffixCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.language.I18n;

import top.theillusivec4.champions.Champions;

/**
 * Lists affix ids and resolves their display names for the pickers.
 *
 * <p>We prefer Champions' own {@code AffixRegistry} (2.1.10+), falling back to the affix API when the
 * registry yields nothing. The list is cached until {@link #invalidate()}.</p>
 *
 * <p>Display names come from Champions' lang ({@code affix.champions.<path>}) rather than being
 * derived from the id.</p>
 */
public final class Affixes {
    /**
     * null means the ids are not computed yet; it is only read or written inside the synchronized
     * methods.
     */
    private static List<String> cachedIds;

    private Affixes() {}

    /** Every affix id, sorted. Computed once and cached. */
    public static synchronized List<String> allIds() {
        if (cachedIds != null) return cachedIds;
        List<String> ids = new ArrayList<>();
        collectFromRegistry(ids);
        // The two sources are never merged: the API is used only when the registry gives no ids at
        // all.
        if (ids.isEmpty()) collectFromAffixApi(ids);
        ids.sort(String::compareToIgnoreCase);
        // Callers share this cached list, and the copy cannot be modified.
        cachedIds = List.copyOf(ids);
        return cachedIds;
    }

    /** {@code AffixRegistry.getRegistry().getEntries()} — present from Champions 2.1.10 on. */
    private static void collectFromRegistry(List<String> ids) {
        try {
            Class<?> registryClass = Class.forName("top.theillusivec4.champions.api.AffixRegistry");
            Method getRegistry = registryClass.getMethod("getRegistry");
            Object registry = getRegistry.invoke(null);
            if (registry == null) return;
            Method getEntries = registry.getClass().getMethod("getEntries");
            Object entries = getEntries.invoke(registry);
            // A result that is not iterable leaves the list empty, which sends allIds to the affix
            // API instead.
            if (!(entries instanceof Iterable<?> iterable)) return;
            for (Object entry : iterable) {
                try {
                    Method getKey = entry.getClass().getMethod("getKey");
                    Object key = getKey.invoke(entry);
                    Method location = key.getClass().getMethod("location");
                    ids.add(String.valueOf(location.invoke(key)));
                } catch (Throwable ignored) {
                    // Skip entries we cannot read rather than aborting the whole list.
                }
            }
        } catch (Throwable t) {
            // AffixRegistry only exists from Champions 2.1.10, so on older versions we fall back to
            // the affix API. That is an expected absence, not a problem — keep it at debug so it
            // does not read as an error in the logs.
            CalriLia.LOGGER.debug(
                    "AffixRegistry unavailable (expected before Champions 2.1.10); falling back to the affix API", t);
        }
    }

    /** {@code Champions.API.getAffixes()} — the fallback when the registry lists nothing. */
    private static void collectFromAffixApi(List<String> ids) {
        try {
            List<?> affixes = Champions.API.getAffixes();
            if (affixes == null) return;
            for (Object affix : affixes) {
                try {
                    String id = AffixCompat.idOf(affix);
                    // Entries without an id are skipped.
                    if (!id.isEmpty()) ids.add(id);
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable t) {
            // Logged at warn here because, with both sources failing, the picker has no affixes at
            // all.
            CalriLia.LOGGER.warn("could not list affixes from the Champions API", t);
        }
    }

    /** Forgets the cached list so the next call re-reads the registry. */
    public static synchronized void invalidate() {
        // Nothing is reloaded here; the next allIds call reads the sources again.
        cachedIds = null;
    }

    /**
     * The display name for an affix. Reads the lang entry {@code affix.champions.<name>} for the id
     * with any {@code champions:} prefix removed, and falls back to that name when no entry exists.
     */
    public static String name(String affixId) {
        if (affixId == null) return "";
        // "champions:example" becomes "example" and the key "affix.champions.example"; an id with
        // another namespace keeps it whole in the key.
        String shortName = affixId.startsWith("champions:") ? affixId.substring("champions:".length()) : affixId;
        String key = "affix.champions." + shortName;
        String translated = I18n.m_118938_(key, new Object[0]);
        // When no entry exists, I18n returns the key itself, and that is how a missing entry is
        // detected.
        return translated.equals(key) ? shortName : translated;
    }

    /** Matches an already lower-cased query against both the id and the display name. */
    public static boolean matches(String affixId, String lowerCaseQuery) {
        // An empty query matches every id; a query with capitals never matches, because both sides
        // are lower-cased first.
        if (lowerCaseQuery.isEmpty()) return true;
        return affixId.toLowerCase().contains(lowerCaseQuery)
                || name(affixId).toLowerCase().contains(lowerCaseQuery);
    }
}
