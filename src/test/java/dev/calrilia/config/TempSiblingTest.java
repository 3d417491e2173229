package dev.calrilia.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class TempSiblingTest {

    @Test
    void tempFileSitsBesideItsTargetAsToml() {
        Path target = Path.of("world", "serverconfig", "champions-ranks.toml");
        Path temp = TempSibling.beside(target);
        assertEquals(target.getParent(), temp.getParent());
        assertNotEquals(target, temp);
        String name = temp.getFileName().toString();
        assertTrue(name.endsWith(".toml"));
        // Not a backup of the target: backups are named <name>.*.bak.
        assertFalse(name.startsWith("champions-ranks.toml.") && name.endsWith(".bak"));
        assertNull(TempSibling.beside(Path.of("champions-ranks.toml")));
    }
}
