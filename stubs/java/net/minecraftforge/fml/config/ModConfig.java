// Stand-in for FML's ModConfig: one config a mod registered (its type, spec and file name).
package net.minecraftforge.fml.config;

import net.minecraftforge.common.ForgeConfigSpec;

public record ModConfig(Type getType, ForgeConfigSpec getSpec, String getModId, String getFileName) {

    public enum Type {
        /** Loaded from the game's config/ folder, on both sides. */
        COMMON,
        /** Loaded from the game's config/ folder, on the client only. */
        CLIENT,
        /** Loaded per world, from the world's serverconfig/ folder. */
        SERVER
    }
}
