package dev.calrilia.network;

import dev.calrilia.CalriLia;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The handshake beacon for the rank table: the client asks for it, the server replies to the
 * requesting player only via {@code CfgNet.sendRanksTo(player)}.
 *
 * <h3>Throttle (abuse protection)</h3>
 * <p>The server answers these requests per player only as often as {@link #THROTTLE} allows and
 * ignores the rest, so a modified client cannot make the server resend the rank table for every
 * packet.
 */
public class RankSyncRequestPacket {

    /**
     * Separate from the throttles of the other request packets, so rank-table requests use up only
     * this limit.
     */
    private static final RequestThrottle THROTTLE = RequestThrottle.create();

    public static RankSyncRequestPacket request() {
        return new RankSyncRequestPacket();
    }

    public void enc(FriendlyByteBuf buf) {
        // stateless beacon, no payload
    }

    public static RankSyncRequestPacket dec(FriendlyByteBuf buf) {
        return new RankSyncRequestPacket();
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // Snapshot the context before the sending lambda.
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Without a sending player there is no one to send the rank table to.
            if (player == null) return;

            // Throttle: requests the throttle rejects for this player are ignored.
            if (!THROTTLE.allow(player)) return;

            try {
                CfgNet.sendRanksTo(player);
            } catch (Throwable t) {
                CalriLia.LOGGER.error("could not answer a rank-table request", t);
            }
        });
        // Marked handled right away, even though the reply is only queued at this point.
        context.setPacketHandled(true);
    }
}
