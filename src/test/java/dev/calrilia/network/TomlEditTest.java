/*
 * Runs one game in the default TOML mode and checks batch saves, batch removal, an unregistered id
 * and a refused rank table. The results are read from the serverconfig files, their backups and
 * Champions' live settings. entry reads one entity table from the entities file through
 * Play.tables. backups lists the files in the calrilia-backups folder beside a config whose names
 * start with that file's name and a dot. Tests count backups before and after a send to show how
 * many a save wrote.
 */
package dev.calrilia.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calrilia.testing.Play;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

import top.theillusivec4.champions.common.config.ConfigEnums;
import top.theillusivec4.champions.common.util.EntityManager;

/**
 * What the server makes of a batch save and a refused rank table in the default TOML mode, beyond
 * the editor screens' own saves: a batch keeps each mob's permission, is written with one backup
 * and is removed whole; a refused rank table writes nothing; a save for an id that names no entity
 * type says so.
 */
class TomlEditTest {

    @TempDir
    static Path game;
    static Host host;
    static Path entities;
    static Path ranks;

    @BeforeAll
    static void start() {
        host = Play.start(game);
        Path serverconfig = game.resolve("saves/world/serverconfig");
        entities = serverconfig.resolve("champions-entities.toml");
        ranks = serverconfig.resolve("champions-ranks.toml");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    static ResourceLocation id(String id) {
        return new ResourceLocation(id);
    }

    /** The entry for an entity in the file, as plain values, or null. */
    static Map<String, Object> entry(String id) {
        // Matches on the entity key and returns the first table. A missing entry gives null, which
        // the removal checks rely on.
        return Play.tables(entities, "entities").stream().filter(t -> id.equals(t.get("entity"))).findFirst()
                .orElse(null);
    }

    static List<Path> backups(Path file) throws Exception {
        // Backups are kept in a sibling folder, not next to the file itself.
        Path dir = file.resolveSibling("calrilia-backups");
        // Before any save the folder may not exist yet, which counts as no backups rather than an
        // error.
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> list = Files.list(dir)) {
            // The dot after the file name keeps other configs' backups out of the count. The try
            // block closes the directory stream.
            return list.filter(p -> p.getFileName().toString().startsWith(file.getFileName() + ".")).toList();
        }
    }

    @Test
    void aBatchKeepsEachMobsPermissionIsBackedUpOnceAndIsRemovedWhole() throws Exception {
        // Gives spider a WHITELIST permission first, so the KEEP in the batch has something to
        // keep.
        Play.send(new MobCfgPacket(id("minecraft:spider"), false, 1, 2, new ArrayList<>(), new ArrayList<>(),
                "WHITELIST"));
        // Counted after the first save, so the check below measures the batch alone.
        int backupsBefore = backups(entities).size();

        // BatchEditScreen asks to keep each mob's permission.
        List<String> chat = Play.send(new BatchMobCfgPacket(List.of(
                new BatchMobCfgPacket.Entry(id("minecraft:spider"), false, 1, 3, new ArrayList<>(),
                        new ArrayList<>(List.of("champions:arctic")), "KEEP"),
                new BatchMobCfgPacket.Entry(id("minecraft:creeper"), false, 1, 3, new ArrayList<>(),
                        new ArrayList<>(List.of("champions:arctic")), "KEEP"))));

        assertEquals(List.of("Saved settings for 2 mobs."), chat);
        // Two mobs saved in one packet add exactly one backup.
        assertEquals(backupsBefore + 1, backups(entities).size());
        assertEquals("WHITELIST", entry("minecraft:spider").get("affixPermission"));
        // Creeper had no entry before, so KEEP leaves it with the BLACKLIST it is written with.
        assertEquals("BLACKLIST", entry("minecraft:creeper").get("affixPermission"));
        // The live settings agree with the file, not only the file's text.
        assertEquals(ConfigEnums.Permission.WHITELIST, host.call(() -> EntityManager.getSettings(
                ForgeRegistries.ENTITY_TYPES.getValue(id("minecraft:spider")))).orElseThrow().affixPermission);

        // Both entries have the removal flag set and null tiers. Both disappear from the file, and
        // creeper's live settings go with them.
        chat = Play.send(new BatchMobCfgPacket(List.of(
                new BatchMobCfgPacket.Entry(id("minecraft:spider"), true, null, null, new ArrayList<>(),
                        new ArrayList<>(), "KEEP"),
                new BatchMobCfgPacket.Entry(id("minecraft:creeper"), true, null, null, new ArrayList<>(),
                        new ArrayList<>(), "KEEP"))));
        assertEquals(List.of("Removed the settings of 2 mobs."), chat);
        assertNull(entry("minecraft:spider"));
        assertNull(entry("minecraft:creeper"));
        assertTrue(host.call(() -> EntityManager.getSettings(
                ForgeRegistries.ENTITY_TYPES.getValue(id("minecraft:creeper")))).isEmpty());
    }

    @Test
    void aSaveForAnUnregisteredIdReportsItNotRegistered() {
        List<String> chat = Play.send(new MobCfgPacket(id("foo:bar"), false, 1, 2, new ArrayList<>(),
                new ArrayList<>(), "BLACKLIST"));
        // The note is expected in the second chat line. The first line is not checked.
        assertTrue(chat.get(1).contains("(the entity type is not registered)"), chat.toString());
    }

    @Test
    void refusedRankTableIsReportedAndWritesNothing() throws Exception {
        // The file text and backup count before both sends. Neither may change.
        String before = Files.readString(ranks);
        int backupsBefore = backups(ranks).size();

        // Both ranks weigh 0, so the total is 0 and the whole table is refused, with the reason
        // given in the reply.
        List<String> chat = Play.send(new RankCfgPacket(new ArrayList<>(List.of(
                new RankCfgPacket.RankData(1, 1, 1, 0, "#FFFFFF", new ArrayList<>(), new ArrayList<>()),
                new RankCfgPacket.RankData(2, 2, 2, 0, "#FFFFFF", new ArrayList<>(), new ArrayList<>())))));
        assertEquals(List.of("Rank table refused, nothing was saved: "
                + "the rank weights add up to 0, so no rank could ever be drawn"), chat);

        // A negative weight does not even decode on the server: the channel logs it, the handler
        // never runs.
        Play.send(new RankCfgPacket(new ArrayList<>(List.of(
                new RankCfgPacket.RankData(1, 1, 1, -5, "#FFFFFF", new ArrayList<>(), new ArrayList<>())))));

        // This check alone covers the negative-weight send, since that send gives no reply for the
        // test to read.
        assertEquals(before, Files.readString(ranks));
        assertEquals(backupsBefore, backups(ranks).size());
    }
}
