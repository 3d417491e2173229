package dev.calrilia.network;

import dev.calrilia.CalriLia;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The handshake beacon for the entity config: the client asks for it, the server replies to the
 * requesting player only via {@code CfgNet.sendEntitiesTo(player)}.
 *
 * <h3>Throttle (abuse protection)</h3>
 * <p>Requests are answered per player only as often as {@link #THROTTLE} allows; additional
 * requests are ignored so that a modified client cannot make the server resend the entity config
 * for every packet.
 */
public class EntitySyncRequestPacket {

    /**
     * Each packet type has its own throttle, so entity-config requests are limited separately from
     * the other tables.
     */
    private static final RequestThrottle THROTTLE = RequestThrottle.create();

    public static EntitySyncRequestPacket request() {
        return new EntitySyncRequestPacket();
    }

    public void enc(FriendlyByteBuf buf) {
        // stateless beacon, no payload
    }

    public static EntitySyncRequestPacket dec(FriendlyByteBuf buf) {
        return new EntitySyncRequestPacket();
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // Snapshot the context before the sending lambda.
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A null sender means there is no player connection to reply to.
            if (player == null) return;

            // Throttle: requests the throttle rejects for this player are ignored.
            if (!THROTTLE.allow(player)) return;

            // Errors are logged and not rethrown, so one failed reply stays inside this queued
            // task.
            try {
                CfgNet.sendEntitiesTo(player);
            } catch (Throwable t) {
                CalriLia.LOGGER.error("could not answer an entity-config request", t);
            }
        });
        context.setPacketHandled(true);
    }
}
