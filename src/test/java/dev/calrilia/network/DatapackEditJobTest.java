/*
 * Runs a game in a temporary directory with persistMode set to DATAPACK, and checks that editor
 * packets write the world's calrilia datapack instead of serverconfig. start writes the common
 * config before Play.start, so the mode is in force from the first load. Both tests share the
 * static host and pack path, and the broken-pack test restores the entities file it overwrites.
 * read checks the pack files, while held and tiers ask Champions' live state through host.call.
 */
package dev.calrilia.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calrilia.config.PackDocument;
import dev.calrilia.testing.Play;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

import top.theillusivec4.champions.common.rank.RankManager;
import top.theillusivec4.champions.common.util.EntityManager;

/**
 * The editor's saves with {@code persistMode = DATAPACK}: they go to the world's
 * {@code datapacks/calrilia/}, not to its serverconfig, and Champions takes them from there on
 * the next load and on /reload. Recording for later worlds is off here, so nothing but the pack
 * can bring them back.
 */
class DatapackEditJobTest {

    /**
     * One game directory for the whole class, so both tests act on the same world and see each
     * other's pack files.
     */
    @TempDir
    static Path game;
    static Host host;
    static Path pack;

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(game.resolve("config"));
        // Written before the host starts, so the first load already runs in DATAPACK mode.
        // applyGlobally = false stops saves from being recorded for later worlds, which leaves the
        // pack as their only source.
        Files.writeString(game.resolve("config/calrilia-3-common.toml"),
                "[persistence]\n\tpersistMode = \"DATAPACK\"\n\tapplyGlobally = false\n");
        host = Play.start(game);
        // The pack is expected inside the world folder named world under saves, not under config.
        pack = game.resolve("saves/world/datapacks/calrilia");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    static Path entitiesJson() {
        return pack.resolve("data/calrilia/champions/champions_entities.json");
    }

    static Path ranksJson() {
        return pack.resolve("data/calrilia/champions/champions_ranks.json");
    }

    static List<Map<String, Object>> read(Path file) throws Exception {
        // A file that does not parse to its end fails the test here, rather than returning a
        // partial entry list.
        PackDocument.Parsed parsed = PackDocument.parse(Files.readString(file));
        assertTrue(parsed.complete(), file + " is not whole");
        return parsed.entries();
    }

    static boolean held(String id) {
        // Looks up the entity type by id and asks Champions whether it holds settings for it,
        // running on the host through host.call.
        return host.call(() -> EntityManager.getSettings(
                ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(id))).isPresent());
    }

    static List<Integer> tiers() {
        return host.call(() -> List.copyOf(RankManager.getRanks().keySet()));
    }

    @Test
    void editsGoToTheWorldDatapackAndAreAppliedOnTheNextLoadAndOnReload() throws Exception {
        // The serverconfig text before any edit. It is compared after the saves to show DATAPACK
        // mode leaves it as it was.
        String serverconfig = Files.readString(game.resolve("saves/world/serverconfig/champions-entities.toml"));
        List<String> chat = Play.send(new MobCfgPacket(new ResourceLocation("minecraft:zombie"), false, 1, 3,
                new ArrayList<>(), new ArrayList<>(), "BLACKLIST"));
        assertEquals("Saved the settings of minecraft:zombie.", chat.get(0));
        chat = Play.send(new BatchMobCfgPacket(List.of(new BatchMobCfgPacket.Entry(
                new ResourceLocation("minecraft:spider"), false, 2, 2, new ArrayList<>(), new ArrayList<>(), "KEEP"))));
        assertEquals(List.of("Saved settings for 1 mobs."), chat);
        chat = Play.send(new RankCfgPacket(new ArrayList<>(List.of(
                new RankCfgPacket.RankData(1, 1, 1, 60, "#FFAA00", new ArrayList<>(), new ArrayList<>()),
                new RankCfgPacket.RankData(7, 2, 3, 40, "#FF5555", new ArrayList<>(), new ArrayList<>())))));
        assertEquals("Ranks saved.", chat.get(0));

        assertTrue(Files.exists(pack.resolve("pack.mcmeta")));
        // Entries are kept in save order: zombie from the single save, then spider from the batch.
        assertEquals(List.of("minecraft:zombie", "minecraft:spider"),
                read(entitiesJson()).stream().map(e -> e.get("entity")).toList());
        // Tiers 1 and 7 are kept as sent, with no tiers filled in between them.
        assertEquals(List.of(1, 7), read(ranksJson()).stream().map(r -> r.get("tier")).toList());
        assertEquals(serverconfig, Files.readString(game.resolve("saves/world/serverconfig/champions-entities.toml")));
        assertTrue(held("minecraft:zombie") && held("minecraft:spider"));
        assertEquals(List.of(1, 7), tiers());

        // The next load: Champions reads its own files first, then the pack is applied.
        host.stop();
        // A fresh host over the same directory. The settings can only come back from the pack,
        // since serverconfig was not written and recording for later worlds is off.
        host = Play.start(game);
        assertTrue(held("minecraft:zombie") && held("minecraft:spider"));
        assertEquals(List.of(1, 7), tiers());

        // A hand edit of the pack takes effect on /reload.
        Files.writeString(entitiesJson(), Files.readString(entitiesJson()).replace("minecraft:spider", "minecraft:creeper"));
        // Before /reload the hand edit is not seen: creeper has no settings until the pack is read
        // again.
        assertFalse(held("minecraft:creeper"));
        host.command("/reload");
        assertTrue(held("minecraft:creeper"));

        // Taking out every entry leaves Champions its own file's entries (none here), as a load would.
        for (String id : List.of("minecraft:zombie", "minecraft:creeper")) {
            // true with null tiers asks for removal. Once both entries are gone, the entities list
            // is empty but still parses whole.
            Play.send(new MobCfgPacket(new ResourceLocation(id), true, null, null, new ArrayList<>(),
                    new ArrayList<>(), "KEEP"));
        }
        assertEquals(List.of(), read(entitiesJson()));
        assertFalse(held("minecraft:creeper"));
    }

    @Test
    void anUnreadableDatapackRefusesTheEditAndIsLeftAsItWas() throws Exception {
        Files.createDirectories(entitiesJson().getParent());
        // The entities file may already exist from the other test. Its text is kept so the finally
        // block can put it back, or delete the file if there was none.
        String good = Files.exists(entitiesJson()) ? Files.readString(entitiesJson()) : null;
        // JSON cut off in the middle of an entry, so the pack cannot be parsed.
        String broken = "{\"entities\": [{\"entity\": \"minecraft:zombie\", \"maxTier\": 2}, {\"entity\": ";
        Files.writeString(entitiesJson(), broken);
        try {
            List<String> chat = Play.send(new MobCfgPacket(new ResourceLocation("minecraft:cow"), false, 1, 1,
                    new ArrayList<>(), new ArrayList<>(), "BLACKLIST"));
            // A mob edit and a rank edit are both refused with the same message, although only the
            // entities file is broken.
            assertEquals(List.of("The world's calrilia datapack could not be read, so the edit was refused. "
                    + "See the server log."), chat);
            chat = Play.send(new RankCfgPacket(new ArrayList<>(List.of(
                    new RankCfgPacket.RankData(1, 1, 1, 1, "#FFFFFF", new ArrayList<>(), new ArrayList<>())))));
            assertEquals(List.of("The world's calrilia datapack could not be read, so the edit was refused. "
                    + "See the server log."), chat);
            // The broken text is still there unchanged: the refusal neither rewrites nor repairs
            // the file.
            assertEquals(broken, Files.readString(entitiesJson()));
            assertFalse(held("minecraft:cow"));
        } finally {
            if (good == null) {
                Files.delete(entitiesJson());
            } else {
                Files.writeString(entitiesJson(), good);
            }
        }
    }
}
