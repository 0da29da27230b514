package tamir.simpleeco;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** The price display settings in price-tooltips.json. */
public final class PriceTooltipManager {
    private static final Gson GSON = new Gson();
    private static Path file;
    private static Settings config = new Settings();

    private PriceTooltipManager() {}

    /** Gson fills these by name; missing keys keep the defaults. */
    public static class Settings {
        /** The buy price is the sell price times this. */
        public double buyMultiplier = 2.0D;
        /** Shows money in short form such as 1.2K. */
        public boolean compactMoney = false;
    }

    /** Unreadable files are backed up and replaced by defaults; the result is written back. */
    public static void load(Path settingsFile) {
        file = settingsFile;
        Settings loaded = null;
        try {
            if (Files.exists(file)) loaded = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Settings.class);
        } catch (Exception e) {
            Path backup = FileRecovery.backupCorrupt(file, "price tooltips");
            SimpleEco.LOGGER.error("Failed to load {}. Using defaults. Backup: {}", file, backup, e);
        }
        config = loaded == null ? new Settings() : loaded;
        save();
    }

    /** Returns false before load has set the file. */
    public static boolean save() {
        return file != null && PriceHistoryStorage.write(file, config);
    }

    public static Settings config() {
        return config;
    }
}
