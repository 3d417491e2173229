// Stand-in for FML's FMLEnvironment: the physical side this game runs as (set by the host).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {

    /** The physical side; a single-player game, which runs client and integrated server together, is CLIENT. */
    public static volatile Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
