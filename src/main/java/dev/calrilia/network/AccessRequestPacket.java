package dev.calrilia.network;

import dev.calrilia.CalriLia;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The handshake beacon for the access table: the client asks for it, the server replies to the
 * requesting player only via {@code CfgNet.sendAccessTo(player)}.
 *
 * <h3>Throttle (abuse protection)</h3>
 * <p>The server side answers these requests per player only as often as {@link #THROTTLE} allows
 * and ignores the rest, so a modified client cannot make the server recompute and resend the reply
 * for every packet.
 */
public class AccessRequestPacket {

    /** Per-sender limit on accepted access requests; the rest are ignored. */
    private static final RequestThrottle THROTTLE = RequestThrottle.create();

    public static AccessRequestPacket request() {
        return new AccessRequestPacket();
    }

    public void enc(FriendlyByteBuf buf) {
        // stateless beacon, no payload
    }

    public static AccessRequestPacket dec(FriendlyByteBuf buf) {
        // Reads nothing because enc writes nothing; any payload added to enc has to be read here
        // too.
        return new AccessRequestPacket();
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // Snapshot the context before despatching.
        NetworkEvent.Context context = ctx.get();
        // The reply is built later on the main server thread, not on the network thread this
        // handler runs on.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;

            // Throttle: requests the throttle rejects for this player are ignored.
            if (!THROTTLE.allow(player)) return;

            // A failed reply is only logged, so the exception stays inside this queued task.
            try {
                CfgNet.sendAccessTo(player);
            } catch (Throwable t) {
                CalriLia.LOGGER.error("could not answer an access request", t);
            }
        });
        // Marked handled at once, before the queued work has run.
        context.setPacketHandled(true);
    }
}
