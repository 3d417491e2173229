package dev.calrilia.network;

import dev.calrilia.CalriLia;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The handshake beacon for the detection state: the client asks for it, the server replies to the
 * requesting player only via {@code CfgNet.sendMobsTo(player)}.
 *
 * <h3>Throttle (abuse protection)</h3>
 * <p>The server answers these requests per player only as often as {@link #THROTTLE} allows and
 * ignores the rest, so a modified client cannot make the server resend the detection state for
 * every packet.
 */
public class MobSyncRequestPacket {

    private static final RequestThrottle THROTTLE = RequestThrottle.create();

    public static MobSyncRequestPacket request() {
        return new MobSyncRequestPacket();
    }

    public void enc(FriendlyByteBuf buf) {
        // stateless beacon, no payload
    }

    /**
     * No payload to read; this must stay in step with enc.
     */
    public static MobSyncRequestPacket dec(FriendlyByteBuf buf) {
        return new MobSyncRequestPacket();
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // Snapshot the context before the sending lambda.
        NetworkEvent.Context context = ctx.get();
        // The send runs later on the main server thread, not on the network thread.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;

            // Throttle: requests the throttle rejects for this player are ignored.
            if (!THROTTLE.allow(player)) return;

            try {
                CfgNet.sendMobsTo(player);
            } catch (Throwable t) {
                CalriLia.LOGGER.error("could not answer a detection-state request", t);
            }
        });
        // Set outside the lambda, so the packet counts as handled even when the throttle drops it
        // or the send fails.
        context.setPacketHandled(true);
    }
}
