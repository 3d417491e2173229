/*
 * Checks ConfigWriter.editInPlace in a temporary directory. The first edit of a missing file
 * returns null and creates no backup folder. A later edit copies the old contents into a backup,
 * keeps only the ten newest backups of that file name, and writes the new contents. An edit that
 * throws leaves the file unchanged and leaves no temporary sibling behind.
 */
package dev.calrilia.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigWriterTest {

    private static final String FILE = "champions-entities.toml";

    @TempDir
    Path dir;

    /**
     * File names are sorted so the comparison with the sorted expected list does not depend on the
     * directory's listing order; the stream is closed by try-with-resources.
     */
    private List<String> backups() throws Exception {
        try (Stream<Path> list = Files.list(dir.resolve(ConfigPaths.BACKUP_DIR))) {
            return list.map(p -> p.getFileName().toString()).sorted().toList();
        }
    }

    @Test
    void eachEditKeepsTheTenNewestBackupsOfItsOwnFile() throws Exception {
        Path target = dir.resolve(FILE);
        assertNull(ConfigWriter.editInPlace(target, FILE, c -> c.set("n", 0)));
        assertFalse(Files.exists(dir.resolve(ConfigPaths.BACKUP_DIR)));

        Path backupDir = Files.createDirectories(dir.resolve(ConfigPaths.BACKUP_DIR));
        List<String> old = new ArrayList<>();
        // Twelve backups of FILE, i from 10 to 21, stamped 000010 to 000021.
        for (int i = 10; i < 22; i++) {
            old.add(FILE + ".20200101-0000" + i + ".bak");
            Files.writeString(backupDir.resolve(old.get(old.size() - 1)), "old");
        }
        // This name begins with FILE but belongs to another file, so pruning must not count it or
        // remove it.
        Files.writeString(backupDir.resolve(FILE + "x.20200101-000000.bak"), "another file's");

        Path backup = ConfigWriter.editInPlace(target, FILE, c -> c.set("n", 1));

        assertEquals("n = 0\n", Files.readString(backup));
        // The new backup makes thirteen; keeping ten drops the three oldest (indices 0 to 2) and
        // keeps indices 3 to 11 plus the new one.
        List<String> kept = new ArrayList<>(old.subList(3, 12));
        kept.add(backup.getFileName().toString());
        kept.add(FILE + "x.20200101-000000.bak");
        kept.sort(null);
        assertEquals(kept, backups());
        assertEquals("n = 1\n", Files.readString(target));
    }

    @Test
    void aFailedEditLeavesTheFileAndNoTemporaryCopy() throws Exception {
        Path target = dir.resolve(FILE);
        Files.writeString(target, "n = 0\n");
        assertThrows(IllegalStateException.class, () -> ConfigWriter.editInPlace(target, FILE, c -> {
            c.set("n", 1);
            throw new IllegalStateException("refused");
        }));
        assertEquals("n = 0\n", Files.readString(target));
        // TempSibling.beside gives the temporary path kept beside the target, which must not exist
        // after the failure.
        assertFalse(Files.exists(TempSibling.beside(target)));
    }
}
