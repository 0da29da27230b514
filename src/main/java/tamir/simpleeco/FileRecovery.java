package tamir.simpleeco;

import java.nio.file.Path;

/** Keeps a copy of a file that failed to load before defaults overwrite it. */
public final class FileRecovery {
    private FileRecovery() {}

    /**
     * EconomyStorage's backup for any data file: copies it to "name.corrupt-millis.bak" beside it.
     * Returns the copy, or null when there is nothing to copy or the copy fails. EconomyStorage
     * logs a failed copy in its own words, so label goes unused.
     */
    public static Path backupCorrupt(Path file, String label) {
        return new EconomyStorage(file).backupCorruptFile();
    }
}
