/*
 * Creates a backup folder under backups, named by the current local time, and copies the top-level
 * JSON files of the config directory into it after SimpleEco.save has run.
 */
package tamir.simpleeco;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/** Saves the economy data, then copies every JSON data file into a new timestamped folder. */
public final class BackupManager {
    /**
     * Millisecond precision keeps two backups made in the same second from sharing a folder name.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss-SSS");

    private BackupManager() {}

    public static Path createBackup() throws IOException {
        Path dir = SimpleEco.configDir();
        if (dir == null) throw new IOException("Simple Eco is not initialized.");
        SimpleEco.save();
        Path root = dir.resolve("backups");
        Files.createDirectories(root);
        // createDirectory fails if the folder already exists, so files are never copied into an
        // existing backup.
        Path backup = Files.createDirectory(root.resolve(STAMP.format(LocalDateTime.now())));
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.json")) {
            for (Path file : files) {
                if (Files.isRegularFile(file)) Files.copy(file, backup.resolve(file.getFileName()));
            }
        }
        return backup;
    }
}
