// Stand-in for Forge's IEventBus: register listeners and post events to them.
package net.minecraftforge.eventbus.api;

public interface IEventBus {

    /** Registers the static {@link SubscribeEvent} methods of a class (classes are all that is registered here). */
    void register(Object target);

    /** Calls, in registration order, every listener of the event's class or one of its supertypes. */
    void post(Event event);
}
