// Stand-in for Forge's IEventBus: register listeners and post events to them.
package net.minecraftforge.eventbus.api;

public interface IEventBus {

    /**
     * Registers the {@link SubscribeEvent} methods of a target: a {@code Class} registers its static
     * methods, any other object its instance methods. Registering the same target again does nothing.
     */
    void register(Object target);

    /** Calls, in registration order, every listener of the event's class or one of its supertypes. */
    void post(Event event);
}
