package tamir.simpleeco;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/** The market update history in economy-history.json, newest first. */
public final class PriceHistoryStorage {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Type LIST_TYPE = new TypeToken<ArrayList<EconomySnapshot>>() {}.getType();
    /** Every snapshot holds the whole price table twice, so only the latest 50 are kept. */
    static final int MAX_SNAPSHOTS = 50;
    private static final List<EconomySnapshot> history = new ArrayList<>();
    private static Path file;

    private PriceHistoryStorage() {}

    /** A missing file gives an empty history; an unreadable one is backed up first. */
    public static void load(Path historyFile) {
        file = historyFile;
        history.clear();
        try {
            if (!Files.exists(file)) return;
            List<EconomySnapshot> loaded = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), LIST_TYPE);
            if (loaded != null) for (EconomySnapshot snapshot : loaded) if (snapshot != null) history.add(snapshot);
        } catch (Exception e) {
            Path backup = FileRecovery.backupCorrupt(file, "price history");
            SimpleEco.LOGGER.error("Failed to load {}. Starting an empty history. Backup: {}", file, backup, e);
        }
    }

    /** Puts the snapshot first, drops the oldest beyond the cap and saves. */
    public static void add(EconomySnapshot snapshot) {
        history.add(0, snapshot);
        while (history.size() > MAX_SNAPSHOTS) history.remove(history.size() - 1);
        if (file != null) write(file, history);
    }

    public static List<EconomySnapshot> recent(int limit) {
        return new ArrayList<>(history.subList(0, Math.min(limit, history.size())));
    }

    /**
     * Writes the value as JSON to a .tmp sibling and moves it over the file, atomically when the
     * file system allows. Also used by PriceTooltipManager.
     */
    static boolean write(Path target, Object value) {
        try {
            Files.createDirectories(target.getParent());
            Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(value), StandardCharsets.UTF_8);
            try {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException ignored) {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException e) {
            SimpleEco.LOGGER.error("Failed to save {}.", target, e);
            return false;
        }
    }
}
