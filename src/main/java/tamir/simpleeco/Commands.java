package tamir.simpleeco;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Shared helpers for command handlers: replies, checks, parsing, targets and tab completion. */
public final class Commands {
    /** A player named in an admin command; online is null when the player is offline. */
    public record PlayerTarget(UUID uuid, String name, Player online) {}

    private Commands() {}

    public static void send(CommandSender sender, String message) {
        SimpleEco.msg(sender, message);
    }

    /** Returns the sender as a player, or tells it the command is for players and returns null. */
    public static Player requirePlayer(CommandSender sender, String label) {
        if (sender instanceof Player player) return player;
        send(sender, "Only players can use /" + label + ".");
        return null;
    }

    public static boolean requireModule(CommandSender sender, String module) {
        if (SimpleEco.moduleEnabled(module)) return true;
        send(sender, EcoMessages.get("feature_disabled"));
        return false;
    }

    /** EcoMenu reports its own failures; this adds one line when the menu did not open. */
    public static void menuResult(Player player, String label, String menuName, boolean opened) {
        if (!opened) send(player, "Could not open the " + menuName + " menu (/" + label + ").");
    }

    public static Integer parseInt(String text) {
        try {
            return text == null ? null : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Long parseLong(String text) {
        try {
            return text == null ? null : Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * An online player, else a saved name (any case), else null. Only reads DATA, so no account is
     * created for the name.
     */
    public static PlayerTarget resolveTarget(String name) {
        if (name == null || name.isBlank()) return null;
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return new PlayerTarget(online.getUniqueId(), online.getName(), online);
        if (SimpleEco.DATA == null) return null;
        SimpleEco.DATA.fixNulls();
        for (Map.Entry<String, String> entry : SimpleEco.DATA.playerNames.entrySet()) {
            if (!name.equalsIgnoreCase(entry.getValue())) continue;
            try {
                UUID uuid = UUID.fromString(entry.getKey());
                return new PlayerTarget(uuid, entry.getValue(), Bukkit.getPlayer(uuid));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return null;
    }

    public static void updateOnlineTarget(PlayerTarget target) {
        if (target != null && target.online() != null) SidebarManager.update(target.online());
    }

    /** Keeps the entries that start with prefix, ignoring case. Changes and returns the list. */
    public static List<String> filter(List<String> options, String prefix) {
        String start = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        options.removeIf(option -> !option.toLowerCase(Locale.ROOT).startsWith(start));
        return options;
    }

    public static List<String> knownPlayerNames(String prefix) {
        TreeSet<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        names.addAll(onlinePlayerNames(""));
        if (SimpleEco.DATA != null) {
            SimpleEco.DATA.fixNulls();
            for (String name : SimpleEco.DATA.playerNames.values()) if (name != null) names.add(name);
        }
        return filter(new ArrayList<>(names), prefix);
    }

    public static List<String> onlinePlayerNames(String prefix) {
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) names.add(player.getName());
        return filter(names, prefix);
    }

    /** Ids of items with a price, without the "minecraft:" namespace. */
    public static List<String> sellableItemIds(String prefix) {
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, Long> entry : PriceManager.allPrices().entrySet()) {
            if (entry.getValue() != null && entry.getValue() > 0L) ids.add(entry.getKey().replaceFirst("^minecraft:", ""));
        }
        return filter(ids, prefix);
    }
}
