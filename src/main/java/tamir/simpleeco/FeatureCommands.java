/*
 * Handles /team, /currency and /market on top of SimpleEco.DATA, with handlers that check their
 * arguments and change team, currency and shop records in place. Team invite and accept are passed
 * to a fresh EcoMenu as action strings, while create, leave, home and bank deposits edit TeamData
 * here. /team top, /currency create and /market list work from the console; the other steps need a
 * player. Shop creation and item listing undo their in-memory change when SimpleEco.save returns
 * false.
 */
package tamir.simpleeco;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * /team, /currency and /market: the commands the menus name that EcoCommands does not handle.
 * Team steps that have a menu button run that button's EcoMenu action.
 */
public final class FeatureCommands implements CommandExecutor, TabCompleter {
    /**
     * Sent for an unknown /team subcommand, for missing arguments and for invite without a name;
     * invite with an unknown name gets player_not_found instead.
     */
    private static final String TEAM_USAGE = "Usage: /team [create <name>|invite <player>|accept <id>|leave|chat <message>|home set|money add <amount>|top]";
    private static final String MARKET_USAGE = "Usage: /market list|create <name>|additem <shop> <price>";

    /**
     * One instance serves all three commands; getCommand returns null for a name the plugin does
     * not declare, and that command is then skipped instead of failing startup.
     */
    public static void register(JavaPlugin plugin) {
        FeatureCommands commands = new FeatureCommands();
        for (String name : new String[]{"team", "currency", "market"}) {
            PluginCommand command = plugin.getCommand(name);
            if (command != null) {
                command.setExecutor(commands);
                command.setTabCompleter(commands);
            }
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String alias, String[] args) {
        // Same gate as EcoCommands: the registered name decides the module.
        if (!FeatureAccess.commandEnabled(command.getName())) {
            Commands.send(sender, EcoMessages.get("feature_disabled"));
            return true;
        }
        // Dispatches on the registered name, so every alias reaches the same handler; returning
        // false only for an unexpected name lets Bukkit print that command's usage.
        switch (command.getName().toLowerCase(Locale.ROOT)) {
            case "team" -> team(sender, alias, args);
            case "currency" -> currency(sender, alias, args);
            case "market" -> market(sender, alias, args);
            default -> { return false; }
        }
        return true;
    }

    private static void team(CommandSender sender, String alias, String[] args) {
        // Lower-cased so subcommands match in any case; no arguments gives the empty string, which
        // opens the team menu.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        // Handled before requirePlayer so the console can also list top teams.
        if (sub.equals("top")) {
            teamTop(sender);
            return;
        }
        Player player = Commands.requirePlayer(sender, alias);
        if (player == null) return;
        switch (sub) {
            case "" -> Commands.menuResult(player, alias, "team", EcoMenu.openTeam(player));
            case "create" -> createTeam(player, rest(args, 1));
            case "invite" -> {
                // Only an online player is found, so an offline name cannot be invited here; the
                // action carries the target's UUID, not the typed name.
                Player target = args.length < 2 ? null : Bukkit.getPlayerExact(args[1]);
                if (target == null) Commands.send(player, args.length < 2 ? TEAM_USAGE : EcoMessages.get("player_not_found"));
                else menuAction(player, "team:invite:" + target.getUniqueId());
            }
            case "accept" -> {
                // The id argument is appended to the action string as typed.
                if (args.length < 2) Commands.send(player, TEAM_USAGE);
                else menuAction(player, "team:accept:" + args[1]);
            }
            case "leave" -> leaveTeam(player);
            case "chat" -> {
                if (args.length < 2) Commands.send(player, TEAM_USAGE);
                else SocialManager.teamMessage(player, rest(args, 1));
            }
            case "home" -> {
                // Only the pair home set is accepted; home alone prints the usage.
                if (args.length >= 2 && args[1].equalsIgnoreCase("set")) setTeamHome(player);
                else Commands.send(player, TEAM_USAGE);
            }
            case "money" -> {
                if (args.length >= 3 && args[1].equalsIgnoreCase("add")) addTeamMoney(player, args[2]);
                else Commands.send(player, TEAM_USAGE);
            }
            default -> Commands.send(player, TEAM_USAGE);
        }
    }

    /** Runs a menu button's action for the player, as if clicked on a fresh team page. */
    private static void menuAction(Player player, String action) {
        // A new EcoMenu is built for every call, and only its handleAction is used.
        new EcoMenu(player, EcoMenu.Page.TEAMS, 0, "").handleAction(action);
    }

    /** The creator becomes the owner; the id is the name as ShopCreationManager makes shop ids. */
    private static void createTeam(Player player, String rawName) {
        String uuid = player.getUniqueId().toString();
        // The cleaned name is the one stored and shown; a name that cleans to blank gets the usage
        // line.
        String name = ShopCreationManager.cleanName(rawName);
        if (name.isBlank()) {
            Commands.send(player, "Usage: /team create <name>");
            return;
        }
        // A player may belong to one team only, as recorded in playerTeams.
        if (SimpleEco.DATA.playerTeams.containsKey(uuid)) {
            Commands.send(player, "Leave your current team first.");
            return;
        }
        // Two names that normalise to the same id count as the same team, so the second is refused
        // rather than given another id as createShop does.
        String id = ShopCreationManager.normalizeId(name);
        if (SimpleEco.DATA.teams.containsKey(id)) {
            Commands.send(player, "A team with that name already exists.");
            return;
        }
        TeamData team = new TeamData();
        team.id = id;
        team.name = name;
        // The creator is recorded in members, roles and playerTeams; leaveTeam removes all three,
        // so they must be written together.
        team.members.add(uuid);
        team.roles.put(uuid, "owner");
        SimpleEco.DATA.teams.put(id, team);
        SimpleEco.DATA.playerTeams.put(uuid, id);
        SimpleEco.save();
        Commands.send(player, "Created team " + name + ". Invite players with /team invite <player>.");
    }

    /** A leaving owner hands the team to the next member; the last member's leaving disbands it. */
    private static void leaveTeam(Player player) {
        String uuid = player.getUniqueId().toString();
        TeamData team = requireTeam(player);
        if (team == null) return;
        // Read before roles.remove below, which would otherwise lose whether the leaver owned the
        // team.
        boolean owner = "owner".equals(team.role(uuid));
        team.members.remove(uuid);
        team.roles.remove(uuid);
        // The id comes from playerTeams, and it is what removes the team from teams once no
        // members remain.
        String id = SimpleEco.DATA.playerTeams.remove(uuid);
        SimpleEco.DATA.teamChatMode.remove(uuid);
        if (team.members.isEmpty()) {
            SimpleEco.DATA.teams.remove(id);
            Commands.send(player, "You left " + team.name + " and the empty team was disbanded.");
        } else {
            // Promotion follows list order: members A, B, C with owner A leaving makes B the
            // owner; a non-owner leaving changes no roles.
            if (owner) team.roles.put(team.members.get(0), "owner");
            Commands.send(player, "You left " + team.name + ".");
        }
        SimpleEco.save();
    }

    private static void setTeamHome(Player player) {
        TeamData team = requireTeam(player);
        if (team == null) return;
        Location loc = player.getLocation();
        // Replaces any earlier team home; the world is kept by name along with position, yaw and
        // pitch.
        team.home = new HomePosition(player.getWorld().getName(), loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
        SimpleEco.save();
        Commands.send(player, "Team home set.");
    }

    /** Moves money from the wallet into the team bank, all or nothing. */
    private static void addTeamMoney(Player player, String text) {
        TeamData team = requireTeam(player);
        if (team == null) return;
        Long amount = Commands.parseLong(text);
        // Zero, negative and non-numeric input are rejected before any money moves.
        if (amount == null || amount <= 0L) {
            Commands.send(player, EcoMessages.get("invalid_amount"));
            return;
        }
        // When the guard refuses, this method returns without a message of its own.
        if (!EconomyGuard.transaction(player)) return;
        // The wallet is debited before the bank is credited, so a failed take leaves the bank
        // unchanged.
        if (!SimpleEco.take(player.getUniqueId(), amount)) {
            Commands.send(player, EcoMessages.get("not_enough_money"));
            return;
        }
        team.bank = StackValueCalculator.addNonNegative(team.bank, amount);
        SimpleEco.recordTransaction(player.getName() + " added " + MoneyUtil.money(amount) + " to team " + team.name);
        SimpleEco.save();
        Commands.send(player, "Added " + MoneyUtil.money(amount) + " to the " + team.name + " bank.");
    }

    private static TeamData requireTeam(Player player) {
        TeamData team = SocialManager.teamFor(player);
        if (team == null) Commands.send(player, "You are not in a team.");
        return team;
    }

    /** The ten teams with the largest banks. */
    private static void teamTop(CommandSender sender) {
        List<TeamData> teams = new ArrayList<>(SimpleEco.DATA.teams.values());
        // fixNulls leaves null values in teams, so they are dropped from this copy before sorting.
        teams.removeIf(Objects::isNull);
        if (teams.isEmpty()) {
            Commands.send(sender, "No teams yet.");
            return;
        }
        // Largest bank first: banks 500, 2000 and 0 print as #1 2000, #2 500, #3 0; List.sort is
        // stable, so equal banks keep map iteration order.
        teams.sort(Comparator.comparingLong((TeamData team) -> team.bank).reversed());
        Commands.send(sender, "Top team banks:");
        for (int i = 0; i < Math.min(10, teams.size()); i++) {
            TeamData team = teams.get(i);
            Commands.send(sender, "#" + (i + 1) + " " + team.name + " - " + MoneyUtil.money(team.bank) + " (" + team.members.size() + " members)");
        }
    }

    private static void currency(CommandSender sender, String alias, String[] args) {
        // create is checked before requirePlayer so the console can create currencies; the admin
        // check happens inside.
        if (args.length > 0 && args[0].equalsIgnoreCase("create")) {
            createCurrency(sender, args);
            return;
        }
        Player player = Commands.requirePlayer(sender, alias);
        if (player == null) return;
        // The built-in wallet comes first under the configured currency name, then the custom
        // currencies sorted by name.
        Commands.send(player, EcoConfig.current().currencyName + ": " + SimpleEco.balanceText(player.getUniqueId()));
        List<CurrencyDefinition> currencies = new ArrayList<>(SimpleEco.DATA.currencies.values());
        currencies.removeIf(Objects::isNull);
        // Sorts by name, falling back to id, ignoring case; fix runs only afterwards, so the
        // comparator handles a null name itself.
        currencies.sort(Comparator.comparing(c -> c.name == null ? c.id : c.name, String.CASE_INSENSITIVE_ORDER));
        for (CurrencyDefinition currency : currencies) {
            // fix writes the id into a null name on the stored definition itself.
            currency.fix();
            Commands.send(player, currency.name + ": " + CurrencyManager.format(currency.id, CurrencyManager.balance(player.getUniqueId(), currency.id)));
        }
    }

    private static void createCurrency(CommandSender sender, String[] args) {
        if (!PermissionUtil.admin(sender, "simpleeco.admin")) {
            Commands.send(sender, EcoMessages.get("admin_no_permission"));
            return;
        }
        if (args.length < 3) {
            Commands.send(sender, "Usage: /currency create <id> <name>");
            return;
        }
        // normalize trims and lower-cases, so Gems and gems are the same id; money always exists,
        // so the built-in wallet cannot be redefined.
        String id = CurrencyManager.normalize(args[1]);
        if (CurrencyManager.exists(id)) {
            Commands.send(sender, "That currency already exists.");
            return;
        }
        CurrencyDefinition currency = new CurrencyDefinition();
        currency.id = id;
        // The name is every word after the id: /currency create gems Shiny Gems gives id gems and
        // name Shiny Gems.
        currency.name = rest(args, 2);
        SimpleEco.DATA.currencies.put(id, currency);
        SimpleEco.recordAdminAction(sender, "Created currency " + id);
        Commands.send(sender, "Created currency " + currency.name + " (" + id + ").");
    }

    private static void market(CommandSender sender, String alias, String[] args) {
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        // Checked before requirePlayer so the console can list shops.
        if (sub.equals("list")) {
            listShops(sender);
            return;
        }
        if (!sub.equals("create") && !sub.equals("additem")) {
            Commands.send(sender, MARKET_USAGE);
            return;
        }
        // The label includes the subcommand, so the reply names /market create or /market additem.
        Player player = Commands.requirePlayer(sender, alias + " " + sub);
        if (player == null) return;
        if (!ShopCreationManager.canCreate(player)) {
            Commands.send(player, "You do not have permission to create marketplace shops.");
            return;
        }
        if (sub.equals("create")) createShop(player, rest(args, 1));
        else addShopItem(player, args);
    }

    private static void listShops(CommandSender sender) {
        List<CustomShop> shops = new ArrayList<>(SimpleEco.DATA.customShops.values());
        shops.removeIf(Objects::isNull);
        if (shops.isEmpty()) {
            Commands.send(sender, "No marketplace shops yet.");
            return;
        }
        // fix runs first because it fills a null name, which the case-insensitive comparator would
        // fail on, and drops item-less listings so the counts match what is stored.
        shops.forEach(CustomShop::fix);
        shops.sort(Comparator.comparing(shop -> shop.name, String.CASE_INSENSITIVE_ORDER));
        Commands.send(sender, "Marketplace shops:");
        for (CustomShop shop : shops) {
            Commands.send(sender, shop.name + " (" + shop.id + ") - " + shop.items.size() + " items, /shop to browse");
        }
    }

    /** An empty shop with the wizard's name and id rules; a failed save undoes it, as in ShopCreationManager.save. */
    private static void createShop(Player player, String rawName) {
        String name = ShopCreationManager.cleanName(rawName);
        if (name.isBlank()) {
            Commands.send(player, "Usage: /market create <name>");
            return;
        }
        CustomShop shop = new CustomShop();
        // Unlike createTeam, a clashing name is not refused; uniqueShopId is given the normalised
        // name and its result becomes the key.
        shop.id = ShopCreationManager.uniqueShopId(ShopCreationManager.normalizeId(name));
        shop.name = name;
        // Added before save so save can write it; on failure it is removed again, so memory holds
        // no shop the save did not write.
        SimpleEco.DATA.customShops.put(shop.id, shop);
        if (!SimpleEco.save()) {
            SimpleEco.DATA.customShops.remove(shop.id);
            Commands.send(player, "The shop could not be saved. Check the server console and try again.");
            return;
        }
        SimpleEco.recordAdminAction(player, "Created marketplace shop " + name);
        Commands.send(player, "Created " + name + ". Hold an item and use /market additem " + shop.id + " <price>.");
    }

    /** Lists the held stack (it stays in the hand) at a price in the range the wizard allows. */
    private static void addShopItem(Player player, String[] args) {
        if (args.length < 3) {
            Commands.send(player, "Usage: /market additem <shop> <price>");
            return;
        }
        // The typed id is trimmed and lower-cased before lookup, so MyShop finds a shop keyed
        // myshop.
        CustomShop shop = SimpleEco.DATA.customShops.get(CurrencyManager.normalize(args[1]));
        if (shop == null) {
            Commands.send(player, "No shop with that id. See /market list.");
            return;
        }
        ItemStack held = player.getInventory().getItemInMainHand();
        if (Materials.isEmpty(held)) {
            Commands.send(player, EcoMessages.get("hold_item"));
            return;
        }
        Long price = Commands.parseLong(args[2]);
        // Accepts 0 (free) up to maxPaymentAmount, with the cap never below 1: when
        // maxPaymentAmount is 0, only 0 and 1 pass.
        if (price == null || price < 0L || price > Math.max(1L, EcoConfig.current().maxPaymentAmount)) {
            Commands.send(player, EcoMessages.get("invalid_amount"));
            return;
        }
        CustomShopItem listing = new CustomShopItem();
        listing.item = new SimpleStack(Materials.idOf(held), held.getAmount());
        listing.price = price;
        shop.items.add(listing);
        // The same listing object is removed on failure, so an identical listing added earlier
        // stays.
        if (!SimpleEco.save()) {
            shop.items.remove(listing);
            Commands.send(player, "The shop could not be saved. Check the server console and try again.");
            return;
        }
        // The reply and the admin log use the cleaned item name, and the price is shown in the
        // shop's own currency.
        String what = listing.item.count + "x " + SellUtil.cleanName(listing.item.itemId);
        SimpleEco.recordAdminAction(player, "Added " + what + " to marketplace shop " + shop.name);
        Commands.send(player, "Added " + what + " to " + shop.name + " for " + CurrencyManager.format(shop.currencyId, price) + ".");
    }

    /**
     * Joins args from index from onward with single spaces; past the end it returns an empty
     * string, so create Red Team from 1 gives Red Team.
     */
    private static String rest(String[] args, int from) {
        return from >= args.length ? "" : String.join(" ", Arrays.copyOfRange(args, from, args.length));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        String name = command.getName().toLowerCase(Locale.ROOT);
        if (name.equals("team") && args.length == 2 && args[0].equalsIgnoreCase("invite")) return Commands.onlinePlayerNames(args[1]);
        // Beyond the first argument an empty list is returned, since null would make Bukkit
        // suggest player names.
        if (args.length != 1) return List.of();
        List<String> subs = switch (name) {
            case "team" -> List.of("create", "invite", "accept", "leave", "chat", "home", "money", "top");
            case "currency" -> List.of("create");
            case "market" -> List.of("list", "create", "additem");
            default -> List.of();
        };
        // Copied into an ArrayList because filter removes entries in place and List.of lists are
        // immutable.
        return Commands.filter(new ArrayList<>(subs), args[0]);
    }
}
