package dev.calrilia.network;

import dev.calrilia.Config;
import dev.calrilia.client.ClientAccess;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Clientbound: tells the client whether it may edit champion settings on the server. */
public class AccessPacket {

    /**
     * Whether this player may edit, as decided server-side by EditPermission when the packet is
     * built.
     */
    public final boolean mayEdit;

    /** Whether the server limits editing to operators. */
    public final boolean opOnly;

    public AccessPacket(boolean mayEdit, boolean opOnly) {
        this.mayEdit = mayEdit;
        this.opOnly = opOnly;
    }

    /** Derives the client-facing answer for {@code player} from {@link EditPermission}. */
    public static AccessPacket forPlayer(ServerPlayer player) {
        return new AccessPacket(EditPermission.mayEdit(player), Config.opOnlyEditor());
    }

    /**
     * The field order must match dec: mayEdit first, then opOnly.
     */
    public void enc(FriendlyByteBuf buf) {
        buf.writeBoolean(mayEdit);
        buf.writeBoolean(opOnly);
    }

    public static AccessPacket dec(FriendlyByteBuf buf) {
        return new AccessPacket(buf.readBoolean(), buf.readBoolean());
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The update runs on the client's main thread through enqueueWork, not on the network
        // thread.
        context.enqueueWork(() -> ClientAccess.accept(this));
        context.setPacketHandled(true);
    }
}
