/*
 * Maps a command name or alias to a module key, and reports whether SimpleEco has that module
 * enabled.
 */
package tamir.simpleeco;

import java.util.Locale;

final class FeatureAccess {
    static boolean commandEnabled(String command) {
        // Matching ignores case and the namespace, so "SimpleEco:Sell" becomes "sell" and maps to
        // "selling".
        String name = command.toLowerCase(Locale.ROOT);
        if (name.startsWith("simpleeco:")) name = name.substring("simpleeco:".length());
        String module = switch (name) {
            case "sell", "sellgui" -> "selling";
            case "worth", "price", "prices" -> "price_tools";
            case "balance", "bal", "pay", "currency", "shards" -> "economy";
            case "baltop", "moneytop" -> "leaderboards";
            case "bank" -> "bank";
            case "daily" -> "daily_rewards";
            case "home", "sethome", "delhome" -> "homes";
            case "tpa", "tpaccept", "tpdeny" -> "teleport";
            case "shop", "store", "market", "makret" -> "player_shops";
            case "team", "teams" -> "teams";
            case "auction", "ah" -> "auction_house";
            case "orders" -> "buy_orders";
            default -> null;
        };
        // Commands with no module mapping are always treated as enabled.
        return module == null || SimpleEco.moduleEnabled(module);
    }

    private FeatureAccess() {}
}
