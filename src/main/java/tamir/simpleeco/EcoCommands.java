/*
 * Turns every registered plugin command into actions on the shared economy state, using one
 * instance as both executor and tab completer. onCommand first asks FeatureAccess whether the
 * command is enabled, then dispatches on the command name; /eco dispatches again on its first
 * argument, and admin subcommands go through permission checks. Give, remove and set go through
 * adminAmount, which validates the player and amount before calling the matching action. Most
 * handlers follow one order: require a player sender, require a module, then either open an
 * EcoMenu screen reported via Commands.menuResult or change SimpleEco.DATA and save it. Tab
 * completion follows the same dispatch and hides /eco subcommands whose module is switched off.
 */
package tamir.simpleeco;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class EcoCommands implements CommandExecutor, TabCompleter {
    /**
     * First-argument suggestions for /eco, covering every case in eco's switch including both
     * anticheat spellings; onTabComplete copies this array and drops entries whose module
     * ecoSubEnabled reports as off.
     */
    private static final String[] ECO_SUB = {
            "menu", "help", "top", "profile", "bank", "daily", "market", "history", "placeholders", "hud",
            "admin", "give", "remove", "set", "reset", "resetall", "reload", "save", "backup", "module",
            "anticheat", "ac"
    };

    /**
     * Binds a single shared instance to each name, so the handlers keep no per-command state.
     * Bukkit returns null from getCommand for a name the plugin does not declare, and such names
     * are skipped without an error.
     */
    public static void register(JavaPlugin plugin) {
        EcoCommands commands = new EcoCommands();
        // Each name here needs a matching case in onCommand's switch, otherwise its default branch
        // returns false.
        String[] names = {"eco", "menu", "shop", "profile", "bank", "daily", "balance", "pay", "sell", "worth", "prices", "baltop",
                "home", "sethome", "delhome", "tpa", "tpaccept", "tpdeny", "auction", "orders"};
        for (String name : names) {
            if (plugin.getCommand(name) != null) {
                plugin.getCommand(name).setExecutor(commands);
                plugin.getCommand(name).setTabCompleter(commands);
            }
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String alias, String[] args) {
        // The check uses command.getName(), the registered name rather than the typed alias, so an
        // alias of a disabled command is blocked as well; returning true stops Bukkit from
        // printing the usage text.
        if (!FeatureAccess.commandEnabled(command.getName())) {
            Commands.send(sender, EcoMessages.get("feature_disabled"));
            return true;
        }
        // Dispatch is on the lowercased registered name; handlers that take alias receive what the
        // player actually typed, so their replies name that label.
        switch (command.getName().toLowerCase()) {
            case "eco" -> eco(sender, args);
            case "menu" -> openMenu(sender);
            case "shop" -> openShopMenu(sender, alias);
            case "profile" -> openProfile(sender);
            case "bank" -> openBank(sender);
            case "daily" -> openDaily(sender);
            case "balance" -> balance(sender);
            case "pay" -> pay(sender, args);
            case "sell" -> sell(sender, alias, args);
            case "worth" -> worth(sender, args);
            case "prices" -> openPrices(sender);
            case "baltop" -> moneyTop(sender);
            case "home" -> goHome(sender, slotArg(args));
            case "sethome" -> setHome(sender, slotArg(args));
            case "delhome" -> deleteHome(sender, slotArg(args));
            case "tpa" -> tpa(sender, args);
            case "tpaccept" -> tpAccept(sender);
            case "tpdeny" -> tpDeny(sender);
            case "auction" -> openAuctions(sender, alias);
            case "orders" -> openOrders(sender, alias);
            // Returning false makes Bukkit show the command's usage; only a registered name
            // without a case here can reach this.
            default -> { return false; }
        }
        return true;
    }

    /**
     * Home slot from the first argument, limited to 1..3. For example "2" gives 2, while "5",
     * "abc" (null from Commands.parseInt) or no argument all give 1, so /home 4 quietly uses home
     * 1.
     */
    private static int slotArg(String[] args) {
        if (args.length >= 1) { Integer slot = Commands.parseInt(args[0]); if (slot != null && slot >= 1 && slot <= 3) return slot; }
        return 1;
    }

    private void eco(CommandSender sender, String[] args) {
        // Every /eco subcommand, admin ones included, first needs the basic menu permission; admin
        // subcommands then check their own permission on top.
        if (!PermissionUtil.player(sender, "simpleeco.command.menu")) {
            Commands.send(sender, EcoMessages.get("no_permission"));
            return;
        }

        // A bare /eco opens the main hub.
        if (args.length == 0) {
            openMenu(sender);
            return;
        }

        // Subcommands are matched case-insensitively, so /eco TOP behaves like /eco top.
        switch (args[0].toLowerCase()) {
            case "module" -> {
                if (!PermissionUtil.admin(sender, "simpleeco.admin")) {
                    noAdmin(sender);
                    return;
                }
                // Exactly three arguments are needed. The literal true/false test comes first
                // because Boolean.parseBoolean turns any other word into false; short-circuiting
                // means setModuleEnabled only runs with a valid value, and its false result also
                // leads to the usage line. Example: /eco module bank maybe prints usage and
                // changes nothing.
                if (args.length == 3 && (args[2].equalsIgnoreCase("true") || args[2].equalsIgnoreCase("false"))
                        && EcoConfig.setModuleEnabled(args[1], Boolean.parseBoolean(args[2]))) {
                    Commands.send(sender, "Module setting saved.");
                } else {
                    Commands.send(sender, "Usage: /eco module <module> <true|false>");
                }
            }
            case "menu" -> openMenu(sender);
            case "help" -> ecoHelp(sender);
            case "top" -> moneyTop(sender);
            case "profile" -> openProfile(sender);
            case "bank" -> openBank(sender);
            case "daily" -> openDaily(sender);
            case "market" -> openMarket(sender);
            case "history" -> openTransactions(sender);
            case "placeholders" -> placeholderDebug(sender);
            case "hud" -> {
                // Only "on" or "off" (any case) change the HUD; a missing or other second argument
                // prints usage.
                if (args.length >= 2 && args[1].equalsIgnoreCase("on")) setHud(sender, true);
                else if (args.length >= 2 && args[1].equalsIgnoreCase("off")) setHud(sender, false);
                else Commands.send(sender, "Usage: /eco hud <on|off>");
            }
            // openAdmin and openGuard do their own admin permission check, which is why these
            // cases have none.
            case "admin" -> openAdmin(sender);
            case "anticheat", "ac" -> openGuard(sender);
            // Give, remove and set share one permission and one validation path and differ only in
            // the action passed by method reference.
            case "give" -> adminAmount(sender, args, "simpleeco.admin.balance", this::ecoGive);
            case "remove" -> adminAmount(sender, args, "simpleeco.admin.balance", this::ecoRemove);
            case "set" -> adminAmount(sender, args, "simpleeco.admin.balance", this::ecoSet);
            // Reset takes no amount, so it cannot use adminAmount and uses a separate reset
            // permission instead.
            case "reset" -> {
                if (!PermissionUtil.admin(sender, "simpleeco.admin.reset")) {
                    noAdmin(sender);
                    return;
                }
                if (args.length < 2) {
                    Commands.send(sender, "Usage: /eco reset <player>");
                    return;
                }
                ecoReset(sender, args[1]);
            }
            case "resetall" -> {
                if (!PermissionUtil.admin(sender, "simpleeco.admin.reset")) {
                    noAdmin(sender);
                    return;
                }
                // Resetting everything requires the literal word confirm as the second argument;
                // without it the command only explains what would happen.
                if (args.length >= 2 && args[1].equalsIgnoreCase("confirm")) ecoResetAll(sender);
                else Commands.send(sender, "Type /eco resetall confirm to reset every balance and empty every bank.");
            }
            case "reload" -> {
                if (!PermissionUtil.admin(sender, "simpleeco.admin.reload")) {
                    noAdmin(sender);
                    return;
                }
                ecoReload(sender);
            }
            case "save" -> {
                if (!PermissionUtil.admin(sender, "simpleeco.admin.reload")) {
                    noAdmin(sender);
                    return;
                }
                ecoSave(sender);
            }
            // Only the create action exists, and any other second argument prints usage.
            case "backup" -> {
                if (!PermissionUtil.admin(sender, "simpleeco.admin.backup")) {
                    noAdmin(sender);
                    return;
                }
                if (args.length >= 2 && args[1].equalsIgnoreCase("create")) createBackup(sender);
                else Commands.send(sender, "Usage: /eco backup create");
            }
            // An unknown subcommand shows the help list instead of an error.
            default -> ecoHelp(sender);
        }
    }

    /**
     * Checks run in this order: permission, argument count, amount. args[0] is echoed in the usage
     * line so it names the subcommand actually typed. Zero passes because only negatives are
     * rejected, so /eco set Steve 0 is allowed, unlike /pay.
     */
    private void adminAmount(CommandSender sender, String[] args, String permission, AmountAction action) {
        if (!PermissionUtil.admin(sender, permission)) {
            noAdmin(sender);
            return;
        }
        if (args.length < 3) {
            Commands.send(sender, "Usage: /eco " + args[0] + " <player> <amount>");
            return;
        }

        Long amount = Commands.parseLong(args[2]);
        if (amount == null || amount < 0) {
            Commands.send(sender, EcoMessages.get("invalid_amount"));
            return;
        }

        // The raw name is handed on; each action resolves it to a possibly offline player on its
        // own.
        action.run(sender, args[1], amount);
    }

    private static void noAdmin(CommandSender sender) {
        Commands.send(sender, EcoMessages.get("admin_no_permission"));
    }

    /**
     * Shows the balance and the leaderboard rank; a rank of zero or below is shown as "None", and
     * rank 3 is shown as "#3".
     */
    static void balance(CommandSender sender) {
        Player player = Commands.requirePlayer(sender, "balance");
        if (player == null) {
            return;
        }

        long balance = SimpleEco.balance(player.getUniqueId());
        int rank = SimpleEco.rank(player.getUniqueId());
        player.sendMessage(SimpleEco.prefix(EcoMessages.format("balance", Map.of("balance", MoneyUtil.money(balance)))));
        player.sendMessage(SimpleEco.prefix(EcoMessages.format("rank", Map.of("rank", rank <= 0 ? "None" : "#" + rank))));
    }

    /**
     * The order is player sender, permission, argument count, online target, amount range,
     * self-payment, balance precheck, transfer. Each failure sends one message and stops, so no
     * money moves unless every check passes.
     */
    private void pay(CommandSender sender, String[] args) {
        Player player = Commands.requirePlayer(sender, "pay");
        if (player == null) {
            return;
        }
        if (!PermissionUtil.player(sender, "simpleeco.command.pay")) {
            Commands.send(sender, EcoMessages.get("no_permission"));
            return;
        }
        if (args.length < 2) {
            Commands.send(sender, "Usage: /pay <player> <amount>");
            return;
        }

        // getPlayerExact only finds online players whose name matches in full, so payments to
        // offline players are refused here.
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            player.sendMessage(SimpleEco.prefix(EcoMessages.get("player_not_found")));
            return;
        }

        Long value = Commands.parseLong(args[1]);
        // Allowed amounts run from 1 to the configured maxPaymentAmount, read from the current
        // config at call time. With a maximum of 1000000, "0", "-5" and "1000001" are all
        // rejected.
        if (value == null || value <= 0 || value > EcoConfig.current().maxPaymentAmount) {
            player.sendMessage(SimpleEco.prefix(EcoMessages.get("invalid_amount")));
            return;
        }

        // Self-payment is compared by UUID, after the amount is validated.
        if (player.getUniqueId().equals(target.getUniqueId())) {
            player.sendMessage(SimpleEco.prefix(EcoMessages.get("pay_self")));
            return;
        }

        long amount = value;
        // The early balance check gives a quick message, but transfer's own result is still
        // checked and its refusal is reported the same way.
        if (SimpleEco.balance(player.getUniqueId()) < amount) {
            player.sendMessage(SimpleEco.prefix(EcoMessages.get("not_enough_money")));
            return;
        }

        if (!SimpleEco.transfer(player, target, amount)) {
            player.sendMessage(SimpleEco.prefix(EcoMessages.get("not_enough_money")));
            return;
        }

        player.sendMessage(SimpleEco.prefix(EcoMessages.format("pay_success", Map.of(
                "player", target.getName(),
                "amount", MoneyUtil.money(amount)
        ))));
        // The recipient is notified only after transfer has returned true.
        target.sendMessage(SimpleEco.prefix(EcoMessages.format("pay_received", Map.of(
                "player", player.getName(),
                "amount", MoneyUtil.money(amount)
        ))));
    }

    // Chat listing of the top ten balances.
    private void moneyTop(CommandSender sender) {
        // Entries come from LeaderboardCache and are numbered by list position, so the listing
        // shows the order the cache returns them in.
        if (!Commands.requireModule(sender, "leaderboards")) {
            return;
        }
        List<LeaderboardCache.Entry> entries = LeaderboardCache.entries();
        if (entries.isEmpty()) {
            Commands.send(sender, "No balances are tracked yet.");
            return;
        }
        Commands.send(sender, "Money leaderboard:");
        // The listing shows at most ten rows; with four tracked balances it prints #1 to #4.
        int limit = Math.min(10, entries.size());
        for (int i = 0; i < limit; i++) {
            LeaderboardCache.Entry e = entries.get(i);
            Commands.send(sender, "#" + (i + 1) + " " + e.name() + " - " + MoneyUtil.money(e.balance()));
        }
    }

// ── /sell — box, hand, all ────────────────────────────────────────────────

    private void sell(CommandSender sender, String alias, String[] args) {
        // A player sender is required before any subcommand is read, and both no arguments and an
        // unrecognised argument fall back to the sell menu.
        Player player = Commands.requirePlayer(sender, "sell");
        if (player == null) {
            return;
        }

        if (args.length == 0) {
            openSellMenu(sender, alias);
            return;
        }

        switch (args[0].toLowerCase()) {
            case "hand" -> sellHand(sender);
            case "box" -> {
                // The sell box only checks its module here; it has no permission check of its own.
                if (Commands.requireModule(sender, "sell_box")) {
                    SellBoxMenu.open(player);
                }
            }
            // Three spellings lead to the same action, and the sell-all permission is checked at
            // this entry point before sellAll runs.
            case "all", "inventory", "inv" -> {
                if (!PermissionUtil.player(sender, "simpleeco.command.sell.all")) {
                    Commands.send(sender, EcoMessages.get("no_permission"));
                    return;
                }
                sellAll(sender);
            }
            default -> openSellMenu(sender, alias);
        }
    }

    /**
     * Static, so it can be called without an EcoCommands instance. The value comes from
     * SellUtil.stackValue for the whole held stack, and zero or less means the item cannot be
     * sold.
     */
    static void sellHand(CommandSender sender) {
        Player player = Commands.requirePlayer(sender, "sell hand");
        if (player == null) {
            return;
        }
        if (!Commands.requireModule(sender, "sell_hand")) {
            return;
        }

        ItemStack item = player.getInventory().getItemInMainHand();
        if (Materials.isEmpty(item)) {
            player.sendMessage(SimpleEco.prefix(EcoMessages.get("hold_item")));
            return;
        }

        long payout = SellUtil.stackValue(item);
        if (payout <= 0) {
            player.sendMessage(SimpleEco.prefix(EcoMessages.get("not_sellable")));
            return;
        }

        // The hand is cleared only after EconomyGuard.sale returns true; on false the method
        // returns with the stack still in hand and sends no message of its own.
        if (!EconomyGuard.sale(player, payout)) {
            return;
        }
        // Id, display name and count are captured before the hand is emptied, and the market and
        // sale records below use them.
        String itemId = Materials.idOf(item);
        String name = SellUtil.cleanName(itemId);
        int amount = item.getAmount();
        player.getInventory().setItemInMainHand(null);
        player.updateInventory();
        // Both records get the full stack count, so selling a stack of 64 logs 64 units.
        SimpleEco.recordMarketSale(itemId, amount);
        SimpleEco.recordSale(player, itemId, amount, payout);

        player.sendMessage(SimpleEco.prefix(EcoMessages.format("sell_hand", Map.of(
                "count", Integer.toString(amount),
                "item", name,
                "amount", MoneyUtil.money(payout)
        ))));
    }

    // Opens a preview menu instead of selling right away.
    void sellAll(CommandSender sender) {
        // Requires a player and the sell_inventory module, then only opens a preview; the sale
        // itself is done by sellAllNow.
        Player player = Commands.requirePlayer(sender, "sell all");
        if (player == null) {
            return;
        }
        if (!Commands.requireModule(sender, "sell_inventory")) {
            return;
        }

        Commands.menuResult(player, "sell all", "sell preview", EcoMenu.openSellPreview(player));
    }

    /**
     * Sells every line SellUtil.inventorySales returns. If the module is off it returns without
     * any message. It makes two passes: the first sums value and count so EconomyGuard sees the
     * whole sale, and the second clears slots only after the guard agrees.
     */
    public static void sellAllNow(Player player) {
        if (!SimpleEco.moduleEnabled("sell_inventory")) return;
        List<SellUtil.SaleLine> sales = SellUtil.inventorySales(player);
        if (sales.isEmpty()) {
            player.sendMessage(SimpleEco.prefix(EcoMessages.get("sell_none")));
            return;
        }

        // Example: lines of 64 wheat worth 128 and 10 carrots worth 30 give a total of 158 and a
        // count of 74, and lastItem ends as the carrot line's name. The list is non-empty here, so
        // the "Items" default is always replaced.
        long total = 0;
        long count = 0;
        String lastItem = "Items";
        for (SellUtil.SaleLine sale : sales) {
            total = StackValueCalculator.addNonNegative(total, sale.total());
            count = StackValueCalculator.addNonNegative(count, sale.count());
            lastItem = sale.itemName();
        }
        // On refusal nothing has been removed and nothing recorded, so the inventory stays as it
        // was.
        if (!EconomyGuard.sale(player, total)) {
            return;
        }

        for (SellUtil.SaleLine sale : sales) {
            SimpleEco.recordMarketSale(sale.itemId(), sale.count());
            // Slots are cleared by the index stored in each sale line, which was computed before
            // the guard ran, so those slots must still hold the priced items.
            player.getInventory().setItem(sale.slot(), null);
        }
        player.updateInventory();
        // One sale record covers the whole batch, labelled with the last line's item name and
        // carrying the combined count and total.
        SimpleEco.recordSale(player, lastItem, count, total);
        player.sendMessage(SimpleEco.prefix(EcoMessages.format("sell_all", Map.of(
                "count", Long.toString(count),
                "amount", MoneyUtil.money(total)
        ))));
    }

// ── /worth — check the sell value of an item without selling it ───────────

    private void worth(CommandSender sender, String[] args) {
        // Two modes: with no argument it prices the held item, otherwise it looks up the item id
        // given.
        Player player = Commands.requirePlayer(sender, "worth");
        if (player == null) {
            return;
        }
        if (!Commands.requireModule(sender, "price_tools")) {
            return;
        }

        if (args.length == 0) {
            // Check the item in hand.
            ItemStack item = player.getInventory().getItemInMainHand();
            if (Materials.isEmpty(item)) {
                player.sendMessage(SimpleEco.prefix(EcoMessages.get("hold_item")));
                return;
            }
            // The price is looked up by material only (item.getType()), while the shown name comes
            // from the stack's id.
            sendWorth(player, item.getType(), SellUtil.cleanName(Materials.idOf(item)));
            return;
        }

        // Look up by item ID argument.
        Material mat = Materials.material(args[0]);
        // Materials.material returning AIR is treated as an unknown id and reported as not
        // sellable.
        if (mat == Material.AIR) {
            player.sendMessage(SimpleEco.prefix(EcoMessages.get("not_sellable")));
            return;
        }
        sendWorth(player, mat, SellUtil.cleanName(Materials.idOf(mat)));
    }

    /**
     * Same as the no-argument branch of worth, but takes a Player directly, so there is no sender
     * check.
     */
    static void worthHand(Player player) {
        if (!Commands.requireModule(player, "price_tools")) return;
        ItemStack item = player.getInventory().getItemInMainHand();
        if (Materials.isEmpty(item)) {
            player.sendMessage(SimpleEco.prefix(EcoMessages.get("hold_item")));
            return;
        }
        sendWorth(player, item.getType(), SellUtil.cleanName(Materials.idOf(item)));
    }

    /**
     * Reports PriceManager's price for the material alone, so the stack size held has no effect on
     * it, unlike the stackValue that sellHand pays; zero or below counts as not sellable.
     */
    static void sendWorth(Player player, Material mat, String name) {
        long value = PriceManager.getPrice(mat);
        if (value <= 0) {
            player.sendMessage(SimpleEco.prefix(EcoMessages.get("not_sellable")));
            return;
        }
        player.sendMessage(SimpleEco.prefix(EcoMessages.format("worth", Map.of(
                "item", name,
                "amount", MoneyUtil.money(value)
        ))));
    }

// ── Eco menus ─────────────────────────────────────────────────────────────

    private void openMenu(CommandSender sender) {
        // The main hub has no module gate, only the player requirement.
        Player player = Commands.requirePlayer(sender, "eco");
        if (player == null) {
            return;
        }
        // Passes the command label, a menu description and EcoMenu's open result to
        // Commands.menuResult; every menu opener below follows this same pattern.
        Commands.menuResult(player, "eco", "main hub", EcoMenu.openMain(player));
    }

    private void openProfile(CommandSender sender) {
        Player player = Commands.requirePlayer(sender, "eco profile");
        if (player == null) {
            return;
        }
        Commands.menuResult(player, "eco profile", "profile", EcoMenu.openProfile(player));
    }

    private void openBank(CommandSender sender) {
        // Here the module is checked before the sender type, so when the module is off even
        // console gets the module message first.
        if (!Commands.requireModule(sender, "bank")) {
            return;
        }
        Player player = Commands.requirePlayer(sender, "eco bank");
        if (player == null) {
            return;
        }
        Commands.menuResult(player, "eco bank", "bank", EcoMenu.openBank(player));
    }

    private void openDaily(CommandSender sender) {
        if (!Commands.requireModule(sender, "daily_rewards")) {
            return;
        }
        Player player = Commands.requirePlayer(sender, "eco daily");
        if (player == null) {
            return;
        }
        Commands.menuResult(player, "eco daily", "daily rewards", EcoMenu.openDaily(player));
    }

    private void openMarket(CommandSender sender) {
        if (!Commands.requireModule(sender, "dynamic_market")) {
            return;
        }
        Player player = Commands.requirePlayer(sender, "eco market");
        if (player == null) {
            return;
        }
        Commands.menuResult(player, "eco market", "market trends", EcoMenu.openMarket(player));
    }

    private void openTransactions(CommandSender sender) {
        if (!Commands.requireModule(sender, "transaction_history")) {
            return;
        }
        Player player = Commands.requirePlayer(sender, "eco history");
        if (player == null) {
            return;
        }
        Commands.menuResult(player, "eco history", "transactions", EcoMenu.openTransactions(player));
    }

    private void openAdmin(CommandSender sender) {
        // Checks run as admin permission, admin_panel module, then player sender.
        if (!PermissionUtil.admin(sender, "simpleeco.admin")) {
            noAdmin(sender);
            return;
        }
        if (!Commands.requireModule(sender, "admin_panel")) {
            return;
        }
        Player player = Commands.requirePlayer(sender, "eco admin");
        if (player == null) {
            return;
        }
        Commands.menuResult(player, "eco admin", "admin panel", EcoMenu.openAdmin(player));
    }

    /**
     * Needs only admin permission and a player, with no module gate, and opens the guard menu with
     * the fixed arguments shown.
     */
    private void openGuard(CommandSender sender) {
        if (!PermissionUtil.admin(sender, "simpleeco.admin")) {
            noAdmin(sender);
            return;
        }
        Player player = Commands.requirePlayer(sender, "eco anticheat");
        if (player == null) {
            return;
        }
        Commands.menuResult(player, "eco anticheat", "anti-cheat menu", EcoMenu.openGuard(player, "", 0));
    }

    static void openShopMenu(CommandSender sender, String alias) {
        // The readiness check comes before SimpleEco.DATA is read below.
        if (!SimpleEco.isReady()) {
            Commands.send(sender, EcoMessages.get("not_initialized"));
            return;
        }
        Player player = Commands.requirePlayer(sender, alias);
        if (player == null) {
            return;
        }
        // The shop is switched by the shopEnabled flag in saved data instead of a module toggle.
        if (!SimpleEco.DATA.shopEnabled) {
            player.sendMessage(SimpleEco.prefix("The shop is currently disabled on this server."));
            return;
        }
        Commands.menuResult(player, alias, "shop", EcoMenu.openShops(player));
    }

    /**
     * Gated by the "selling" module, separate from the sell_hand, sell_box and sell_inventory
     * modules used by the subcommands.
     */
    private void openSellMenu(CommandSender sender, String alias) {
        if (!Commands.requireModule(sender, "selling")) {
            return;
        }
        Player player = Commands.requirePlayer(sender, alias);
        if (player == null) {
            return;
        }
        Commands.menuResult(player, alias, "selling", EcoMenu.openSell(player));
    }

    private void openAuctions(CommandSender sender, String alias) {
        if (!Commands.requireModule(sender, "auction_house")) {
            return;
        }
        Player player = Commands.requirePlayer(sender, alias);
        if (player == null) {
            return;
        }
        Commands.menuResult(player, alias, "auction", EcoMenu.openAuctions(player));
    }

    private void openOrders(CommandSender sender, String alias) {
        if (!Commands.requireModule(sender, "buy_orders")) {
            return;
        }
        Player player = Commands.requirePlayer(sender, alias);
        if (player == null) {
            return;
        }
        Commands.menuResult(player, alias, "orders", EcoMenu.openOrders(player));
    }

    // /prices opens a menu, so it needs an actual player.
    private void openPrices(CommandSender sender) {
        Player player = Commands.requirePlayer(sender, "prices");
        if (player == null) {
            return;
        }
        if (!Commands.requireModule(sender, "price_tools")) {
            return;
        }
        Commands.menuResult(player, "prices", "prices", EcoMenu.openPrices(player));
    }

    /**
     * Players get the placeholder debug menu; other senders get two server-wide placeholder values
     * printed as text.
     */
    private void placeholderDebug(CommandSender sender) {
        if (!Commands.requireModule(sender, "placeholders")) {
            return;
        }
        if (sender instanceof Player player) {
            Commands.menuResult(player, "eco placeholders", "placeholder debug", EcoMenu.openPlaceholders(player));
            return;
        }
        Commands.send(sender, "%simpleeco_server_total_money% -> " + MoneyUtil.money(LeaderboardCache.totalMoney()));
        Commands.send(sender, "%simpleeco_server_players_tracked% -> " + LeaderboardCache.playersTracked());
    }

    static void ecoHelp(CommandSender sender) {
        Commands.send(sender, "Simple Eco commands:");
        Commands.send(sender, "/eco or /menu - open the economy menu");
        Commands.send(sender, "/bal - show your balance and rank");
        Commands.send(sender, "/pay <player> <amount>");
        Commands.send(sender, "/sell hand");
        Commands.send(sender, "/sell all");
        Commands.send(sender, "/price [item]");
        Commands.send(sender, "/baltop");
        // The admin line is shown only to senders who pass the simpleeco.admin check.
        if (PermissionUtil.admin(sender, "simpleeco.admin")) {
            Commands.send(sender, "Admin: /eco admin, /eco give/remove/set/reset, /eco save, /eco reload, /eco backup create");
        }
    }

    /**
     * The HUD choice is stored per player under the UUID string and saved at once, then the
     * sidebar is updated or cleared so it changes without waiting for another trigger.
     */
    private void setHud(CommandSender sender, boolean enabled) {
        Player player = Commands.requirePlayer(sender, "eco hud");
        if (player == null) {
            return;
        }
        if (!SimpleEco.moduleEnabled("hud")) {
            player.sendMessage(SimpleEco.prefix(EcoMessages.get("feature_disabled")));
            return;
        }
        // fixNulls runs before any DATA map is touched, as it does in every method here that
        // writes to DATA.
        SimpleEco.DATA.fixNulls();
        SimpleEco.DATA.hudEnabled.put(player.getUniqueId().toString(), enabled);
        SimpleEco.save();
        if (enabled) SidebarManager.update(player);
        else SidebarManager.clear(player);
        player.sendMessage(SimpleEco.prefix("HUD " + (enabled ? "enabled." : "disabled.")));
    }

    /**
     * The target may be offline because resolveTarget works from a name; updateOnlineTarget runs
     * after the balance change, and only an online target gets a chat message.
     */
    private void ecoGive(CommandSender sender, String targetName, long amount) {
        Commands.PlayerTarget target = Commands.resolveTarget(targetName);
        if (target == null) {
            Commands.send(sender, EcoMessages.get("player_not_found"));
            return;
        }
        SimpleEco.add(target.uuid(), amount);
        Commands.updateOnlineTarget(target);
        SimpleEco.recordAdminAction(sender, "Added " + MoneyUtil.money(amount) + " to " + target.name());
        Commands.send(sender, "Added " + MoneyUtil.money(amount) + " to " + target.name() + "'s balance.");
        if (target.online() != null) {
            target.online().sendMessage(SimpleEco.prefix("Added " + MoneyUtil.money(amount) + " to your balance."));
        }
    }

    private void ecoRemove(CommandSender sender, String targetName, long amount) {
        Commands.PlayerTarget target = Commands.resolveTarget(targetName);
        if (target == null) {
            Commands.send(sender, EcoMessages.get("player_not_found"));
            return;
        }
        // The messages use the amount SimpleEco.remove returns, not the requested one, so they
        // show what was actually taken.
        long removed = SimpleEco.remove(target.uuid(), amount);
        Commands.updateOnlineTarget(target);
        SimpleEco.recordAdminAction(sender, "Removed " + MoneyUtil.money(removed) + " from " + target.name());
        Commands.send(sender, "Removed " + MoneyUtil.money(removed) + " from " + target.name() + "'s balance.");
        if (target.online() != null) {
            target.online().sendMessage(SimpleEco.prefix("Removed " + MoneyUtil.money(removed) + " from your balance."));
        }
    }

    private void ecoSet(CommandSender sender, String targetName, long amount) {
        Commands.PlayerTarget target = Commands.resolveTarget(targetName);
        if (target == null) {
            Commands.send(sender, EcoMessages.get("player_not_found"));
            return;
        }
        SimpleEco.setBalance(target.uuid(), amount);
        Commands.updateOnlineTarget(target);
        // The balance is read back after setting and that value is reported, rather than the
        // requested amount.
        long balance = SimpleEco.balance(target.uuid());
        SimpleEco.recordAdminAction(sender, "Set " + target.name() + " to " + MoneyUtil.money(balance));
        Commands.send(sender, "Set " + target.name() + "'s balance to " + MoneyUtil.money(balance) + ".");
        if (target.online() != null) {
            target.online().sendMessage(SimpleEco.prefix("Your balance was set to " + MoneyUtil.money(balance) + "."));
        }
    }

    private void ecoReset(CommandSender sender, String targetName) {
        Commands.PlayerTarget target = Commands.resolveTarget(targetName);
        if (target == null) {
            Commands.send(sender, EcoMessages.get("player_not_found"));
            return;
        }
        // Drops the player's bank entry and puts the wallet back to the configured starting money.
        SimpleEco.DATA.fixNulls();
        SimpleEco.DATA.bankBalances.remove(target.uuid().toString());
        SimpleEco.setBalance(target.uuid(), SimpleEco.startingMoney());
        Commands.updateOnlineTarget(target);
        SimpleEco.recordAdminAction(sender, "Reset " + target.name() + "'s balance and bank");
        Commands.send(sender, "Reset " + target.name() + "'s balance and bank.");
        if (target.online() != null) {
            target.online().sendMessage(SimpleEco.prefix("Your balance was reset."));
        }
    }

    /**
     * Only players that already have an entry in balances are reset; every bank entry is dropped,
     * the leaderboard cache is invalidated so rankings recompute, and the data is saved.
     */
    private void ecoResetAll(CommandSender sender) {
        SimpleEco.DATA.fixNulls();
        // Only existing keys are overwritten, so the key set stays the same while it is iterated.
        for (String uuid : SimpleEco.DATA.balances.keySet()) {
            SimpleEco.DATA.balances.put(uuid, SimpleEco.startingMoney());
        }
        SimpleEco.DATA.bankBalances.clear();
        LeaderboardCache.invalidate();
        SimpleEco.recordAdminAction(sender, "Reset every tracked balance and bank");
        SimpleEco.save();
        Commands.send(sender, "Reset every tracked balance to " + MoneyUtil.money(SimpleEco.startingMoney()) + " and emptied every bank.");
    }

    private void ecoReload(CommandSender sender) {
        SimpleEco.reloadConfigs();
        SimpleEco.recordAdminAction(sender, "Reloaded config");
        Commands.send(sender, EcoMessages.get("reload"));
    }

    /**
     * All five save calls always run, but only the economy data result is checked; when it fails,
     * no admin action is recorded.
     */
    private void ecoSave(CommandSender sender) {
        boolean savedData = SimpleEco.save();
        PriceManager.save();
        PriceTooltipManager.save();
        EcoConfig.save();
        EcoMessages.save();
        if (!savedData) {
            Commands.send(sender, "Economy data could not be saved. Check the server log for details.");
            return;
        }
        SimpleEco.recordAdminAction(sender, "Forced data save");
        Commands.send(sender, EcoMessages.get("save"));
    }

    /**
     * A failed backup is reported briefly to the sender and logged with the exception to the
     * server logger.
     */
    private void createBackup(CommandSender sender) {
        if (!Commands.requireModule(sender, "backups")) {
            return;
        }
        try {
            Path backup = BackupManager.createBackup();
            SimpleEco.recordAdminAction(sender, "Created backup " + backup.getFileName());
            Commands.send(sender, "Created backup: " + backup.getFileName());
        } catch (IOException exception) {
            Commands.send(sender, "Backup failed. Check the server console.");
            SimpleEco.LOGGER.error("Backup failed.", exception);
        }
    }

// ── Home system — 3 home slots ──────────────────────────────────────────

    private void setHome(CommandSender sender, int slot) {
        Player player = Commands.requirePlayer(sender, "sethome");
        if (player == null) {
            return;
        }
        if (!Commands.requireModule(sender, "homes")) {
            return;
        }
        // Stores the world name, coordinates, yaw and pitch, so the return trip keeps the facing
        // direction.
        Location loc = player.getLocation();
        HomePosition home = new HomePosition(
                player.getWorld().getName(),
                loc.getX(), loc.getY(), loc.getZ(),
                loc.getYaw(), loc.getPitch()
        );
        SimpleEco.DATA.fixNulls();
        // Store in multi-home map.
        SimpleEco.DATA.multiHomes
                .computeIfAbsent(player.getUniqueId().toString(), k -> new HashMap<>())
                .put(Integer.toString(slot), home);
        // Mirror slot-1 home to the legacy map.
        if (slot == 1) SimpleEco.DATA.homes.put(player.getUniqueId().toString(), home);
        // Saved right away, so the home survives a restart.
        SimpleEco.save();
        player.sendMessage(SimpleEco.prefix("Home " + slot + " set."));
    }

    /**
     * Needs both the homes and the teleport modules. Example: a player with only a legacy home
     * typing /home gets slot 1, finds nothing in multiHomes and falls back to the legacy map.
     */
    private void goHome(CommandSender sender, int slot) {
        Player player = Commands.requirePlayer(sender, "home");
        if (player == null) {
            return;
        }
        if (!Commands.requireModule(sender, "homes")) {
            return;
        }
        if (!Commands.requireModule(sender, "teleport")) {
            return;
        }
        SimpleEco.DATA.fixNulls();
        HomePosition home = null;
        Map<String, HomePosition> playerHomes = SimpleEco.DATA.multiHomes.get(player.getUniqueId().toString());
        if (playerHomes != null) home = playerHomes.get(Integer.toString(slot));
        // Fallback: slot-1 home lives in the legacy map.
        if (home == null && slot == 1) home = SimpleEco.DATA.homes.get(player.getUniqueId().toString());

        if (home == null) {
            player.sendMessage(SimpleEco.prefix("Home " + slot + " is not set."));
            return;
        }
        // The actual move is left to TeleportManager.startHome.
        TeleportManager.startHome(player, home);
    }

    /**
     * Slot 1 is removed from both maps so goHome's legacy fallback cannot bring it back. The reply
     * says deleted even if nothing was set.
     */
    private void deleteHome(CommandSender sender, int slot) {
        Player player = Commands.requirePlayer(sender, "delhome");
        if (player == null) {
            return;
        }
        if (!Commands.requireModule(sender, "homes")) {
            return;
        }
        SimpleEco.DATA.fixNulls();
        Map<String, HomePosition> playerHomes = SimpleEco.DATA.multiHomes.get(player.getUniqueId().toString());
        if (playerHomes != null) playerHomes.remove(Integer.toString(slot));
        if (slot == 1) SimpleEco.DATA.homes.remove(player.getUniqueId().toString());
        SimpleEco.save();
        player.sendMessage(SimpleEco.prefix("Home " + slot + " deleted."));
    }

// ── TPA — asks the target player, teleport happens on accept ─────────────

    private void tpa(CommandSender sender, String[] args) {
        Player player = Commands.requirePlayer(sender, "tpa");
        if (player == null) {
            return;
        }
        if (!Commands.requireModule(sender, "teleport")) {
            return;
        }
        if (args.length < 1) {
            Commands.send(sender, "Usage: /tpa <player>");
            return;
        }

        // The target must be online and match the name exactly; TeleportManager.requestToPlayer
        // handles the request and its later accept or deny.
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            player.sendMessage(SimpleEco.prefix(EcoMessages.get("player_not_found")));
            return;
        }

        TeleportManager.requestToPlayer(player, target);
    }

    /**
     * Acts on whatever request TeleportManager holds for this player; there is no name argument.
     */
    private void tpAccept(CommandSender sender) {
        Player player = Commands.requirePlayer(sender, "tpaccept");
        if (player == null) {
            return;
        }
        if (!Commands.requireModule(sender, "teleport")) {
            return;
        }
        TeleportManager.accept(player);
    }

    private void tpDeny(CommandSender sender) {
        Player player = Commands.requirePlayer(sender, "tpdeny");
        if (player == null) {
            return;
        }
        if (!Commands.requireModule(sender, "teleport")) {
            return;
        }
        TeleportManager.deny(player);
    }

    /**
     * Suggestions follow onCommand's dispatch: one list per command and argument position, and an
     * empty list wherever nothing fits.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return switch (command.getName().toLowerCase()) {
            case "eco" -> {
                if (args.length == 1) {
                    // The array is copied into an ArrayList because the fixed-size list from
                    // Arrays.asList throws on removeIf when it would remove anything.
                    List<String> options = new ArrayList<>(Arrays.asList(ECO_SUB));
                    options.removeIf(sub -> !ecoSubEnabled(sub));
                    yield Commands.filter(options, args[0]);
                }
                // give, remove, set and reset take a player second, so known names are offered,
                // which may include offline players.
                if (args.length == 2 && isAdminBalanceSub(args[0])) {
                    yield Commands.knownPlayerNames(args[1]);
                }
                if (args.length == 2 && args[0].equalsIgnoreCase("hud")) {
                    yield Commands.filter(new ArrayList<>(Arrays.asList("on", "off")), args[1]);
                }
                yield List.of();
            }
            // pay and tpa look targets up with getPlayerExact, so only online names are suggested.
            case "pay", "tpa" -> args.length == 1 ? Commands.onlinePlayerNames(args[0]) : List.of();
            case "worth" -> args.length == 1 ? Commands.sellableItemIds(args[0]) : List.of();
            // /sell tab-completes subcommands
            case "sell" -> {
                // Only subcommands whose sell module is on are offered.
                List<String> subs = new ArrayList<>();
                if (SimpleEco.moduleEnabled("sell_hand")) subs.add("hand");
                if (SimpleEco.moduleEnabled("sell_box")) subs.add("box");
                if (SimpleEco.moduleEnabled("sell_inventory")) subs.addAll(List.of("inv", "all", "inventory"));
                yield args.length == 1 ? Commands.filter(subs, args[0]) : List.of();
            }
            // Home commands take a slot number (1-3).
            case "home", "sethome", "delhome" -> args.length == 1
                    ? Commands.filter(new ArrayList<>(Arrays.asList("1", "2", "3")), args[0]) : List.of();
            default -> List.of();
        };
    }

    /**
     * Maps a subcommand to the module that hides it. A null module means the subcommand is always
     * shown; "top" is hidden while leaderboards is off. Matching is case-sensitive, which works
     * because ECO_SUB is all lowercase.
     */
    private static boolean ecoSubEnabled(String sub) {
        String module = switch (sub) {
            case "top" -> "leaderboards";
            case "bank" -> "bank";
            case "daily" -> "daily_rewards";
            case "market" -> "dynamic_market";
            case "history" -> "transaction_history";
            case "placeholders" -> "placeholders";
            case "hud" -> "hud";
            case "admin" -> "admin_panel";
            case "backup" -> "backups";
            default -> null;
        };
        return module == null || SimpleEco.moduleEnabled(module);
    }

    /**
     * Includes reset, which is not an amount command, because it also takes a player name second.
     */
    private static boolean isAdminBalanceSub(String sub) {
        return sub.equalsIgnoreCase("give")
                || sub.equalsIgnoreCase("remove")
                || sub.equalsIgnoreCase("set")
                || sub.equalsIgnoreCase("reset");
    }

    /**
     * The one-method shape that ecoGive, ecoRemove and ecoSet match, so adminAmount can take them
     * as method references after doing the shared validation.
     */
    private interface AmountAction {
        void run(CommandSender sender, String targetName, long amount);
    }

}
