// Stand-in for Forge's SimpleChannel: messages between the local client and the integrated server, each encoded into a FriendlyByteBuf and decoded for the handler of its direction.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import standin.Link;

public class SimpleChannel {

    private static final Logger LOGGER = LogManager.getLogger("SimpleChannel");

    private record Message<M>(BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                              Optional<NetworkDirection> direction) {
    }

    private final ResourceLocation name;
    private final Supplier<String> version;
    private final Predicate<String> clientAccepts;
    private final Predicate<String> serverAccepts;
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name, Supplier<String> version, Predicate<String> clientAccepts,
                         Predicate<String> serverAccepts) {
        this.name = name;
        this.version = version;
        this.clientAccepts = clientAccepts;
        this.serverAccepts = serverAccepts;
    }

    /** Registers a message type, for one direction or (empty) both; the index names it on the wire in the game. */
    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                                    Optional<NetworkDirection> direction) {
        byType.put(type, new Message<>(encoder, decoder, handler, direction));
    }

    /** Client: sends a message to the server, where its sender is the local player. */
    public <M> void sendToServer(M message) {
        ServerPlayer player = Link.player();
        if (player == null) {
            LOGGER.warn("{}: {} not sent, the client is not connected", name, message.getClass().getSimpleName());
            return;
        }
        deliver(message, NetworkDirection.PLAY_TO_SERVER, player);
    }

    /** Server: sends a message to a player; only the local player has a client here, others get nothing. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        ServerPlayer player = target.player();
        if (player == null || player != Link.player()) {
            LOGGER.debug("{}: {} dropped, its player has no client here", name, message.getClass().getSimpleName());
            return;
        }
        deliver(message, NetworkDirection.PLAY_TO_CLIENT, null);
    }

    /**
     * Encodes the message and hands a fresh buffer holding only its bytes, as off the wire, to the
     * decoder and handler. Client and server run the same code here, so each side is asked whether
     * it accepts the one protocol version.
     */
    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkDirection direction, ServerPlayer sender) {
        String simpleName = message.getClass().getSimpleName();
        Message<M> registered = (Message<M>) byType.get(message.getClass());
        if (registered == null) {
            throw new IllegalArgumentException(name + ": unregistered message type " + message.getClass().getName());
        }
        if (!clientAccepts.test(version.get()) || !serverAccepts.test(version.get())) {
            LOGGER.error("{}: protocol version {} refused, {} not sent", name, version.get(), simpleName);
            return;
        }
        if (registered.direction().isPresent() && registered.direction().get() != direction) {
            LOGGER.error("{}: {} is registered for {}, received {}", name, simpleName, registered.direction().get(), direction);
            return;
        }
        try {
            FriendlyByteBuf out = new FriendlyByteBuf();
            registered.encoder().accept(message, out);
            M decoded = registered.decoder().apply(new FriendlyByteBuf(out.toByteArray()));
            NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
            registered.handler().accept(decoded, () -> context);
            if (!context.getPacketHandled()) {
                LOGGER.debug("{}: {} was not marked handled", name, simpleName);
            }
        } catch (Throwable t) {
            LOGGER.error("{}: error handling {} ({})", name, simpleName, direction, t);
        }
    }
}
