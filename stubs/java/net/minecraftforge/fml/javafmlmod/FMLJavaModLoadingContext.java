// Stand-in for FML's FMLJavaModLoadingContext: gives the mod being constructed its own event bus.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;

public final class FMLJavaModLoadingContext {

    private final IEventBus modBus;

    private FMLJavaModLoadingContext(IEventBus modBus) {
        this.modBus = modBus;
    }

    /** The context of the mod being constructed (see {@link ModLoadingContext#setActiveMod}). */
    public static FMLJavaModLoadingContext get() {
        IEventBus bus = ModLoadingContext.get().getActiveModBus();
        if (bus == null) {
            throw new IllegalStateException("no mod is being constructed");
        }
        return new FMLJavaModLoadingContext(bus);
    }

    public IEventBus getModEventBus() {
        return modBus;
    }
}
