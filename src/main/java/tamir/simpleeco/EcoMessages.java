package tamir.simpleeco;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Player-facing texts from messages.json, with § colour codes and {name} placeholders. The texts
 * carry no prefix; SimpleEco.prefix and Commands.send add it.
 */
public final class EcoMessages {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Map<String, String> DEFAULTS = new LinkedHashMap<>();

    static {
        DEFAULTS.put("prefix", "§6[Eco] §f");
        DEFAULTS.put("feature_disabled", "§cThat feature is disabled.");
        DEFAULTS.put("no_permission", "§cYou do not have permission to do that.");
        DEFAULTS.put("admin_no_permission", "§cYou need admin permission to do that.");
        DEFAULTS.put("invalid_amount", "§cInvalid amount.");
        DEFAULTS.put("player_not_found", "§cPlayer not found.");
        DEFAULTS.put("pay_self", "§cYou cannot pay yourself.");
        DEFAULTS.put("not_enough_money", "§cYou do not have enough money.");
        DEFAULTS.put("hold_item", "§cHold an item in your main hand.");
        DEFAULTS.put("not_sellable", "§cThat item cannot be sold.");
        DEFAULTS.put("sell_none", "§cYou have nothing to sell.");
        DEFAULTS.put("not_initialized", "§cSimple Eco is not ready yet.");
        DEFAULTS.put("reload", "§aConfiguration reloaded.");
        DEFAULTS.put("save", "§aData saved.");
        DEFAULTS.put("save_failed", "§cData could not be saved. Check the server log.");
        DEFAULTS.put("menu_open_failed", "§cThat menu could not be opened.");
        DEFAULTS.put("menu_action_failed", "§cThat action failed. Check the server log.");
        DEFAULTS.put("balance", "§aBalance: §f{balance}");
        DEFAULTS.put("rank", "§7Rank: §f{rank}");
        DEFAULTS.put("pay_success", "§aYou paid §f{player} §a{amount}.");
        DEFAULTS.put("pay_received", "§aYou received §f{amount} §afrom §f{player}§a.");
        DEFAULTS.put("sell_hand", "§aSold §f{count}x {item} §afor §f{amount}§a.");
        DEFAULTS.put("sell_all", "§aSold §f{count} §aitems for §f{amount}§a.");
        DEFAULTS.put("worth", "§f{item} §7sells for §a{amount} §7each.");
    }

    /** Replaced as a whole map; volatile so other threads see the latest one. */
    private static volatile Map<String, String> messages = new LinkedHashMap<>(DEFAULTS);
    private static Path file;

    private EcoMessages() {}

    /**
     * Loaded keys override the defaults and missing keys are added; the result is saved straight
     * back. A missing file is created, and a corrupt one is backed up before defaults replace it.
     */
    public static void load(Path messagesFile) {
        file = messagesFile;
        Map<String, String> merged = new LinkedHashMap<>(DEFAULTS);
        try {
            if (Files.exists(file)) {
                Map<String, String> loaded = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8),
                        new TypeToken<Map<String, String>>() {}.getType());
                if (loaded != null) {
                    loaded.forEach((key, value) -> {
                        if (key != null && value != null) merged.put(key, value);
                    });
                }
            }
        } catch (Exception e) {
            Path backup = FileRecovery.backupCorrupt(file, "messages");
            SimpleEco.LOGGER.error("Failed to load {}. Using default messages. Backup: {}", file, backup, e);
        }
        messages = merged;
        save();
    }

    /** Returns false before load has set a path. */
    public static boolean save() {
        return file != null && PriceHistoryStorage.write(file, messages);
    }

    /** Never null: an unknown key returns the key itself. */
    public static String get(String key) {
        String text = messages.get(key);
        return text != null ? text : key;
    }

    /** Replaces each {name} with its value. */
    public static String format(String key, Map<String, String> values) {
        String text = get(key);
        for (Map.Entry<String, String> entry : values.entrySet()) {
            text = text.replace("{" + entry.getKey() + "}", String.valueOf(entry.getValue()));
        }
        return text;
    }
}
