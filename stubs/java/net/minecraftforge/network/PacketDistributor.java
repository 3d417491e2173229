// Stand-in for Forge's PacketDistributor: where a server-to-client message goes (one player here).
package net.minecraftforge.network;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {

    /** To one player. */
    public static final PacketDistributor PLAYER = new PacketDistributor();

    private PacketDistributor() {
    }

    public PacketTarget with(Supplier<ServerPlayer> player) {
        return new PacketTarget(player);
    }

    /** A resolved destination. */
    public static final class PacketTarget {

        private final Supplier<ServerPlayer> player;

        private PacketTarget(Supplier<ServerPlayer> player) {
            this.player = player;
        }

        /** The player the message goes to. */
        public ServerPlayer player() {
            return player.get();
        }
    }
}
