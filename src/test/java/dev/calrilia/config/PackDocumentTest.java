/*
 * Tests PackDocument's JSON handling in both directions. Parsing broken input reports it as
 * incomplete, yet returns every entry read in full before the break. Writing depends on the keys
 * and values, not on the map's insertion order. The written JSON parses back to equal maps, with
 * whole numbers as Integers and fractions as Doubles.
 */
package dev.calrilia.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PackDocumentTest {

    @Test
    void malformedFileGivesItsCompleteEntriesOnly() {
        // The third entry is cut off after "maxTier":, so only the zombie and skeleton entries
        // come back.
        String json = "{\"entities\": [\n"
                + "  {\"entity\": \"minecraft:zombie\", \"maxTier\": 2},\n"
                + "  {\"entity\": \"minecraft:skeleton\", \"minTier\": 1},\n"
                + "  {\"entity\": \"minecraft:spider\", \"maxTier\": \n";
        PackDocument.Parsed parsed = PackDocument.parse(json);
        assertFalse(parsed.complete());
        assertEquals(List.of(
                Map.of("entity", "minecraft:zombie", "maxTier", 2),
                Map.of("entity", "minecraft:skeleton", "minTier", 1)), parsed.entries());

        // A non-object element in the array makes the document incomplete, and so does text after
        // the closing brace.
        assertFalse(PackDocument.parse("{\"ranks\": [{\"tier\": 1}, 7]}").complete());
        assertFalse(PackDocument.parse("{\"ranks\": [{\"tier\": 1}]} trailing").complete());
    }

    @Test
    void jsonIsDeterministicAndReadsBackAsWritten() {
        // Same keys and values as backward, inserted in the opposite order; equal output shows the
        // writer sets the key order itself.
        Map<String, Object> forward = new LinkedHashMap<>();
        forward.put("entity", "minecraft:zombie");
        forward.put("maxTier", 3);
        // A quote and a backslash check that escaping survives a write and a parse.
        forward.put("affixList", List.of("champions:molten", "quote\"and\\slash"));
        Map<String, Object> backward = new LinkedHashMap<>();
        backward.put("affixList", List.of("champions:molten", "quote\"and\\slash"));
        backward.put("maxTier", 3);
        backward.put("entity", "minecraft:zombie");
        Map<String, Object> rank = TomlEntries.rankEntry(1, 2, 3, 4, "#FFAA00", List.of("minecraft:speed;1"), List.of());
        // rankEntry returns a mutable map, so an extra chance key can be added.
        rank.put("chance", 0.25);

        PackDocument a = new PackDocument(List.of(forward), List.of(rank));
        PackDocument b = new PackDocument(List.of(backward), List.of(rank));
        assertEquals(a.entitiesJson(), b.entitiesJson());

        PackDocument.Parsed entities = PackDocument.parse(a.entitiesJson());
        PackDocument.Parsed ranks = PackDocument.parse(a.ranksJson());
        // The chance reads back as a Double, the whole numbers as Integers.
        assertEquals(List.of(rank), ranks.entries());
        // Writing the parsed entries again reproduces the same JSON text.
        assertEquals(a.entitiesJson(), new PackDocument(entities.entries(), List.of()).entitiesJson());
    }
}
