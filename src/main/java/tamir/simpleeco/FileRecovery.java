package tamir.simpleeco;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** Keeps a copy of a file that failed to load before defaults overwrite it. */
public final class FileRecovery {
    private FileRecovery() {}

    /**
     * Copies the file to "name.corrupt-millis.bak" beside it. Returns the copy, or null when there
     * is nothing to copy or the copy fails; never throws.
     */
    public static Path backupCorrupt(Path file, String label) {
        try {
            if (file == null || !Files.exists(file)) return null;
            Path backup = file.resolveSibling(file.getFileName() + ".corrupt-" + System.currentTimeMillis() + ".bak");
            Files.copy(file, backup, StandardCopyOption.COPY_ATTRIBUTES);
            return backup;
        } catch (Exception e) {
            SimpleEco.LOGGER.error("Could not back up corrupt {} file {}.", label, file, e);
            return null;
        }
    }
}
