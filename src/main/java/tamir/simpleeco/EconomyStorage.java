/*
 * Persists EconomyData as pretty-printed JSON through Gson. Reads create a default file when none
 * exists, and a failed read backs up the bad file and logs the error. load falls back to fresh
 * data on failure, while tryLoad returns null so a caller can tell a failure apart. Saves write a
 * sibling temp file and then move it over the target.
 */
package tamir.simpleeco;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;

public final class EconomyStorage {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path file;

    public EconomyStorage(Path file) {
        this.file = file;
    }

    public EconomyData load() {
        EconomyData data = tryLoad();
        // Any load failure, including a corrupt file, yields empty data here.
        return data == null ? new EconomyData() : data;
    }

    public EconomyData tryLoad() {
        try {
            // The default data is returned even if writing it fails, since the save result is
            // ignored.
            if (!Files.exists(file)) {
                createParentDirectories();
                EconomyData data = new EconomyData();
                save(data);
                return data;
            }

            String json = Files.readString(file, StandardCharsets.UTF_8);
            EconomyData data = GSON.fromJson(json, EconomyData.class);
            // An empty file or a literal JSON null makes Gson return null, and this turns it into
            // an error so the corrupt-file backup runs.
            if (data == null) throw new IOException("Economy data was empty or JSON null");
            data.fixNulls();
            return data;
        } catch (Exception e) {
            Path backup = backupCorruptFile();
            SimpleEco.LOGGER.error("Failed to load economy data from {}. Corrupt backup: {}", file,
                    backup == null ? "unavailable" : backup, e);
            return null;
        }
    }

    public boolean save(EconomyData data) {
        if (data == null) return false;
        try {
            createParentDirectories();
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(data), StandardCharsets.UTF_8);
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException ignored) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException e) {
            SimpleEco.LOGGER.error("Failed to save economy data to {}.", file, e);
            return false;
        }
    }

    public Path file() { return file; }

    private void createParentDirectories() throws IOException {
        Path parent = file.getParent();
        if (parent != null) Files.createDirectories(parent);
    }

    Path backupCorruptFile() {
        if (!Files.exists(file)) return null;
        try {
            String stamp = Long.toString(Instant.now().toEpochMilli());
            Path backup = file.resolveSibling(file.getFileName() + ".corrupt-" + stamp + ".bak");
            // Without REPLACE_EXISTING, a backup with the same millisecond stamp already present
            // makes the copy fail, and null is returned.
            Files.copy(file, backup, StandardCopyOption.COPY_ATTRIBUTES);
            return backup;
        } catch (IOException backupError) {
            SimpleEco.LOGGER.error("Could not back up corrupt economy data file {}.", file, backupError);
            return null;
        }
    }
}
