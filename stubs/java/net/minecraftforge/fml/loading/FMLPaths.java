// Stand-in for FML's FMLPaths: the game folder and its config folder, under the game folder the host sets.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private static volatile Path gameDir;

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** The absolute path; throws while the host has set no game folder. */
    public Path get() {
        Path root = gameDir;
        if (root == null) {
            throw new IllegalStateException("no game folder set (FMLPaths.setGameDir)");
        }
        return relative.isEmpty() ? root : root.resolve(relative);
    }

    /** Host: sets the game folder and creates it and its config folder. */
    public static void setGameDir(Path dir) {
        Path root = dir.toAbsolutePath().normalize();
        try {
            Files.createDirectories(root.resolve(CONFIGDIR.relative));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        gameDir = root;
    }
}
