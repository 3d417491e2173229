package dev.calrilia.command;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calrilia.testing.Play;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** /calrilia as a player types it in chat. No entity is summoned here, so every type is unobserved. */
class ChampionsCommandTest {

    @TempDir
    static Path game;

    static Host start(int permission) {
        return Play.start(game, new Host.Options("world", permission, false, true));
    }

    @Test
    void anOperatorAsksWhyAndForTheRules() {
        Host host = start(2);
        try {
            assertEquals(List.of("Champions Optimization", "/calrilia why <id | name>",
                    "  explains one entity's eligibility rule by rule, and under every mode",
                    "/calrilia rules", "  prints the rule order each mode enables"), host.command("/calrilia"));

            // An iron golem no one has seen: only its attributes are known, and the modes disagree.
            List<String> why = host.command("/calrilia why minecraft:iron_golem");
            assertEquals("--- minecraft:iron_golem ---", why.get(0));
            assertTrue(why.containsAll(List.of(
                    "  category: MISC",
                    "  attributes: MAX_HEALTH=true  ATTACK_DAMAGE=true  FOLLOW_RANGE=true",
                    "  in champion set: yes",
                    "ELIGIBLE  [attack-damage]  tier: heuristic",
                    "    STRICT: not eligible  [fallthrough]",
                    "    BALANCED (current): eligible  [attack-damage]",
                    "    PERMISSIVE: eligible  [attack-damage]")), String.join("\n", why));

            List<String> rules = host.command("/calrilia rules");
            assertEquals(List.of("Rule precedence (first match wins):", "  STRICT:",
                    "    1. not-living", "    2. all-mobs", "    3. excluded-entity", "    4. included-entity",
                    "    5. excluded-namespace", "    6. included-namespace", "    7. deny-tag", "    8. force-tag",
                    "    9. tamable", "    10. not-a-mob", "    11. monster-category", "    12. neutral-mob",
                    "    13. follow-range-signal", "  BALANCED:"), rules.subList(0, 16));
            assertEquals(List.of("  PERMISSIVE:", "    1. not-living"), rules.subList(31, 33));
            assertEquals(List.of("    15. class-hierarchy", "    16. follow-range-signal"),
                    rules.subList(rules.size() - 2, rules.size()));

            assertEquals(List.of("No entity type matches 'foo:bar'."), host.command("/calrilia why foo:bar"));
        } finally {
            host.stop();
        }
    }

    @Test
    void aPlayerBelowLevelTwoCannotRunThem() {
        Host host = start(1);
        try {
            // The one permission check sits on /calrilia itself, so why and rules are refused with it.
            List<String> reply = host.command("/calrilia why minecraft:zombie");
            // Brigadier's refusal, whichever way it words it; none of the command's own lines.
            assertTrue(reply.size() == 1
                            && reply.get(0).matches("(You do not have permission|Unknown or incomplete command).*"),
                    reply.toString());
        } finally {
            host.stop();
        }
    }

    /** The id first, then a path (any case), then a display name part that only one entity has. */
    @Test
    void whyFindsAnEntityByIdPathOrName() {
        Host host = start(2);
        try {
            assertAll(
                    () -> assertEquals("--- minecraft:zombie ---", header(host, " minecraft:zombie ")),
                    // "Item" and "Item Frame" both contain the name, but the path match comes first.
                    () -> assertEquals("--- minecraft:item ---", header(host, "ITEM")),
                    () -> assertEquals("--- minecraft:iron_golem ---", header(host, "Iron Golem")),
                    // Zombie and Zombified Piglin
                    () -> assertEquals("No entity type matches 'Zomb'.", header(host, "Zomb")));
        } finally {
            host.stop();
        }
    }

    static String header(Host host, String query) {
        return host.command("/calrilia why " + query).get(0);
    }
}
