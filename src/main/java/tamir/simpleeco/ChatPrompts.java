package tamir.simpleeco;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** At most one pending chat question per player; the next chat line answers it. */
public final class ChatPrompts {
    /** Concurrent because answers arrive on the chat thread. */
    private static final Map<UUID, Consumer<String>> PENDING = new ConcurrentHashMap<>();

    private ChatPrompts() {}

    /** Replaces any older prompt of this player. */
    public static void prompt(Player player, String message, Consumer<String> callback) {
        PENDING.put(player.getUniqueId(), callback);
        SimpleEco.msg(player, message);
    }

    /**
     * Runs on the chat thread. The prompt is removed before its callback runs, so the callback may
     * prompt again; the callback itself runs on the main thread.
     */
    public static boolean consume(Player player, String chat) {
        Consumer<String> callback = PENDING.remove(player.getUniqueId());
        if (callback == null) return false;
        Bukkit.getScheduler().runTask(SimpleEcoPlugin.get(), () -> callback.accept(chat));
        return true;
    }

    public static void cancel(UUID player) {
        PENDING.remove(player);
    }
}
