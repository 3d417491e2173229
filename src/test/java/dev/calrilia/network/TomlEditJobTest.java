package dev.calrilia.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import dev.calrilia.testing.Play;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

import top.theillusivec4.champions.common.config.ConfigEnums;
import top.theillusivec4.champions.common.rank.Rank;
import top.theillusivec4.champions.common.rank.RankManager;
import top.theillusivec4.champions.common.util.EntityManager;

/**
 * The editor's saves in the default TOML mode: the packets EditMob, BatchEditScreen and the rank
 * screens send, handled by the server, as the player sees them in the world's files, in
 * Champions and in chat.
 */
class TomlEditJobTest {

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
    static Map<String, Object> entry(Path file, String id) {
        return tables(file, "entities").stream().filter(t -> id.equals(t.get("entity"))).findFirst().orElse(null);
    }

    static List<Map<String, Object>> tables(Path file, String key) {
        try (CommentedFileConfig config = CommentedFileConfig.of(file)) {
            config.load();
            List<UnmodifiableConfig> list = config.get(key);
            return list.stream().map(t -> Map.copyOf(t.valueMap())).toList();
        }
    }

    static Optional<EntityManager.EntitySettings> settings(String id) {
        return host.call(() -> EntityManager.getSettings(ForgeRegistries.ENTITY_TYPES.getValue(id(id))));
    }

    static List<Path> backups(Path file) throws Exception {
        Path dir = file.resolveSibling("calrilia-backups");
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> list = Files.list(dir)) {
            return list.filter(p -> p.getFileName().toString().startsWith(file.getFileName() + "."))
                    .sorted().toList();
        }
    }

    @Test
    void mobEditIsBackedUpSavedReloadedAndReportedAndDeleteTakesItOut() throws Exception {
        String before = Files.readString(entities);
        List<String> chat = Play.send(new MobCfgPacket(id("minecraft:zombie"), false, 2, 4,
                new ArrayList<>(List.of("champions:molten")), new ArrayList<>(List.of("champions:hasty")), "WHITELIST"));

        assertEquals(Map.of("entity", "minecraft:zombie", "minTier", 2, "maxTier", 4,
                "presetAffixes", List.of("champions:molten"), "affixList", List.of("champions:hasty"),
                "affixPermission", "WHITELIST"), entry(entities, "minecraft:zombie"));
        List<Path> backups = backups(entities);
        assertEquals(before, Files.readString(backups.get(backups.size() - 1)));
        EntityManager.EntitySettings held = settings("minecraft:zombie").orElseThrow();
        assertEquals(2, held.minTier);
        assertEquals(4, held.maxTier);
        assertEquals(ConfigEnums.Permission.WHITELIST, held.affixPermission);
        assertEquals(List.of("Saved the settings of minecraft:zombie.",
                "  minTier=2 maxTier=4 preset=[champions:molten] affixes=[champions:hasty]",
                "  recorded for future worlds"), chat);

        // The editor's Delete.
        chat = Play.send(new MobCfgPacket(id("minecraft:zombie"), true, null, null, new ArrayList<>(),
                new ArrayList<>(), "BLACKLIST"));
        assertNull(entry(entities, "minecraft:zombie"));
        assertTrue(settings("minecraft:zombie").isEmpty());
        assertEquals("Removed the settings of minecraft:zombie.", chat.get(0));
    }

    @Test
    void batchEditSavesEverySelectedMobKeepingEachOnesPermissionAndRemovesThemAgain() throws Exception {
        Play.send(new MobCfgPacket(id("minecraft:spider"), false, 1, 2, new ArrayList<>(), new ArrayList<>(),
                "WHITELIST"));
        int backupsBefore = backups(entities).size();

        // BatchEditScreen asks to keep each mob's permission.
        List<String> chat = Play.send(new BatchMobCfgPacket(List.of(
                new BatchMobCfgPacket.Entry(id("minecraft:spider"), false, 1, 3, new ArrayList<>(),
                        new ArrayList<>(List.of("champions:arctic")), "KEEP"),
                new BatchMobCfgPacket.Entry(id("minecraft:creeper"), false, 1, 3, new ArrayList<>(),
                        new ArrayList<>(List.of("champions:arctic")), "KEEP"))));

        assertEquals(List.of("Saved settings for 2 mobs."), chat);
        assertEquals(backupsBefore + 1, backups(entities).size());
        assertEquals("WHITELIST", entry(entities, "minecraft:spider").get("affixPermission"));
        assertEquals(Map.of("entity", "minecraft:creeper", "minTier", 1, "maxTier", 3, "presetAffixes", List.of(),
                "affixList", List.of("champions:arctic"), "affixPermission", "BLACKLIST"),
                entry(entities, "minecraft:creeper"));
        assertEquals(3, settings("minecraft:spider").orElseThrow().maxTier);
        assertEquals(ConfigEnums.Permission.WHITELIST, settings("minecraft:spider").orElseThrow().affixPermission);
        assertEquals(3, settings("minecraft:creeper").orElseThrow().maxTier);

        chat = Play.send(new BatchMobCfgPacket(List.of(
                new BatchMobCfgPacket.Entry(id("minecraft:spider"), true, null, null, new ArrayList<>(),
                        new ArrayList<>(), "KEEP"),
                new BatchMobCfgPacket.Entry(id("minecraft:creeper"), true, null, null, new ArrayList<>(),
                        new ArrayList<>(), "KEEP"))));
        assertEquals(List.of("Removed the settings of 2 mobs."), chat);
        assertNull(entry(entities, "minecraft:spider"));
        assertNull(entry(entities, "minecraft:creeper"));
        assertTrue(settings("minecraft:creeper").isEmpty());
    }

    @Test
    void rankTableEditReplacesTheRanksAndChampionsHoldsThem() {
        List<String> chat = Play.send(new RankCfgPacket(new ArrayList<>(List.of(
                new RankCfgPacket.RankData(1, 1, 1, 70, "#5b8def", new ArrayList<>(), new ArrayList<>()),
                new RankCfgPacket.RankData(2, 3, 2, 30, "#FFAA00", new ArrayList<>(List.of("minecraft:speed;1")),
                        new ArrayList<>(List.of("champions:molten")))))));

        assertEquals(List.of(
                Map.of("tier", 1, "numAffixes", 1, "growthFactor", 1, "weight", 70, "defaultColor", "#5B8DEF",
                        "effects", List.of(), "presetAffixes", List.of()),
                Map.of("tier", 2, "numAffixes", 3, "growthFactor", 2, "weight", 30, "defaultColor", "#FFAA00",
                        "effects", List.of("minecraft:speed;1"), "presetAffixes", List.of("champions:molten"))),
                tables(ranks, "ranks"));
        List<Rank> held = host.call(() -> List.copyOf(RankManager.getRanks().values()));
        assertEquals(List.of(1, 2), held.stream().map(Rank::getTier).toList());
        assertEquals(0x5B8DEF, held.get(0).getDefaultColor());
        assertEquals(30, held.get(1).getWeight());
        assertEquals(List.of("Ranks saved.", "  Champions now holds 2 rank(s): tiers [1, 2]",
                "  recorded for future worlds"), chat);
    }

    @Test
    void refusedRankTableIsReportedAndWritesNothing() throws Exception {
        String before = Files.readString(ranks);
        int backupsBefore = backups(ranks).size();

        List<String> chat = Play.send(new RankCfgPacket(new ArrayList<>(List.of(
                new RankCfgPacket.RankData(1, 1, 1, 0, "#FFFFFF", new ArrayList<>(), new ArrayList<>()),
                new RankCfgPacket.RankData(2, 2, 2, 0, "#FFFFFF", new ArrayList<>(), new ArrayList<>())))));
        assertEquals(List.of("Rank table refused, nothing was saved: "
                + "the rank weights add up to 0, so no rank could ever be drawn"), chat);

        // A negative weight does not even decode on the server: the channel logs it, the handler
        // never runs.
        Play.send(new RankCfgPacket(new ArrayList<>(List.of(
                new RankCfgPacket.RankData(1, 1, 1, -5, "#FFFFFF", new ArrayList<>(), new ArrayList<>())))));

        assertEquals(before, Files.readString(ranks));
        assertEquals(backupsBefore, backups(ranks).size());
    }
}
