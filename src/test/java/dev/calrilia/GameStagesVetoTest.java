package dev.calrilia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calrilia.testing.Play;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import top.theillusivec4.champions.common.util.ChampionHelper;

/** GameStages reported loaded, a start option that holds for the whole JVM once the mods load. */
class GameStagesVetoTest {

    @Test
    void aStageTheTypeNeedsVetoesOnlyAnEligibleMob(@TempDir Path game) throws IOException {
        // Champions' stage config of the world: a zombie needs a stage, which no player holds here.
        Path stages = game.resolve("saves/world/serverconfig/champions-gamestages.toml");
        Files.createDirectories(stages.getParent());
        Files.writeString(stages, "[gamestages]\nentityStages = [\"minecraft:zombie;nether\"]\n");
        Host host = Play.start(game, new Host.Options("world", 4, true, true));
        try {
            assertEquals("minecraft:zombie may not become a champion", Play.summon("minecraft:zombie").get(0));
            assertEquals("minecraft:creeper may become a champion", Play.summon("minecraft:creeper").get(0));
            // GameStages allows a cow, but that does not make it eligible.
            assertEquals("minecraft:cow may not become a champion", Play.summon("minecraft:cow").get(0));
            // By type alone there is no entity to hold a stage: the set decides.
            assertTrue(host.call(() -> ChampionHelper.isValidChampionEntityType(
                    ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("minecraft:zombie")))));
        } finally {
            host.stop();
        }
    }
}
