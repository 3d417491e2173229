package dev.calrilia.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import dev.calrilia.CalriLia;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.function.Consumer;

/**
 * Edits a config file safely on a <em>live</em> server.
 *
 * <p>This never opens the file it is given. It edits a copy in the same directory and
 * only then replaces the original:
 *
 * <ol>
 *   <li>back up the original into {@code calrilia-backups/} beside it, so
 *       the operator always has something to restore;</li>
 *   <li>copy the original to a temp file;</li>
 *   <li>edit <em>that</em>;</li>
 *   <li>{@code force} it to disk, then move it over the target atomically.</li>
 * </ol>
 *
 * <p>Every step before the move leaves the original intact. The temp file is deleted
 * if the edit fails after staging, so a half-written copy is never mistaken for a
 * config either.
 */
public final class ConfigWriter {

    private ConfigWriter() {
    }

    /**
     * Applies {@code edit} to the contents of {@code target}, which need not exist yet.
     *
     * @return the backup of the pre-edit file, or null if there was nothing to back up
     * @throws IOException if the edit could not be made (the target is untouched)
     */
    public static Path editInPlace(Path target, String fileName,
                                   Consumer<CommentedFileConfig> edit) throws IOException {
        // This is sampled once. It decides both whether a backup is taken and whether the temp
        // file starts as a copy of the target.
        boolean existed = Files.exists(target);

        // 1. Back up first, so there is something to restore from even if everything
        //    after this goes wrong.
        Path backup = null;
        if (existed) {
            // This call also prunes older backups of the same file.
            backup = ConfigPaths.backupPathFor(target, fileName);
            if (backup != null) {
                try {
                    Files.createDirectories(backup.getParent());
                    Files.copy(target, backup, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    // A backup we could not take is worth recording, but not worth
                    // refusing the user's edit over: the original is untouched either way,
                    // and on a read-only disk the write will fail below anyway.
                    CalriLia.LOGGER.warn("could not create a backup of {} at {}; proceeding without one",
                            target, backup, e);
                    // The caller receives null when the backup copy failed, the same as when there
                    // was nothing to back up.
                    backup = null;
                }
            }
        }

        // 2. Stage a private copy. The move must stay within one directory so that it is
        //    an atomic rename rather than a copy-and-delete across filesystems.
        Path temp = TempSibling.beside(target);
        // This is refused before anything is staged, though a backup may already have been taken
        // above.
        if (temp == null) {
            throw new IOException("config file has no parent directory: " + target);
        }
        Path parent = target.getParent();

        try {
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // Clear a temp file left behind by an earlier failed edit.
            Files.deleteIfExists(temp);
            if (existed) {
                // When the target did not exist, no copy is made and the edit starts with no prior
                // content.
                Files.copy(target, temp, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new IOException("could not stage a temporary copy of " + target, e);
        }

        boolean committed = false;
        try {
            // 3. Edit the copy, never the original.
            try (CommentedFileConfig config = CommentedFileConfig.of(temp)) {
                config.load();
                edit.accept(config);
                // save must finish inside this block before the channel below opens, so that force
                // flushes the complete edited file.
                config.save();
            }

            // 4. Make the bytes durable before giving the name away. A power cut
            //    immediately after the rename must not leave the config zero-length.
            try (FileChannel channel = FileChannel.open(temp, StandardOpenOption.WRITE)) {
                channel.force(true);
            }

            // 5. The single moment the live file changes. A crash before this rename
            //    leaves the original untouched; after it, the edited copy is the config.
            try {
                // REPLACE_EXISTING is needed because the target normally exists. ATOMIC_MOVE means
                // readers see either the old file or the new one.
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                CalriLia.LOGGER.debug("atomic move unsupported for {}; falling back to a plain replace", target);
                // The fallback still replaces the target, but without the all-or-nothing rename.
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            }
            // This is set only after the move, so any exception up to and including the move leads
            // to removal of the temp file.
            committed = true;
            return backup;
        } finally {
            // After a successful move the temp file is already gone; otherwise remove it.
            if (!committed) {
                try {
                    Files.deleteIfExists(temp);
                } catch (IOException e) {
                    CalriLia.LOGGER.warn("could not remove temp file {}", temp, e);
                }
            }
        }
    }
}
