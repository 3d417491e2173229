// Stand-in for Forge's ServerLifecycleHooks (1.20.1): the server that is running, set by the host.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {

    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    /** The running server, or null when none runs. */
    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** Called by the host when a server starts (with it) and after it stopped (with null). */
    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}
