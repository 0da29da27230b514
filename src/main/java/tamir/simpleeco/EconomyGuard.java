/*
 * Gates player economy actions: it rate-limits transactions and menu clicks per player, and checks
 * sales against the balance ceiling, game mode and a server sale limit. Rejections return false,
 * but the warning message is throttled to one per player every five seconds. Its static limiters
 * and warning map hold state per UUID; remove drops one player's entries, and clear drops all of
 * them.
 */
package tamir.simpleeco;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;

final class EconomyGuard {
    private static final ActionLimiter transactions = new ActionLimiter();
    private static final ActionLimiter clicks = new ActionLimiter();
    private static final Map<UUID, Long> lastWarning = new HashMap<>();

    static boolean transaction(Player player) {
        EcoConfig.AntiCheat config = EcoConfig.current().antiCheat;
        // reject always returns false, so the whole expression is true only when anti-cheat is off
        // or the limiter allows the action.
        return !config.enabled || transactions.allow(player.getUniqueId(), System.nanoTime(), config.transactionsPerSecond) ||
                reject(player, "Too many economy actions. Wait a moment.");
    }

    static boolean click(Player player) {
        // Clicks use a fixed limit of 20 in place of a configured value.
        return !EcoConfig.current().antiCheat.enabled || clicks.allow(player.getUniqueId(), System.nanoTime(), 20) ||
                reject(player, "Too many menu clicks. Wait a moment.");
    }

    static boolean sale(Player player, long value) {
        // The balance ceiling applies even when anti-cheat is disabled.
        if (!saleFits(SimpleEco.balance(player.getUniqueId()), value)) return reject(player, "This sale would exceed your balance limit.");
        EcoConfig.AntiCheat config = EcoConfig.current().antiCheat;
        if (config.enabled) {
            if (config.blockCreativeSales && (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR)) {
                return reject(player, "Selling is disabled in creative and spectator mode.");
            }
            if (value > config.maxSaleValue) return reject(player, "This sale exceeds the server sale limit.");
        }
        // A sale that passes every check also uses up a transaction slot.
        return transaction(player);
    }

    static boolean saleFits(long balance, long value) {
        // The value must be positive, and a balance of 0 or less always fits; otherwise the sum
        // must not pass Long.MAX_VALUE, so with a balance of MAX_VALUE-10 a value of 10 fits and
        // 11 does not.
        return value > 0L && (balance <= 0L || value <= Long.MAX_VALUE - balance);
    }

    private static boolean reject(Player player, String reason) {
        long now = System.nanoTime();
        Long previous = lastWarning.get(player.getUniqueId());
        // Five seconds in nanoseconds; comparing by subtraction stays correct even if nanoTime
        // wraps.
        if (previous == null || now - previous >= 5_000_000_000L) {
            lastWarning.put(player.getUniqueId(), now);
            player.sendMessage(SimpleEco.prefix(reason));
            if (EcoConfig.current().antiCheat.logBlockedActions) SimpleEco.LOGGER.warn("Blocked economy action by {}: {}", player.getName(), reason);
        }
        return false;
    }

    static void remove(UUID player) {
        transactions.remove(player);
        clicks.remove(player);
        lastWarning.remove(player);
    }

    static void clear() {
        transactions.clear();
        clicks.clear();
        lastWarning.clear();
    }

    private EconomyGuard() {}
}
