// Stand-in for Forge's SimpleChannel: indexed messages between the local client and the integrated server, each encoded into a FriendlyByteBuf and decoded for the handler of its direction.
package net.minecraftforge.network.simple;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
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

    private record Message<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                              Optional<NetworkDirection> direction) {
    }

    private final ResourceLocation name;
    private final Supplier<String> version;
    private final Predicate<String> clientAccepts;
    private final Predicate<String> serverAccepts;
    private final Map<Integer, Message<?>> byIndex = new ConcurrentHashMap<>();
    private final Map<Class<?>, Message<?>> byType = new ConcurrentHashMap<>();

    public SimpleChannel(ResourceLocation name, Supplier<String> version, Predicate<String> clientAccepts,
                         Predicate<String> serverAccepts) {
        this.name = name;
        this.version = version;
        this.clientAccepts = clientAccepts;
        this.serverAccepts = serverAccepts;
    }

    /** Registers a message type under an index, for one direction or (empty) both. */
    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                                    Optional<NetworkDirection> direction) {
        if (byIndex.containsKey(index) || byType.containsKey(type)) {
            throw new IllegalArgumentException(name + ": message index " + index + " or type " + type.getName()
                + " registered twice");
        }
        Message<M> message = new Message<>(index, type, encoder, decoder, handler, direction);
        byIndex.put(index, message);
        byType.put(type, message);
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

    /** Both sides run the same code here, so each side is asked whether it accepts the one version. */
    private boolean versionsAccepted() {
        String v = version.get();
        return clientAccepts.test(v) && serverAccepts.test(v);
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkDirection direction, ServerPlayer sender) {
        if (!versionsAccepted()) {
            LOGGER.error("{}: protocol version {} refused, {} not sent", name, version.get(),
                message.getClass().getSimpleName());
            return;
        }
        Message<M> sent = (Message<M>) byType.get(message.getClass());
        if (sent == null) {
            throw new IllegalArgumentException(name + ": unregistered message type " + message.getClass().getName());
        }
        FriendlyByteBuf out = new FriendlyByteBuf();
        out.m_130130_(sent.index());
        sent.encoder().accept(message, out);

        // The receiving side: a fresh buffer holding only the bytes, as off the wire.
        try {
            FriendlyByteBuf in = new FriendlyByteBuf(out.toByteArray());
            Message<Object> received = (Message<Object>) byIndex.get(in.m_130242_());
            if (received == null) {
                LOGGER.error("{}: unknown message index received", name);
                return;
            }
            if (received.direction().isPresent() && received.direction().get() != direction) {
                LOGGER.error("{}: {} is registered for {}, received {}", name, received.type().getSimpleName(),
                    received.direction().get(), direction);
                return;
            }
            Object decoded = received.decoder().apply(in);
            if (in.readableBytes() > 0) {
                LOGGER.warn("{}: {} left {} bytes unread", name, received.type().getSimpleName(), in.readableBytes());
            }
            NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
            received.handler().accept(decoded, () -> context);
            if (!context.getPacketHandled()) {
                LOGGER.debug("{}: {} was not marked handled", name, received.type().getSimpleName());
            }
        } catch (Throwable t) {
            LOGGER.error("{}: error handling {} ({})", name, message.getClass().getSimpleName(), direction, t);
        }
    }
}
