package dev.calrilia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calrilia.testing.Play;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import top.theillusivec4.champions.common.util.ChampionHelper;

/**
 * The eligible set and Champions' questions that the mixins hand to it. Each test starts a game in
 * its own folder: the host reloads the common config from the folder's file when it changes folder.
 */
class EligibilityTest {

    @TempDir
    static Path games;

    /** Starts a game in {@code games/<folder>}, its common config file first written with {@code toml} if given. */
    static Host start(String folder, String toml) throws IOException {
        Path file = games.resolve(folder).resolve("config/calrilia-3-common.toml");
        if (toml != null) {
            Files.createDirectories(file.getParent());
            Files.writeString(file, "[detection]\n" + toml + "\n");
        }
        return Play.start(games.resolve(folder));
    }

    static EntityType<?> type(String path) {
        return ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("minecraft", path));
    }

    static Set<ResourceLocation> eligible(Host host) {
        return host.call(MobSet::snapshot);
    }

    /** Champions' own question by type, answered through the mixin. */
    static boolean championsType(Host host, String path) {
        return host.call(() -> ChampionHelper.isValidChampionEntityType(type(path)));
    }

    @Test
    void championsAsksTheScannedSet() throws IOException {
        Host host = start("defaults", null);
        try {
            Set<ResourceLocation> eligible = eligible(host);
            assertTrue(eligible.containsAll(Set.of(new ResourceLocation("minecraft:zombie"),
                    new ResourceLocation("minecraft:wither"))), eligible.toString());
            assertFalse(eligible.contains(new ResourceLocation("minecraft:cow")), eligible.toString());
            assertTrue(championsType(host, "zombie"));
            assertFalse(championsType(host, "cow"));

            assertEquals(List.of("minecraft:zombie may become a champion",
                    "entity settings for minecraft:zombie: none"), Play.summon("minecraft:zombie"));
            assertEquals(List.of("minecraft:cow may not become a champion",
                    "entity settings for minecraft:cow: none"), Play.summon("minecraft:cow"));
            // Champions has no settings of its own for the wither: the boss cap fills them in.
            assertEquals(List.of("minecraft:wither may become a champion",
                    "entity settings for minecraft:wither: minTier=null, maxTier=2, affixPermission=BLACKLIST"),
                    Play.summon("minecraft:wither"));
        } finally {
            host.stop();
        }

        // The file edited and reloaded: a listed cow is let in, where Champions alone says no.
        host = start("cow-listed", "mobInclude = [\"minecraft:cow\"]");
        try {
            assertTrue(eligible(host).contains(new ResourceLocation("minecraft:cow")));
            assertTrue(championsType(host, "cow"));
            assertEquals("minecraft:cow may become a champion", Play.summon("minecraft:cow").get(0));
        } finally {
            host.stop();
        }
    }

    /** Only attributes are known of a type until one spawns; what the first one is counts from then on. */
    @Test
    void aNeutralMobLeavesTheSetOnceOneIsSeen() throws IOException {
        Host host = start("defaults", null);
        try {
            ResourceLocation golem = new ResourceLocation("minecraft:iron_golem");
            assertTrue(eligible(host).contains(golem), "ATTACK_DAMAGE admits an unseen iron golem");
            assertTrue(championsType(host, "iron_golem"));
            // The live golem is a NeutralMob, which keeps it out.
            assertEquals("minecraft:iron_golem may not become a champion", Play.summon("minecraft:iron_golem").get(0));

            host.command("/reload");
            assertFalse(eligible(host).contains(golem));
            assertFalse(championsType(host, "iron_golem"));
        } finally {
            host.stop();
        }
    }

    /** The deny and force tags, from a datapack in the world, take effect on /reload. */
    @Test
    void aDatapackTagDeniesOrForcesAType() throws IOException {
        Host host = start("tagged", null);
        try {
            Path pack = host.server().m_129843_(LevelResource.f_78182_).resolve("datapacks/tags");
            Path tags = Files.createDirectories(pack.resolve("data/calrilia/tags/entity_types"));
            Files.writeString(pack.resolve("pack.mcmeta"), "{\"pack\": {\"pack_format\": 15, \"description\": \"\"}}");
            Files.writeString(tags.resolve("deny_champions.json"), "{\"values\": [\"minecraft:zombie\"]}");
            Files.writeString(tags.resolve("force_champions.json"), "{\"values\": [\"minecraft:cow\"]}");
            assertTrue(championsType(host, "zombie"));

            host.command("/reload");
            assertFalse(championsType(host, "zombie"));
            assertTrue(championsType(host, "cow"));
        } finally {
            host.stop();
        }
    }

    @Test
    void switchedOffItLeavesEveryAnswerToChampions() throws IOException {
        Host host = start("off", "enabled = false\nmobInclude = [\"minecraft:cow\"]");
        try {
            assertNull(host.call(() -> Eligibility.decide((LivingEntity) type("cow").m_20615_(host.server().overworld()))));
            assertNull(host.call(() -> Eligibility.decideType(type("cow"))));
            // Champions' own answers: a cow is no Enemy, listed or not.
            assertEquals("minecraft:cow may not become a champion", Play.summon("minecraft:cow").get(0));
            assertFalse(championsType(host, "cow"));
            assertTrue(championsType(host, "zombie"));
        } finally {
            host.stop();
        }
    }
}
