/*
 * Tests TomlEntries.upsert and entityEntry. Upsert replaces an entry in its own position, appends
 * a new id and removes an id given null. It collapses duplicate ids to a single entry and returns
 * a new list without touching its immutable input. entityEntry omits a null minTier, turns a null
 * preset-affix list into an empty one and a null permission into BLACKLIST.
 */
package dev.calrilia.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TomlEntriesTest {

    private static Map<String, Object> entry(String id, int maxTier) {
        return TomlEntries.entityEntry(id, null, maxTier, List.of(), List.of(), "BLACKLIST");
    }

    @Test
    void upsertReplacesInPlaceAppendsAndRemoves() {
        List<Map<String, Object>> entries = List.of(entry("a:x", 1), entry("a:y", 1), entry("a:z", 1));

        // The a:y entry stays second, between a:x and a:z.
        List<Map<String, Object>> replaced = TomlEntries.upsert(entries, "a:y", entry("a:y", 4));
        assertEquals(List.of(entry("a:x", 1), entry("a:y", 4), entry("a:z", 1)), replaced);

        List<Map<String, Object>> appended = TomlEntries.upsert(entries, "a:w", entry("a:w", 2));
        assertEquals(List.of(entry("a:x", 1), entry("a:y", 1), entry("a:z", 1), entry("a:w", 2)), appended);

        List<Map<String, Object>> removed = TomlEntries.upsert(entries, "a:x", null);
        assertEquals(List.of(entry("a:y", 1), entry("a:z", 1)), removed);

        // The immutable input is left as it was.
        assertEquals(3, entries.size());
        assertEquals(entry("a:y", 1), entries.get(1));
    }

    @Test
    void upsertLeavesOneEntryPerId() {
        List<Map<String, Object>> entries = List.of(entry("a:x", 1), entry("a:x", 2));
        // Both a:x entries give way to the one replacement, and a null value removes both.
        assertEquals(List.of(entry("a:x", 3)), TomlEntries.upsert(entries, "a:x", entry("a:x", 3)));
        assertEquals(List.of(), TomlEntries.upsert(entries, "a:x", null));
    }

    @Test
    void anEntityEntryHoldsNoNulls() {
        // minTier, the preset-affix list and the permission are null here.
        Map<String, Object> entity = TomlEntries.entityEntry("a:x", null, 3, null, List.of("champions:molten"), null);
        assertFalse(entity.containsKey("minTier"));
        assertEquals(List.of(), entity.get("presetAffixes"));
        assertEquals("BLACKLIST", entity.get("affixPermission"));
    }
}
