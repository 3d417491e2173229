// Stand-in for Minecraft's ClientLevel (1.20.1, SRG names): the client's copy of the level it plays in.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** A client-side level; its registries (registryAccess) are those the server shares with it. */
public class ClientLevel extends Level {

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(dimension, true, registryAccess);
    }
}
