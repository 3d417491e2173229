// Stand-in for Forge's eventbus Event: the base class of everything posted on an IEventBus.
package net.minecraftforge.eventbus.api;

public class Event {
}
