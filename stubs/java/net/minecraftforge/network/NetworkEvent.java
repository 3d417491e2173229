// Stand-in for Forge's NetworkEvent: holds the Context a message handler gets.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class NetworkEvent {

    private static final Logger LOGGER = LogManager.getLogger("SimpleChannel");

    private NetworkEvent() {
    }

    /** What a handler knows about the message it handles. */
    public static class Context {

        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private boolean packetHandled;

        /** {@code sender} is the sending player for a message to the server, null for one to the client. */
        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        public ServerPlayer getSender() {
            return sender;
        }

        /**
         * Runs the work on the game thread. There is one game thread here and delivery happens on
         * it, so the work runs at once; a failure is logged, as the game's task queue does.
         */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            try {
                work.run();
                return CompletableFuture.completedFuture(null);
            } catch (Throwable t) {
                LOGGER.error("error running the work of a {} message", direction, t);
                return CompletableFuture.failedFuture(t);
            }
        }

        public void setPacketHandled(boolean handled) {
            this.packetHandled = handled;
        }

        public boolean getPacketHandled() {
            return packetHandled;
        }
    }
}
