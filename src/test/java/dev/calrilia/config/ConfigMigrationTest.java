package dev.calrilia.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ConfigMigrationTest {

    @Test
    void anInvalidValueAndAnUnknownKeyAreNotedAndLeaveNothingToCarry() {
        // persistMode falls back to its default, oldKey is dropped, and bossCap is the default.
        ConfigMigration.Plan plan = ConfigMigration.diagnose(Map.of("persistMode", "SOMEWHERE", "bossCap", 2,
                "oldKey", 1));
        assertEquals(2, plan.notes().size(), plan.notes().toString());
        assertTrue(plan.unchanged());
    }
}
