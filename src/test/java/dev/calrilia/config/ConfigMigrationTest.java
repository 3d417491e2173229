package dev.calrilia.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ConfigMigrationTest {

    @Test
    void legacySettingsAreCarriedIntoTheNewLayout() {
        Map<String, Object> legacy = new LinkedHashMap<>();
        legacy.put("enabled", false);
        legacy.put("mode", "strict");
        legacy.put("mobInclude", List.of("minecraft:pig"));
        legacy.put("bossCap", 9);
        legacy.put("persistMode", "SOMEWHERE");
        legacy.put("entitySignalProbe", true);

        ConfigMigration.Plan plan = ConfigMigration.diagnose(legacy);
        assertFalse(plan.unchanged());
        // bossCap clamped, persistMode defaulted, entitySignalProbe dropped.
        assertEquals(3, plan.notes().size(), plan.notes().toString());

        String text = ConfigMigration.render(plan);
        CommentedConfig rendered = TomlFormat.instance().createParser().parse(text);
        assertEquals(Set.of("detection", "persistence", "boss", "editor"), rendered.valueMap().keySet());
        assertTrue(text.indexOf("[detection]") < text.indexOf("[persistence]")
                && text.indexOf("[persistence]") < text.indexOf("[boss]")
                && text.indexOf("[boss]") < text.indexOf("[editor]"), text);
        assertEquals(false, rendered.get("detection.enabled"));
        assertEquals("STRICT", rendered.get("detection.mode"));
        assertEquals(List.of("minecraft:pig"), rendered.get("detection.mobInclude"));
        assertEquals(5, (int) rendered.get("boss.bossCap"));
        assertEquals("TOML", rendered.get("persistence.persistMode"));
        assertEquals(true, rendered.get("editor.opOnlyEditor"));
        assertEquals(4, ((List<?>) rendered.get("boss.bossList")).size());
    }

    @Test
    void onlyDefaultsOrUnknownKeysMeanNothingToCarry() {
        assertTrue(ConfigMigration.diagnose(Map.of()).unchanged());
        assertTrue(ConfigMigration.diagnose(Map.of("enabled", true, "bossCap", 2, "oldKey", 1)).unchanged());
    }
}
