// Stand-in for Forge's RegisterKeyMappingsEvent: posted on each mod's bus so it can add its key mappings to the game.
package net.minecraftforge.client.event;

import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;

public class RegisterKeyMappingsEvent extends Event {

    private final Consumer<KeyMapping> sink;

    /** {@code sink} takes each mapping a mod registers (the host's list of game key mappings). */
    public RegisterKeyMappingsEvent(Consumer<KeyMapping> sink) {
        this.sink = sink;
    }

    public void register(KeyMapping mapping) {
        sink.accept(mapping);
    }
}
