// Stand-in for the connection between the game client and the integrated server: names the
// server-side player whose client runs in this process.
package standin;

import net.minecraft.server.level.ServerPlayer;

public final class Link {

    private static volatile ServerPlayer player;

    private Link() {
    }

    /** The server-side player of the local client, or null while no one is connected. */
    public static ServerPlayer player() {
        return player;
    }

    public static void connect(ServerPlayer serverPlayer) {
        player = serverPlayer;
    }
}
