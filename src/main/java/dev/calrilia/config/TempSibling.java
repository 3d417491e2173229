package dev.calrilia.config;

import java.nio.file.Path;

/**
 * Names the temporary copy {@link ConfigWriter} edits before moving it over a config file.
 *
 * <p>The copy sits in the same directory as the file, so the final move is a rename within
 * one directory. Its name ends in {@code .toml}, because night-config picks the format of
 * a file from its suffix, and it never ends in {@code .bak}, so backup pruning cannot
 * mistake it for a backup.
 */
public final class TempSibling {

    /** Added to the file name; the leading dot hides the copy from a plain directory listing. */
    private static final String SUFFIX = ".calrilia-edit.toml";

    private TempSibling() {
    }

    /**
     * The temporary copy of {@code target}, e.g. {@code .champions-ranks.toml.calrilia-edit.toml}
     * beside {@code champions-ranks.toml}.
     *
     * <p>The name is the same on every call, so a copy left behind by a failed edit is found and
     * cleared by the next one. Nothing is created here.
     *
     * @return the path, or null when {@code target} has no parent directory
     */
    public static Path beside(Path target) {
        Path parent = target.getParent();
        return parent == null ? null : parent.resolve("." + target.getFileName() + SUFFIX);
    }
}
