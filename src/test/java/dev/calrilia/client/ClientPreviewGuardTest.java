package dev.calrilia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.calrilia.testing.Play;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Leaving the world drops every snapshot the editor pulled from that server. */
class ClientPreviewGuardTest {

    @TempDir
    static Path game;

    /** Whether each client mirror holds server data, in a fixed order. */
    static List<Boolean> held() {
        return List.<Supplier<Boolean>>of(
                ClientEntityState::hasData,
                ClientRankState::hasData,
                ClientLootState::hasData,
                ClientServerCfgState::hasData,
                ClientHostCommonCfgState::hasData,
                ClientHostStageCfgState::hasData,
                ClientAccess::known,
                () -> ClientEntityState.entry(new ResourceLocation("minecraft:ender_dragon")) != null)
                .stream().map(Supplier::get).toList();
    }

    @Test
    void leavingTheWorldClearsTheServerScopedState() {
        Host host = Play.start(game);
        // The join filled every mirror (the dragon is one of Champions' default entries).
        assertEquals(List.of(true, true, true, true, true, true, true, true), host.call(() -> held()));
        host.stop();
        // The game thread has ended; nothing else changes these now.
        assertEquals(List.of(false, false, false, false, false, false, false, false), held());
    }
}
