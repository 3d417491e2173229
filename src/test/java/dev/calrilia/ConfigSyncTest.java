package dev.calrilia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calrilia.config.PersistMode;
import dev.calrilia.detect.Mode;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * What a client connected to a remote server reads: the server's synced values win over the local
 * config until they are cleared on leaving, one field at a time.
 */
class ConfigSyncTest {

    private static final List<String> LOCAL_EXCLUDE = List.of("minecraft:armor_stand", "minecraft:painting",
            "minecraft:item_frame", "minecraft:leash_knot", "minecraft:player");

    @AfterEach
    void leave() {
        Config.clearSyncedSettings();
        Config.bake();
    }

    @Test
    void syncedValuesWinUntilClearedAndTheBakedOnesUntilTheNextBake() {
        Config.bake();
        Config.applySyncedSettings(false, false, true, false, Mode.STRICT,
                List.of("minecraft:zombie"), List.of("minecraft:cow"), List.of("modx"), List.of("mody"),
                true, true, "DATAPACK", false, 7);
        assertEquals(Mode.STRICT, Config.mode());
        // The cap is held to the spec's 0..5, in the getter and the baked field alike.
        assertEquals(5, Config.bossCap());
        assertEquals(5, Config.bossCap);
        assertEquals(PersistMode.DATAPACK, Config.persistMode());
        assertTrue(Config.allMobs());
        assertFalse(Config.applyGlobally());
        assertEquals(List.of("minecraft:zombie"), Config.snapshot().excludedEntities());
        assertEquals(List.of("mody"), Config.snapshot().includedNamespaces());
        // A bake (a local config reload) keeps the server's values.
        Config.bake();
        assertFalse(Config.enabled);
        assertEquals(5, Config.bossCap);

        Config.clearSyncedSettings();
        assertEquals(Mode.BALANCED, Config.mode());
        assertEquals(2, Config.bossCap());
        assertEquals(PersistMode.TOML, Config.persistMode());
        assertFalse(Config.allMobs());
        assertTrue(Config.applyGlobally());
        assertEquals(LOCAL_EXCLUDE, Config.snapshot().excludedEntities());
        // The baked fields keep the last synced values until the next bake.
        assertFalse(Config.enabled);
        Config.bake();
        assertTrue(Config.enabled);
        assertEquals(2, Config.bossCap);
    }

    @Test
    void aMissingModeKeepsTheLocalListsAndUnknownOrMissingValuesFallBack() {
        // Without a synced mode the detection snapshot is the local one, synced lists or not.
        Config.applySyncedSettings(true, true, false, true, null,
                List.of("minecraft:zombie"), null, null, null, false, false, "NOPE", true, -1);
        assertEquals(Mode.BALANCED, Config.snapshot().mode());
        assertEquals(LOCAL_EXCLUDE, Config.snapshot().excludedEntities());
        assertEquals(PersistMode.TOML, Config.persistMode());

        // With a mode, a list the server left out is empty rather than the local one.
        Config.applySyncedSettings(true, true, false, true, Mode.PERMISSIVE,
                null, null, null, null, false, false, null, true, 3);
        assertEquals(Mode.PERMISSIVE, Config.snapshot().mode());
        assertEquals(List.of(), Config.snapshot().excludedEntities());
        assertEquals(PersistMode.TOML, Config.persistMode());
    }

    @Test
    void theOpOnlyGateIsSyncedOnItsOwnAndClearedWithTheRest() {
        Config.applySyncedOpOnlyEditor(false);
        Config.applySyncedSettings(true, true, false, true, Mode.STRICT,
                List.of(), List.of(), List.of(), List.of(), false, false, "TOML", true, 2);
        assertFalse(Config.opOnlyEditor());
        Config.clearSyncedSettings();
        assertTrue(Config.opOnlyEditor());
    }
}
