/*
 * Makes edits in one world and reads them back in a world created later in the same game folder. A
 * host is started on world "first" at permission level 4, sent entity, rank and loot edit packets,
 * then stopped. A second host is started on world "second" in the same folder. The test then
 * checks that world's serverconfig files and Champions' live state through host.call. The static
 * host is reassigned for the second start, so the AfterAll stop closes the host that is running
 * last.
 */
package dev.calrilia.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calrilia.network.LootCfgPacket;
import dev.calrilia.network.MobCfgPacket;
import dev.calrilia.network.RankCfgPacket;
import dev.calrilia.testing.Play;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

import top.theillusivec4.champions.common.config.ChampionsConfig;
import top.theillusivec4.champions.common.rank.RankManager;
import top.theillusivec4.champions.common.util.EntityManager;

/**
 * With {@code applyGlobally} on (the default), entity, rank and loot edits made in one world are
 * found in a world created afterwards in the same game folder.
 */
class GlobalEditJobTest {

    @TempDir
    static Path game;
    static Host host;

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void editsInOneWorldAreFoundInAWorldCreatedAfterwards() {
        host = Play.start(game, new Host.Options("first", 4, false, true));
        // The zombie's tiers 2 and 3, the molten affix and WHITELIST are the values the second
        // world's entity table must hold.
        Play.send(new MobCfgPacket(new ResourceLocation("minecraft:zombie"), false, 2, 3, new ArrayList<>(),
                new ArrayList<>(List.of("champions:molten")), "WHITELIST"));
        // Two ranks with tiers 1 and 4; only those tiers, in this order, are checked later.
        Play.send(new RankCfgPacket(new ArrayList<>(List.of(
                new RankCfgPacket.RankData(1, 1, 1, 9, "#00FF00", new ArrayList<>(), new ArrayList<>()),
                new RankCfgPacket.RankData(4, 2, 2, 1, "#0000FF", new ArrayList<>(), new ArrayList<>())))));
        // A single loot entry string, which must reappear unchanged in the second world's
        // lootDrops.
        Play.send(LootCfgPacket.edit(List.of("1;minecraft:diamond;1;false;5"), null, null, null));
        host.stop();

        host = Play.start(game, new Host.Options("second", 4, false, true));
        // This is the new world's own serverconfig, which did not exist when the edits were sent.
        Path serverconfig = game.resolve("saves/second/serverconfig");
        assertEquals(List.of(Map.of("entity", "minecraft:zombie", "minTier", 2, "maxTier", 3,
                "presetAffixes", List.of(), "affixList", List.of("champions:molten"), "affixPermission", "WHITELIST")),
                Play.tables(serverconfig.resolve("champions-entities.toml"), "entities"));
        assertEquals(List.of(1, 4), Play.tables(serverconfig.resolve("champions-ranks.toml"), "ranks").stream()
                .map(r -> r.get("tier")).toList());
        // EntityManager holding zombie settings shows the file was loaded into the game, not only
        // written.
        assertTrue(host.call(() -> EntityManager.getSettings(
                ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("minecraft:zombie"))).isPresent()));
        // The rank keys come back as 1 then 4, the order they were sent in.
        assertEquals(List.of(1, 4), host.call(() -> List.copyOf(RankManager.getRanks().keySet())));
        assertEquals(List.of("1;minecraft:diamond;1;false;5"), host.call(() -> List.copyOf(ChampionsConfig.SERVER.lootDrops.get())));
    }
}
