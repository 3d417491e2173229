// Stand-in for Forge SPI's IModInfo: a loaded mod's metadata (from its mods.toml in the game).
package net.minecraftforge.forgespi.language;

public interface IModInfo {

    String getModId();

    String getDisplayName();

    /** The version text (an ArtifactVersion in the game; only its text is read). */
    String getVersion();
}
