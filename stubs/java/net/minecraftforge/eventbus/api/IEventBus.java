// Stand-in for Forge's IEventBus: register listeners and post events to them.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {

    /**
     * Registers the {@link SubscribeEvent} methods of a target: a {@code Class} registers its static
     * methods, any other object its instance methods. Registering the same target again does nothing.
     */
    void register(Object target);

    /** Registers a listener for the event type its lambda or method reference takes. */
    <T extends Event> void addListener(Consumer<T> listener);

    /** Calls, in registration order, every listener of the event's class or one of its supertypes. */
    void post(Event event);
}
