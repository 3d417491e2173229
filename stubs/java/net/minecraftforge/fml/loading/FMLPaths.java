// Stand-in for FML's FMLPaths: the game folder and its config folder, under the game folder the host sets.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private static Path gameDir;

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** The absolute path. */
    public Path get() {
        return gameDir.resolve(relative);
    }

    /** Host: sets the game folder and creates it and its config folder. */
    public static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath().normalize();
        try {
            Files.createDirectories(CONFIGDIR.get());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
