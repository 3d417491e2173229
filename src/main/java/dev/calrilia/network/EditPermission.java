package dev.calrilia.network;

import dev.calrilia.Config;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Shared edit gate: ops (permission level 2) may always edit; otherwise, unless
 * the editor is op-only, the single-player owner may edit.
 */
public final class EditPermission {

    private EditPermission() {}

    /**
     * True when the player is permitted to use the Champions editor UI and
     * to send any editing packet.
     */
    public static boolean mayEdit(ServerPlayer player) {
        if (player == null) return false;
        // The level-2 check comes first, so ops may edit even when the editor is op-only.
        if (player.m_20310_(2)) return true;
        if (Config.opOnlyEditor()) return false;
        MinecraftServer server = player.m_20194_();
        // A missing server denies edit access.
        return server != null && server.m_7779_(player.m_36316_());
    }
}
