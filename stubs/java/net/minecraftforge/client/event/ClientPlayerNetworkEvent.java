// Stand-in for Forge's ClientPlayerNetworkEvent: the local player's connection to a server.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class ClientPlayerNetworkEvent extends Event {

    /** The local player is leaving the server. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
