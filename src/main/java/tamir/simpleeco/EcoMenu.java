/*
 * Builds and runs a six-row chest menu for one player. Each EcoMenu instance draws a single Page
 * into its own Inventory and records which slot triggers which action string. Navigation never
 * redraws in place: open() builds a fresh menu for the target page and shows it on the next server
 * tick, passing context through the payload string and the contentPage index. Clicks come back
 * through handleClick, which checks the clicker, the open inventory, module switches and
 * permissions. It then routes the action by prefix to a handler that changes SimpleEco.DATA or
 * calls another manager, saves, and usually reopens a page.
 */
package tamir.simpleeco;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Acts as the holder of the inventory it creates. handleClick compares the owner's open
 * top-inventory holder with this instance, so clicks that arrive from a menu that has since been
 * replaced by a newer one are ignored.
 */
public final class EcoMenu implements InventoryHolder {
    /**
     * SIZE must stay ROWS × 9 (6 × 9 = 54): fillFrame draws the bottom border at 45 + column and a
     * left and right border on each row, assuming exactly this shape.
     */
    private static final int ROWS = 6;
    private static final int SIZE = 54;

    /**
     * The 28 interior slots inside the frame (rows 1–4, columns 1–7), in reading order. List pages
     * show CONTENT_SLOTS.length entries per page and maxPage divides by this length, so changing
     * the array changes paging everywhere. Index 7 is slot 19, the start of the second interior
     * row; several pages start there to leave the first row for summary tiles.
     */
    private static final int[] CONTENT_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    };

    /**
     * Every screen the menu can show. Constant names are written into action strings ("open:NAME",
     * "page:NAME:…") and read back with Page.valueOf, so renaming a constant breaks every action
     * string that spells it. draw, titleFor, accentPane, accentColor and requiredModule all switch
     * over these values.
     */
    enum Page {
        MAIN, ECONOMY, COMMERCE, TRAVEL, COMMUNITY, PROGRESS, SERVER, PAY_PLAYERS, PAY_AMOUNT, PAY_CONFIRM, SELL, SELL_PREVIEW, PRICES, PRICE_EDIT, MARKET, SHOPS, SHOP_DETAIL, AUCTIONS, ORDERS, LEADERBOARDS, PROFILE, HELP, SETTINGS, CURRENCIES,
        FRIENDS, FRIEND_ADD, TEAMS, TEAM_INVITES, TEAM_INVITE_PLAYERS, TEAM_MEMBERS, ADMIN, PLACEHOLDERS, TRANSACTIONS, BANK, DAILY, HOMES, HOME_DELETE, TELEPORT, TP_PLAYERS,
        TP_INCOMING, TP_SENT, ECONOMY_HEALTH, BACKUPS, MODULES, SHOP_CREATE_ITEM, SHOP_CREATE_REVIEW, ADMIN_AC
    }

    /**
     * The only player allowed to act on this menu; handleClick drops clicks from any other UUID.
     */
    private final Player owner;
    /**
     * Assigned once in the constructor, with this menu as its holder; open() hands exactly this
     * inventory to the player.
     */
    private Inventory inventory;
    private final Page page;
    /**
     * Zero-based list page, clamped to at least 0 in the constructor. Only the same-page "page:"
     * action changes it, just before a new menu is opened with the new value.
     */
    private int contentPage;
    /**
     * Page-specific context, never null. It holds a player UUID for PAY_AMOUNT, "uuid|amount" for
     * PAY_CONFIRM, a shop id for SHOP_DETAIL, an item id for PRICE_EDIT, a home number for
     * HOME_DELETE, "ADMIN" on a PLACEHOLDERS page opened from the admin panel, and the guard
     * sub-page for ADMIN_AC.
     */
    private final String payload;
    /**
     * Slot-to-action map filled by button() while drawing; a slot with no entry does nothing when
     * clicked.
     */
    private final Map<Integer, String> actions = new HashMap<>();
    /**
     * Mouse button of the latest click, set by the three-argument handleClick; only forwarded to
     * GuardMenu.click for "ac|" actions.
     */
    private boolean rightClick;

    /**
     * Draws the whole page during construction, so every fill method runs before the menu is
     * shown. Any exception from drawing reaches open(), which reports a failed menu. page and
     * payload must be assigned before createInventory because title() reads both.
     */
    EcoMenu(Player owner, Page page, int contentPage, String payload) {
        this.owner = owner;
        this.page = page;
        this.contentPage = Math.max(0, contentPage);
        this.payload = payload == null ? "" : payload;
        // The inventory is created before draw() runs, since fillFrame and every fill method write
        // straight into it.
        this.inventory = Bukkit.createInventory(this, SIZE, title());
        draw();
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /**
     * Each public opener starts on content page 0 with an empty payload. The module, readiness and
     * scheduling checks all live in open(), and the returned boolean only says that opening was
     * scheduled, not that the player sees the menu yet.
     */
    public static boolean openMain(Player player) {
        return open(player, Page.MAIN, 0, "");
    }

    public static boolean openSell(Player player) {
        return open(player, Page.SELL, 0, "");
    }

    public static boolean openSellPreview(Player player) {
        return open(player, Page.SELL_PREVIEW, 0, "");
    }

    public static boolean openPrices(Player player) {
        return open(player, Page.PRICES, 0, "");
    }

    public static boolean openProfile(Player player) {
        return open(player, Page.PROFILE, 0, "");
    }

    public static boolean openPlaceholders(Player player) {
        return open(player, Page.PLACEHOLDERS, 0, "");
    }

    public static boolean openBank(Player player) {
        return open(player, Page.BANK, 0, "");
    }

    public static boolean openDaily(Player player) {
        return open(player, Page.DAILY, 0, "");
    }

    public static boolean openMarket(Player player) {
        return open(player, Page.MARKET, 0, "");
    }

    public static boolean openTransactions(Player player) {
        return open(player, Page.TRANSACTIONS, 0, "");
    }

    public static boolean openFriends(Player player) {
        return open(player, Page.FRIENDS, 0, "");
    }

    public static boolean openTeam(Player player) {
        return open(player, Page.TEAMS, 0, "");
    }

    public static boolean openShops(Player player) {
        return open(player, Page.SHOPS, 0, "");
    }

    public static boolean openAuctions(Player player) {
        return open(player, Page.AUCTIONS, 0, "");
    }

    public static boolean openOrders(Player player) {
        return open(player, Page.ORDERS, 0, "");
    }

    /**
     * Admin pages are gated here before the menu is built and again by actionAllowed for any
     * button that leads to them. A null player gets false with no message.
     */
    public static boolean openAdmin(Player player) {
        if (player != null && PermissionUtil.admin(player, "simpleeco.admin")) {
            return open(player, Page.ADMIN, 0, "");
        }
        if (player != null) {
            player.sendMessage(SimpleEco.prefix(EcoMessages.get("admin_no_permission")));
        }
        return false;
    }

    /**
     * guardPage becomes the payload and contentPage the guard list page; both reach GuardMenu
     * through title() and fillGuard. It uses the same simpleeco.admin check as openAdmin.
     */
    public static boolean openGuard(Player player, String guardPage, int contentPage) {
        if (player != null && PermissionUtil.admin(player, "simpleeco.admin")) {
            return open(player, Page.ADMIN_AC, contentPage, guardPage);
        }
        if (player != null) {
            player.sendMessage(SimpleEco.prefix(EcoMessages.get("admin_no_permission")));
        }
        return false;
    }

    /**
     * The guard page's title depends on the payload, so GuardMenu computes it; every other page
     * uses the fixed text from titleFor.
     */
    private String title() {
        return page == Page.ADMIN_AC ? GuardMenu.title(new GuardMenuPaper(), payload) : EcoMenu.titleFor(page);
    }

    /**
     * Besides the player_shops module check inside open(), this needs the global shopEnabled
     * switch. shopId becomes the payload that fillShopDetail and handleShopAction look up.
     */
    public static boolean openShop(Player player, String shopId) {
        if (player != null && SimpleEco.DATA.shopEnabled) {
            return open(player, Page.SHOP_DETAIL, 0, shopId);
        }
        if (player != null) {
            player.sendMessage(SimpleEco.prefix("The shop is currently disabled on this server."));
        }
        return false;
    }

    /**
     * Checks run in order: null inputs, the page's module, then plugin readiness. Only the
     * readiness check sends a message, so a disabled module fails silently. The menu is built at
     * once on the calling thread, so drawing failures are caught here, but openInventory waits for
     * the next tick via runTask. The task checks again that the player is online and the module is
     * still on, since either can change in between.
     */
    private static boolean open(Player player, Page page, int contentPage, String payload) {
        if (player == null || page == null) {
            return false;
        }
        String module = EcoMenu.requiredModule(page);
        if (module != null && !SimpleEco.moduleEnabled(module)) {
            return false;
        }
        if (!SimpleEco.isReady()) {
            player.sendMessage(SimpleEco.prefix(EcoMessages.get("not_initialized")));
            return false;
        }
        try {
            EcoMenu menu = new EcoMenu(player, page, contentPage, payload);
            // Captures the already-drawn menu; the lambda calls requiredModule again rather than
            // reusing the earlier result, so a module switched off during the tick stops the open.
            Bukkit.getScheduler().runTask(SimpleEcoPlugin.get(), () -> {
                if (player.isOnline() && (EcoMenu.requiredModule(page) == null || SimpleEco.moduleEnabled(EcoMenu.requiredModule(page)))) {
                    player.openInventory(menu.inventory);
                }
            });
            return true;
        } catch (RuntimeException | LinkageError e) {
            player.sendMessage(SimpleEco.prefix(EcoMessages.get("menu_open_failed")));
            SimpleEco.LOGGER.error("Failed to create Simple Eco menu {} for {}.", page, player.getName(), e);
            return false;
        }
    }

    /**
     * Stores the mouse button before delegating, so the handler reading rightClick sees this
     * click's value rather than the previous one.
     */
    void handleClick(int slot, Player clicker, boolean right) {
        this.rightClick = right;
        this.handleClick(slot, clicker);
    }

    /**
     * Guards in order: the clicker must be the owner, and this menu must still be the owner's open
     * top inventory. EconomyGuard.click must pass, and the page's module must still be on. The
     * action is re-checked with actionAllowed because permissions or modules can change after the
     * button was drawn. Handler exceptions, including Page.valueOf on an unknown name, are logged
     * and reported to the owner instead of being thrown to the caller.
     */
    void handleClick(int slot, Player clicker) {
        if (!clicker.getUniqueId().equals(owner.getUniqueId())) {
            return;
        }
        if (owner.getOpenInventory().getTopInventory().getHolder() != this || !EconomyGuard.click(owner)) {
            return;
        }
        String module = EcoMenu.requiredModule(page);
        if (module != null && !SimpleEco.moduleEnabled(module)) {
            return;
        }
        // Slots without a registered action, including frame panes and display-only tiles, return
        // here with no effect.
        String action = actions.get(slot);
        if (action == null || action.isBlank() || !this.actionAllowed(action)) {
            return;
        }
        try {
            this.handleAction(action);
        } catch (RuntimeException | LinkageError e) {
            owner.sendMessage(SimpleEco.prefix(EcoMessages.get("menu_action_failed")));
            SimpleEco.LOGGER.error("Menu action {} failed for {} on page {}.", action, owner.getName(), page, e);
        }
    }

    /**
     * Clears the action map first so no slot keeps an action from an earlier draw. It then paints
     * the frame and lets the page's fill method overwrite slots on top of it. A Page constant with
     * no case here keeps just the frame, while titleFor's switch expression refuses to compile
     * without it.
     */
    private void draw() {
        actions.clear();
        fillFrame();
        switch (page) {
            case MAIN -> fillMain();
            case ECONOMY -> fillEconomy();
            case COMMERCE -> fillCommerce();
            case TRAVEL -> fillTravel();
            case COMMUNITY -> fillCommunity();
            case PROGRESS -> fillProgress();
            case SERVER -> fillServer();
            case PAY_PLAYERS -> fillPayPlayers();
            case PAY_AMOUNT -> fillPayAmount();
            case PAY_CONFIRM -> fillPayConfirm();
            case SELL -> fillSell();
            case SELL_PREVIEW -> fillSellPreview();
            case PRICES -> fillPrices();
            case PRICE_EDIT -> fillPriceEdit();
            case MARKET -> fillMarket();
            case SHOPS -> fillShops();
            case SHOP_DETAIL -> fillShopDetail();
            case AUCTIONS -> fillAuctions();
            case ORDERS -> fillOrders();
            case LEADERBOARDS -> fillLeaderboards();
            case PROFILE -> fillProfile();
            case HELP -> fillHelp();
            case SETTINGS -> fillSettings();
            case CURRENCIES -> fillCurrencies();
            case FRIENDS -> fillFriends();
            case FRIEND_ADD -> fillFriendAdd();
            case TEAMS -> fillTeams();
            case TEAM_INVITES -> fillTeamInvites();
            case TEAM_INVITE_PLAYERS -> fillTeamInvitePlayers();
            case TEAM_MEMBERS -> fillTeamMembers();
            case ADMIN -> fillAdmin();
            case PLACEHOLDERS -> fillPlaceholders();
            case TRANSACTIONS -> fillTransactions();
            case BANK -> fillBank();
            case DAILY -> fillDaily();
            case HOMES -> fillHomes();
            case HOME_DELETE -> fillHomeDelete();
            case TELEPORT -> fillTeleport();
            case TP_PLAYERS -> fillTeleportPlayers();
            case TP_INCOMING -> fillIncomingTeleports();
            case TP_SENT -> fillSentTeleports();
            case ECONOMY_HEALTH -> fillEconomyHealth();
            case BACKUPS -> fillBackups();
            case MODULES -> fillModules();
            case SHOP_CREATE_ITEM -> fillShopCreateItem();
            case SHOP_CREATE_REVIEW -> fillShopCreateReview();
            case ADMIN_AC -> fillGuard();
        }
    }

    /**
     * Paints every slot with filler, then overdraws the top row (0–8), the bottom row (45–53) and
     * each row's first and last slot (row × 9 and row × 9 + 8) with the edge pane. Last come the
     * accent panes at the four corners and at 48 and 50, and white panes at 3 and 5. Each setItem
     * gets its own clone so no two slots share one ItemStack. Fill methods later replace 45, 48,
     * 49 and 53 with paging, back and close buttons.
     */
    private void fillFrame() {
        ItemStack filler = EcoMenu.item(Material.GRAY_STAINED_GLASS_PANE, " ", ChatColor.DARK_GRAY);
        ItemStack edge = EcoMenu.item(Material.BLACK_STAINED_GLASS_PANE, " ", ChatColor.BLACK);
        ItemStack accent = EcoMenu.item(this.accentPane(), " ", this.accentColor());
        ItemStack pulse = EcoMenu.item(Material.WHITE_STAINED_GLASS_PANE, " ", ChatColor.WHITE);
        for (int slot = 0; slot < SIZE; ++slot) {
            inventory.setItem(slot, filler.clone());
        }
        for (int column = 0; column < 9; ++column) {
            inventory.setItem(column, edge.clone());
            inventory.setItem(45 + column, edge.clone());
        }
        for (int row = 0; row < ROWS; ++row) {
            inventory.setItem(row * 9, edge.clone());
            inventory.setItem(row * 9 + 8, edge.clone());
        }
        inventory.setItem(0, accent.clone());
        inventory.setItem(8, accent.clone());
        inventory.setItem(45, accent.clone());
        inventory.setItem(53, accent.clone());
        inventory.setItem(3, pulse.clone());
        inventory.setItem(5, pulse.clone());
        inventory.setItem(48, accent.clone());
        inventory.setItem(50, accent.clone());
    }

    /**
     * Hub page. The admin tile appears only when the admin_panel module is ready and the owner
     * holds simpleeco.admin, so everyone else sees filler in slot 41.
     */
    private void fillMain() {
        SimpleEco.DATA.fixNulls();
        title(4, Material.EMERALD_BLOCK, "Simple Eco Hub", ChatColor.GREEN,
                "Wallet: " + SimpleEco.balanceText(owner.getUniqueId()),
                "Rank: " + rankText(owner),
                "Online: " + Bukkit.getOnlinePlayers().size());
        button(10, Material.GOLD_INGOT, "Economy", ChatColor.GOLD, "open:ECONOMY",
                "Balance, pay, bank, daily,", "currencies, history, and top players.");
        button(12, Material.CHEST, "Commerce", ChatColor.GREEN, "open:COMMERCE",
                "Sell items, browse prices,", "shops, auctions, and orders.");
        button(14, Material.ENDER_PEARL, "Travel", ChatColor.AQUA, "open:TRAVEL",
                "Homes, player requests,", "incoming TPA, and spawn.");
        button(16, Material.SHIELD, "Community", ChatColor.LIGHT_PURPLE, "open:COMMUNITY",
                "Friends, teams, chat modes,", "and online player actions.");
        button(20, Material.PLAYER_HEAD, "Profile", ChatColor.YELLOW, "open:PROFILE",
                "Stats, progress, homes, team,", "and trading totals.");
        button(22, Material.NETHER_STAR, "Progress", ChatColor.GREEN, "open:PROGRESS",
                "Daily streak, jobs, sales,", "lifetime economy growth.");
        button(24, Material.REDSTONE, "Server Pulse", ChatColor.RED, "open:SERVER",
                "Leaderboards, health, modules,", "transactions, and placeholders.");
        button(29, Material.SUNFLOWER, "Quick Daily", ChatColor.GOLD, "open:DAILY",
                "Streak: " + SimpleEco.stat(SimpleEco.DATA.dailyStreak, owner.getUniqueId()),
                ready("daily_rewards") ? "Open reward screen." : "Daily rewards disabled.");
        // Hand and inventory values are computed by SellUtil every time this page is drawn; they
        // are a preview, and the sale itself happens on later pages.
        button(31, Material.EMERALD, "Quick Sell Value", ChatColor.AQUA, "open:SELL",
                "Hand: " + MoneyUtil.money(SellUtil.handValue(owner)),
                "Inventory: " + MoneyUtil.money(SellUtil.inventoryValue(owner)));
        button(33, Material.COMPARATOR, "Settings", ChatColor.WHITE, "open:SETTINGS",
                "HUD, module status,", "and placeholder tools.");
        button(39, Material.BOOK, "Help", ChatColor.WHITE, "open:HELP",
                "Command map for every system.");
        if (ready("admin_panel") && PermissionUtil.admin(owner, "simpleeco.admin")) {
            button(41, Material.COMMAND_BLOCK, "Admin Panel", ChatColor.RED, "open:ADMIN",
                    "Money tools, prices, backups,", "health, reload, and debug.");
        }
        closeButton();
    }

    /**
     * Navigation page; each button's action passes through actionAllowed inside button(), so tiles
     * leading to disabled modules are not drawn. Slot 31 has a null action and only shows command
     * hints.
     */
    private void fillEconomy() {
        UUID uuid = owner.getUniqueId();
        title(4, Material.GOLD_BLOCK, "Economy", ChatColor.GOLD,
                "Wallet: " + SimpleEco.balanceText(uuid),
                "Bank: " + MoneyUtil.money(SimpleEco.stat(SimpleEco.DATA.bankBalances, uuid)),
                "Rank: " + rankText(owner));
        button(10, Material.EMERALD, "Balance", ChatColor.GREEN, "balance",
                "Refresh wallet and rank.");
        button(12, Material.PLAYER_HEAD, "Pay Player", ChatColor.AQUA, "open:PAY_PLAYERS",
                "Pick an online player,", "choose amount, confirm.");
        button(14, Material.ENDER_CHEST, "Bank", ChatColor.BLUE, "open:BANK",
                ready("bank") ? "Deposit and withdraw money." : "Bank module disabled.");
        button(16, Material.SUNFLOWER, "Daily Rewards", ChatColor.GOLD, "open:DAILY",
                ready("daily_rewards") ? "Claim streak rewards." : "Daily rewards disabled.");
        button(20, Material.AMETHYST_SHARD, "Currencies", ChatColor.LIGHT_PURPLE, "open:CURRENCIES",
                "Money plus custom currencies.", "Includes shards if configured.");
        button(22, Material.GOLD_INGOT, "Richest Players", ChatColor.YELLOW, "open:LEADERBOARDS",
                ready("leaderboards") ? "Server balance leaderboard." : "Leaderboards disabled.");
        button(24, Material.PAPER, "Transactions", ChatColor.WHITE, "open:TRANSACTIONS",
                ready("transaction_history") ? "Recent economy activity." : "History disabled.");
        button(31, Material.WRITABLE_BOOK, "Economy Commands", ChatColor.WHITE, null,
                "/bal", "/pay <player> <amount>", "/eco bank, /eco daily");
        backButton(Page.MAIN);
        closeButton();
    }

    /**
     * The shop count reads the map size directly. The wizard tile needs
     * ShopCreationManager.canCreate and also the player_shops module, which actionAllowed checks
     * for "creator:" actions.
     */
    private void fillCommerce() {
        title(4, Material.CHEST, "Commerce", ChatColor.GREEN,
                "Hand value: " + MoneyUtil.money(SellUtil.handValue(owner)),
                "Inventory value: " + MoneyUtil.money(SellUtil.inventoryValue(owner)),
                "Sell system: " + onOff(SimpleEco.moduleEnabled("selling")));
        button(10, Material.CHEST, "Sell Center", ChatColor.GREEN, "open:SELL",
                ready("selling") ? "Sell hand or preview inventory." : "Selling module disabled.");
        button(12, Material.EMERALD, "Live Prices", ChatColor.AQUA, "open:PRICES",
                ready("selling") ? "Browse and inspect sell values." : "Prices disabled with selling.");
        button(14, Material.COMPASS, "Market Trends", ChatColor.YELLOW, "open:MARKET",
                ready("dynamic_market") ? "Dynamic price health and changes." : "Dynamic market disabled.");
        button(16, Material.BARREL, "Custom Shops", ChatColor.GOLD, "open:SHOPS",
                SimpleEco.DATA.customShops.size() + " shops configured.",
                SimpleEco.DATA.shopEnabled ? "Browse shop menus." : "Shop switch is disabled.");
        button(21, Material.CLOCK, "Auction House", ChatColor.LIGHT_PURPLE, "open:AUCTIONS",
                "Listings: " + SimpleEco.DATA.auctions.size(),
                moduleText("auction_house"));
        button(23, Material.WRITABLE_BOOK, "Buy Orders", ChatColor.WHITE, "open:ORDERS",
                "Orders: " + SimpleEco.DATA.orders.size(),
                moduleText("buy_orders"));
        if (ShopCreationManager.canCreate(owner)) {
            button(25, Material.BARREL, "Create Marketplace Shop", ChatColor.GOLD, "creator:start",
                    "Open the shop wizard.");
        }
        button(31, Material.PAPER, "Commerce Commands", ChatColor.WHITE, null,
                "/sell hand, /sell all", "/price [item]", "/market list");
        backButton(Page.MAIN);
        closeButton();
    }

    /**
     * The home count reads only this UUID's multiHomes map, defaulting to an empty map for a
     * player with no homes. Cooldown seconds come straight from TeleportManager.
     */
    private void fillTravel() {
        title(4, Material.COMPASS, "Travel", ChatColor.AQUA,
                "Cooldown: " + TeleportManager.cooldownRemainingSeconds(owner) + "s",
                "Homes: " + SimpleEco.DATA.multiHomes.getOrDefault(owner.getUniqueId().toString(), Map.of()).size());
        button(10, Material.RED_BED, "Homes", ChatColor.GREEN, "open:HOMES",
                ready("homes") ? "Set, delete, and teleport." : "Homes disabled.");
        button(12, Material.ENDER_PEARL, "Teleport Hub", ChatColor.AQUA, "open:TELEPORT",
                ready("teleport") ? "Requests, incoming, sent, spawn." : "Teleport disabled.");
        button(14, Material.PLAYER_HEAD, "Request Player", ChatColor.AQUA, "open:TP_PLAYERS",
                "Online targets: " + onlineTargets().size());
        button(16, Material.COMPASS, "Spawn", ChatColor.GREEN, "tp:spawn",
                ready("teleport") ? "Start spawn teleport." : "Teleport disabled.");
        button(21, Material.WRITABLE_BOOK, "Incoming Requests", ChatColor.YELLOW, "open:TP_INCOMING",
                "Pending: " + TeleportManager.incomingRequests(owner).size());
        button(23, Material.PAPER, "Sent Requests", ChatColor.WHITE, "open:TP_SENT",
                "Pending: " + TeleportManager.sentRequests(owner).size());
        button(31, Material.MAP, "Travel Commands", ChatColor.WHITE, null,
                "/sethome [1-3]", "/home [1-3]", "/tpa <player>");
        backButton(Page.MAIN);
        closeButton();
    }

    /**
     * Friend chat counts as on when the owner has an entry in privateChatTargets; team chat reads
     * teamChatMode with false as the default. The invite tile is drawn with a null action, so
     * display only, unless the owner has a team that lets them invite.
     */
    private void fillCommunity() {
        FriendProfile profile = SocialManager.profile(owner.getUniqueId().toString());
        TeamData team = SocialManager.teamFor(owner);
        title(4, Material.SHIELD, "Community", ChatColor.LIGHT_PURPLE,
                "Friends: " + profile.friends.size(),
                "Team: " + (team == null ? "None" : team.name),
                "Online players: " + Bukkit.getOnlinePlayers().size());
        button(10, Material.PLAYER_HEAD, "Friends", ChatColor.AQUA, "open:FRIENDS",
                "Requests: " + profile.requests.size(),
                "Private chat: " + (SimpleEco.DATA.privateChatTargets.containsKey(owner.getUniqueId().toString()) ? "On" : "Off"));
        button(12, Material.SHIELD, "Teams", ChatColor.LIGHT_PURPLE, "open:TEAMS",
                moduleText("teams"),
                team == null ? "Create or accept an invite." : "Members: " + team.members.size() + "/" + SimpleEco.DATA.maxTeamMembers);
        button(14, Material.WRITABLE_BOOK, "Team Invites", ChatColor.YELLOW, "open:TEAM_INVITES",
                "Pending: " + this.teamInvites().size());
        button(16, Material.NAME_TAG, "Invite To Team", ChatColor.GREEN,
                team != null && team.canInvite(owner.getUniqueId().toString()) ? "open:TEAM_INVITE_PLAYERS" : null,
                team == null ? "Join or create a team first." : "Invite online players.");
        button(21, Material.FEATHER, "Friend Add", ChatColor.GREEN, "open:FRIEND_ADD",
                "Send requests to online players.");
        button(23, Material.OAK_SIGN, "Chat Modes", ChatColor.WHITE, null,
                "Friend chat: " + (SimpleEco.DATA.privateChatTargets.containsKey(owner.getUniqueId().toString()) ? "On" : "Off"),
                "Team chat: " + onOff(SimpleEco.DATA.teamChatMode.getOrDefault(owner.getUniqueId().toString(), false)));
        button(31, Material.BOOK, "Social Tools", ChatColor.WHITE, null,
                "Use the Friends menu for friend actions.", "/team create <name>", "/team chat <message>");
        backButton(Page.MAIN);
        closeButton();
    }

    /**
     * Display page built from per-player stat maps; only the daily, profile and leaderboard tiles
     * navigate anywhere.
     */
    private void fillProgress() {
        UUID uuid = owner.getUniqueId();
        title(4, Material.NETHER_STAR, "Progress", ChatColor.GREEN,
                "Daily streak: " + SimpleEco.stat(SimpleEco.DATA.dailyStreak, uuid),
                "Job: " + SimpleEco.stringStat(SimpleEco.DATA.currentJobs, uuid, "None"),
                "Rank: " + rankText(owner));
        button(10, Material.SUNFLOWER, "Daily Streak", ChatColor.GOLD, "open:DAILY",
                "Current: " + SimpleEco.stat(SimpleEco.DATA.dailyStreak, uuid));
        button(12, Material.EXPERIENCE_BOTTLE, "Job Progress", ChatColor.GREEN, null,
                "Job: " + SimpleEco.stringStat(SimpleEco.DATA.currentJobs, uuid, "None"),
                "XP: " + SimpleEco.stat(SimpleEco.DATA.jobXp, uuid),
                moduleText("jobs"));
        button(14, Material.CHEST, "Selling Stats", ChatColor.AQUA, null,
                "Items sold: " + SimpleEco.stat(SimpleEco.DATA.itemsSold, uuid),
                "Last sale: " + SimpleEco.stringStat(SimpleEco.DATA.lastSaleItem, uuid, "None"),
                "Value: " + MoneyUtil.money(SimpleEco.stat(SimpleEco.DATA.lastSaleValue, uuid)));
        button(16, Material.PAPER, "Lifetime Money", ChatColor.WHITE, null,
                "Earned: " + MoneyUtil.money(SimpleEco.stat(SimpleEco.DATA.totalEarned, uuid)),
                "Spent: " + MoneyUtil.money(SimpleEco.stat(SimpleEco.DATA.totalSpent, uuid)));
        button(21, Material.PLAYER_HEAD, "Full Profile", ChatColor.YELLOW, "open:PROFILE",
                "Detailed player profile.");
        button(23, Material.GOLD_BLOCK, "Leaderboards", ChatColor.GOLD, "open:LEADERBOARDS",
                "Compare balances.");
        backButton(Page.MAIN);
        closeButton();
    }

    /**
     * Summary figures come from LeaderboardCache; the module tile reads live switches on every
     * draw.
     */
    private void fillServer() {
        title(4, Material.REDSTONE, "Server Pulse", ChatColor.RED,
                "Tracked players: " + LeaderboardCache.playersTracked(),
                "Total money: " + MoneyUtil.money(LeaderboardCache.totalMoney()));
        button(10, Material.GOLD_BLOCK, "Leaderboards", ChatColor.YELLOW, "open:LEADERBOARDS",
                "Top balances with saved names.");
        button(12, Material.REDSTONE, "Economy Health", ChatColor.RED, "open:ECONOMY_HEALTH",
                ready("economy_health") ? "Admin economy diagnostics." : "Health module disabled.");
        button(14, Material.COMPASS, "Market Trends", ChatColor.GOLD, "open:MARKET",
                "Dynamic price pulse.");
        button(16, Material.PAPER, "Transactions", ChatColor.WHITE, "open:TRANSACTIONS",
                "Newest money events.");
        button(21, Material.COMPARATOR, "Module Status", ChatColor.LIGHT_PURPLE, null,
                "Selling: " + onOff(SimpleEco.moduleEnabled("selling")),
                "Shops: " + onOff(SimpleEco.moduleEnabled("player_shops")),
                "Teams: " + onOff(SimpleEco.moduleEnabled("teams")));
        button(23, Material.NAME_TAG, "Placeholders", ChatColor.AQUA, "open:PLACEHOLDERS",
                ready("placeholders") ? "Live placeholder output." : "Placeholders disabled.");
        button(31, Material.BOOK, "Server Commands", ChatColor.WHITE, null,
                "/eco history", "/baltop", "/eco placeholders");
        backButton(Page.MAIN);
        closeButton();
    }

    /**
     * Page n shows players at indices n × 28 to n × 28 + 27 of the name-sorted list, without the
     * owner. With 30 other players, contentPage 1 shows indices 28 and 29 in slots 10 and 11, and
     * pageButtons offers only Previous. Each head carries "pay:target:<uuid>", which opens
     * PAY_AMOUNT with that UUID as payload.
     */
    private void fillPayPlayers() {
        List<Player> players = this.onlineTargets();
        title(4, Material.PLAYER_HEAD, "Pay Player", ChatColor.AQUA,
                "Wallet: " + SimpleEco.balanceText(owner.getUniqueId()),
                "Choose an online player.");
        int start = contentPage * CONTENT_SLOTS.length;
        for (int i = 0; i < CONTENT_SLOTS.length; ++i) {
            int index = start + i;
            if (index >= players.size()) break;
            Player target = players.get(index);
            button(CONTENT_SLOTS[i], Material.PLAYER_HEAD, target.getName(), ChatColor.AQUA,
                    "pay:target:" + target.getUniqueId(),
                    "World: " + this.worldName(target),
                    "Distance: " + this.distanceTo(target) + " blocks",
                    "Click to choose amount.");
        }
        // The empty notice uses title(), not button(), so it carries no action.
        if (players.isEmpty()) {
            title(22, Material.PLAYER_HEAD, "No Online Players", ChatColor.GRAY,
                    "Players must be online for menu payments.");
        }
        this.pageButtons(Page.PAY_PLAYERS, players.size(), "");
        backButton(Page.ECONOMY);
        closeButton();
    }

    /**
     * The payload UUID is resolved against online players; if the target has left, only an offline
     * notice with back and close is drawn.
     */
    private void fillPayAmount() {
        Player target = playerFromUuid(payload);
        if (target == null) {
            title(22, Material.BARRIER, "Player Offline", ChatColor.RED, "That player is no longer online.");
            backButton(Page.PAY_PLAYERS);
            closeButton();
            return;
        }
        // The wallet is read once for the header and the Pay All amount; payAmountButton reads it
        // again for each preset.
        long wallet = SimpleEco.balance(owner.getUniqueId());
        title(4, Material.EMERALD, "Pay " + target.getName(), ChatColor.GREEN,
                "Wallet: " + MoneyUtil.money(wallet),
                "Maximum payment: " + MoneyUtil.money(EcoConfig.current().maxPaymentAmount));
        // payAmountButton draws a preset grey and without action when it exceeds the wallet or the
        // server limit.
        payAmountButton(19, target, 100L);
        payAmountButton(20, target, 1000L);
        payAmountButton(21, target, 10000L);
        payAmountButton(23, target, 100000L);
        payAmountButton(24, target, 1000000L);
        // Pay All uses min(wallet, maxPaymentAmount): a wallet of 2,500,000 with a 1,000,000 limit
        // gives 1,000,000. An empty or negative wallet leaves the tile without an action.
        button(25, Material.GOLD_BLOCK, "Pay All", ChatColor.GOLD,
                wallet > 0L ? "pay:amount:" + target.getUniqueId() + ":" + Math.min(wallet, EcoConfig.current().maxPaymentAmount) : null,
                "Pays your available wallet", "up to the server limit.");
        button(31, Material.NAME_TAG, "Custom Amount", ChatColor.WHITE, null,
                "Use /pay " + target.getName() + " <amount>", "for exact custom values.");
        backButton(Page.PAY_PLAYERS);
        closeButton();
    }

    /**
     * Payload is "uuid|amount", split into at most two parts. A missing part, an unparsable amount
     * (parseLong gives 0), a non-positive amount or an offline target all lead to the unavailable
     * screen. The confirm button repeats UUID and amount in its action, and handlePayAction checks
     * them again when clicked.
     */
    private void fillPayConfirm() {
        String[] parts = payload.split("\\|", 2);
        Player target = parts.length > 0 ? playerFromUuid(parts[0]) : null;
        long amount = parts.length > 1 ? parseLong(parts[1]) : 0L;
        if (target == null || amount <= 0L) {
            title(22, Material.BARRIER, "Payment Unavailable", ChatColor.RED, "The player is offline or amount is invalid.");
            backButton(Page.PAY_PLAYERS);
            closeButton();
            return;
        }
        title(4, Material.GOLD_INGOT, "Confirm Payment", ChatColor.GOLD,
                "To: " + target.getName(),
                "Amount: " + MoneyUtil.money(amount),
                "Wallet: " + SimpleEco.balanceText(owner.getUniqueId()));
        button(21, Material.LIME_CONCRETE, "Confirm", ChatColor.GREEN,
                "pay:confirm:" + target.getUniqueId() + ":" + amount,
                "Send " + MoneyUtil.money(amount) + ".");
        button(23, Material.RED_CONCRETE, "Cancel", ChatColor.RED,
                "open:PAY_AMOUNT:" + target.getUniqueId(),
                "Return to amount choices.");
        // Back and Cancel both return to PAY_AMOUNT with the same target, not to the player list.
        button(48, Material.ARROW, "Back", ChatColor.YELLOW, "open:PAY_AMOUNT:" + target.getUniqueId());
        closeButton();
    }

    /**
     * The built-in currency always takes the first content slot (slot 10), so custom currencies
     * use the remaining 27, and start = contentPage × 27. Currencies are sorted case-insensitively
     * by name, or by id when the name is null. With 30 currencies, page 1 starts at index 27.
     */
    private void fillCurrencies() {
        SimpleEco.DATA.fixNulls();
        title(4, Material.AMETHYST_SHARD, "Currencies", ChatColor.LIGHT_PURPLE,
                "Wallet: " + SimpleEco.balanceText(owner.getUniqueId()),
                "Custom currencies: " + SimpleEco.DATA.currencies.size());
        button(10, Material.EMERALD, EcoConfig.current().currencyName, ChatColor.GREEN, null,
                "Balance: " + SimpleEco.balanceText(owner.getUniqueId()),
                "Built-in money currency.");
        List<CurrencyDefinition> currencies = new ArrayList<>(SimpleEco.DATA.currencies.values());
        currencies.sort(Comparator.comparing(c -> c.name == null ? c.id : c.name, String.CASE_INSENSITIVE_ORDER));
        int slotIndex = 1;
        int start = contentPage * (CONTENT_SLOTS.length - 1);
        for (int i = start; i < currencies.size() && slotIndex < CONTENT_SLOTS.length; ++i) {
            CurrencyDefinition currency = currencies.get(i);
            // A null entry is skipped without using a slot, because slotIndex only advances when a
            // button is placed.
            if (currency == null) continue;
            currency.fix();
            long balance = CurrencyManager.balance(owner.getUniqueId(), currency.id);
            button(CONTENT_SLOTS[slotIndex++], Material.AMETHYST_SHARD, currency.name,
                    ChatColor.LIGHT_PURPLE, null,
                    "ID: " + currency.id,
                    "Balance: " + CurrencyManager.format(currency.id, balance),
                    "AFK earn: " + onOff(currency.afkEarnEnabled));
        }
        if (currencies.isEmpty()) {
            button(22, Material.PAPER, "No Custom Currencies", ChatColor.GRAY, null,
                    "Admins can create them with:", "/currency create <id> <name>");
        }
        // Pages hold 27 custom currencies, not 28: one more item per full page makes the count match.
        this.pageButtons(Page.CURRENCIES, currencies.size() + (currencies.size() - 1) / (CONTENT_SLOTS.length - 1), "");
        backButton(Page.ECONOMY);
        closeButton();
    }

    /**
     * Shops come from sortedShops with nulls removed and are paged by 28. Each button opens
     * SHOP_DETAIL with the shop id as payload. The wizard tile sits at slot 47, next to the back
     * button at 48.
     */
    private void fillShops() {
        SimpleEco.DATA.fixNulls();
        List<CustomShop> shops = this.sortedShops();
        title(4, Material.BARREL, "Custom Shops", ChatColor.GOLD,
                "Shops: " + shops.size(),
                "Shop switch: " + onOff(SimpleEco.DATA.shopEnabled),
                moduleText("player_shops"));
        int start = contentPage * CONTENT_SLOTS.length;
        for (int i = 0; i < CONTENT_SLOTS.length; ++i) {
            int index = start + i;
            if (index >= shops.size()) break;
            CustomShop shop = shops.get(index);
            button(CONTENT_SLOTS[i], Material.BARREL, shop.name, ChatColor.GOLD,
                    "open:SHOP_DETAIL:" + shop.id,
                    "ID: " + shop.id,
                    "Currency: " + shop.currencyId,
                    "Items: " + shop.items.size());
        }
        if (shops.isEmpty()) {
            button(22, Material.PAPER, "No Shops Yet", ChatColor.GRAY, null,
                    "Admins can create shops with:", "/market create <name>", "/market additem <shop> <price>");
        }
        if (ShopCreationManager.canCreate(owner)) {
            button(47, Material.BARREL, "Create Marketplace Shop", ChatColor.GOLD, "creator:start",
                    "Start the shop wizard.");
        }
        this.pageButtons(Page.SHOPS, shops.size(), "");
        backButton(Page.COMMERCE);
        closeButton();
    }

    /**
     * Payload is the shop id, and shop items are paged by 28. The buy action packs the entry's
     * list index, the displayed price and the item id as "shop:buy:index:price:itemId".
     * handleShopAction recomputes price and item and refuses the purchase if either differs, so an
     * entry changed between drawing and clicking is not bought on old terms.
     */
    private void fillShopDetail() {
        CustomShop shop = this.customShop(payload);
        if (shop == null) {
            title(22, Material.BARRIER, "Shop Not Found", ChatColor.RED);
            backButton(Page.SHOPS);
            closeButton();
            return;
        }
        title(4, Material.BARREL, shop.name, ChatColor.GOLD,
                "ID: " + shop.id,
                "Currency: " + shop.currencyId,
                "Items: " + shop.items.size());
        int start = contentPage * CONTENT_SLOTS.length;
        for (int i = 0; i < CONTENT_SLOTS.length; ++i) {
            int index = start + i;
            if (index >= shop.items.size()) break;
            CustomShopItem entry = shop.items.get(index);
            Material material = EcoMenu.itemFromId(entry.item.itemId);
            // An entry is buyable only while the shop switch is on, its price is not negative, and
            // its item id resolves to a real material. itemFromId turns unknown ids into BARRIER,
            // so those entries show as barriers without an action.
            boolean available = SimpleEco.DATA.shopEnabled
                    && entry.price >= 0L
                    && material != Material.AIR
                    && material != Material.BARRIER;
            // Buyable entries show the price from shopPrice, which may be higher than the stored
            // price for money shops; unbuyable ones show the raw stored price.
            long price = available ? EcoMenu.shopPrice(shop, entry) : entry.price;
            button(CONTENT_SLOTS[i], material, SellUtil.cleanName(entry.item.itemId), ChatColor.WHITE,
                    available ? "shop:buy:" + index + ":" + price + ":" + entry.item.itemId : null,
                    "Amount: " + entry.item.count,
                    "Price: " + CurrencyManager.format(shop.currencyId, price),
                    available ? "Click to buy." : "This entry is currently unavailable.");
        }
        if (shop.items.isEmpty()) {
            button(22, Material.PAPER, "No Items In Shop", ChatColor.GRAY, null,
                    "Hold an item and use:", "/market additem " + shop.id + " <price>");
        }
        // The shop id is passed to pageButtons so the paging action keeps the payload and stays on
        // this shop.
        this.pageButtons(Page.SHOP_DETAIL, shop.items.size(), shop.id);
        backButton(Page.SHOPS);
        closeButton();
    }

    /**
     * Read-only listing paged by 28; buttons have no action. An auction with a null stack is shown
     * as paper named "Unknown Item" with an amount of 0.
     */
    private void fillAuctions() {
        SimpleEco.DATA.fixNulls();
        title(4, Material.CLOCK, "Auction House", ChatColor.LIGHT_PURPLE,
                "Listings: " + SimpleEco.DATA.auctions.size(),
                moduleText("auction_house"));
        int start = contentPage * CONTENT_SLOTS.length;
        for (int i = 0; i < CONTENT_SLOTS.length; ++i) {
            int index = start + i;
            if (index >= SimpleEco.DATA.auctions.size()) break;
            Auction auction = SimpleEco.DATA.auctions.get(index);
            Material material = auction.stack == null ? Material.PAPER : EcoMenu.itemFromId(auction.stack.itemId);
            String itemName = auction.stack == null ? "Unknown Item" : SellUtil.cleanName(auction.stack.itemId);
            button(CONTENT_SLOTS[i], material, "#" + auction.id + " " + itemName, ChatColor.LIGHT_PURPLE, null,
                    "Seller: " + EcoMenu.safeName(auction.sellerName, auction.sellerUuid),
                    "Amount: " + (auction.stack == null ? 0 : auction.stack.count),
                    "Price: " + MoneyUtil.money(auction.price));
        }
        if (SimpleEco.DATA.auctions.isEmpty()) {
            button(22, Material.PAPER, "No Auction Listings", ChatColor.GRAY, null,
                    "Auction storage is ready.", this.moduleText("auction_house"));
        }
        this.pageButtons(Page.AUCTIONS, SimpleEco.DATA.auctions.size(), "");
        backButton(Page.COMMERCE);
        closeButton();
    }

    /**
     * Read-only listing paged by 28. Owner names fall back through safeName to a name looked up
     * from the UUID.
     */
    private void fillOrders() {
        SimpleEco.DATA.fixNulls();
        title(4, Material.WRITABLE_BOOK, "Buy Orders", ChatColor.WHITE,
                "Orders: " + SimpleEco.DATA.orders.size(),
                this.moduleText("buy_orders"));
        int start = contentPage * CONTENT_SLOTS.length;
        for (int i = 0; i < CONTENT_SLOTS.length; ++i) {
            int index = start + i;
            if (index >= SimpleEco.DATA.orders.size()) break;
            Order order = SimpleEco.DATA.orders.get(index);
            button(CONTENT_SLOTS[i], EcoMenu.itemFromId(order.itemId), "#" + order.id + " " + SellUtil.cleanName(order.itemId), ChatColor.WHITE, null,
                    "Owner: " + EcoMenu.safeName(order.ownerName, order.ownerUuid),
                    "Remaining: " + order.remaining,
                    "Each: " + MoneyUtil.money(order.priceEach),
                    "Reserved: " + MoneyUtil.money(order.reservedMoney));
        }
        if (SimpleEco.DATA.orders.isEmpty()) {
            button(22, Material.PAPER, "No Buy Orders", ChatColor.GRAY, null,
                    "Buy order storage is ready.", this.moduleText("buy_orders"));
        }
        this.pageButtons(Page.ORDERS, SimpleEco.DATA.orders.size(), "");
        backButton(Page.COMMERCE);
        closeButton();
    }

    /**
     * Each tile's action is filtered by actionAllowed, so Sell Hand, Sell Inventory and Sell Box
     * each disappear when their own module or permission is missing.
     */
    private void fillSell() {
        title(4, Material.CHEST, "Sell Center", ChatColor.GREEN, "Choose how to sell your items.");
        button(19, Material.DIAMOND, "Sell Hand", ChatColor.GREEN, "sell-hand",
                "Value: " + MoneyUtil.money(SellUtil.handValue(owner)));
        button(22, Material.CHEST, "Sell Inventory", ChatColor.GOLD, "open:SELL_PREVIEW",
                "Preview your inventory before selling.");
        button(25, Material.BARREL, "Sell Box", ChatColor.AQUA, "sell-box",
                "Choose individual items to sell.");
        button(31, Material.EMERALD, "Price Tools", ChatColor.YELLOW, "open:PRICES",
                "Browse item prices. Use /worth for your held item.");
        backButton(Page.MAIN);
        closeButton();
    }

    /**
     * Item count and total are accumulated with StackValueCalculator.addNonNegative across every
     * sale line, so the header covers the whole inventory.
     */
    private void fillSellPreview() {
        List<SellUtil.SaleLine> lines = SellUtil.inventorySales(owner);
        long total = 0L;
        long count = 0L;
        for (SellUtil.SaleLine line : lines) {
            total = StackValueCalculator.addNonNegative(total, line.total());
            count = StackValueCalculator.addNonNegative(count, line.count());
        }
        title(4, Material.CHEST, "Sell Preview", ChatColor.GOLD,
                "Items: " + count,
                "Total: " + MoneyUtil.money(total));
        // Only the first 18 lines are drawn (slots 10–16, 19–25 and 28–31). The bottom content row
        // stays free for confirm at 39 and cancel at 41, and there is no paging.
        int max = Math.min(18, lines.size());
        for (int i = 0; i < max; ++i) {
            SellUtil.SaleLine line = lines.get(i);
            button(CONTENT_SLOTS[i], EcoMenu.itemFromId(line.itemId()), line.count() + "x " + line.itemName(), ChatColor.WHITE, null,
                    "Value: " + MoneyUtil.money(line.total()));
        }
        // The confirm button only exists when there is something to sell, and it triggers
        // EcoCommands.sellAllNow rather than selling the lines listed here.
        if (lines.isEmpty()) {
            title(22, Material.BARRIER, "No Sellable Items", ChatColor.RED, "Your inventory is empty.");
        } else {
            button(39, Material.LIME_CONCRETE, "Confirm Sale", ChatColor.GREEN, "sell-confirm",
                    "Sell " + count + " items for " + MoneyUtil.money(total) + ".");
            button(41, Material.RED_CONCRETE, "Cancel", ChatColor.RED, "open:SELL",
                    "Return without selling.");
        }
        backButton(Page.SELL);
        closeButton();
    }

    /**
     * The page counter is one-based on both sides: 60 items gives maxPage 2, so page index 0 reads
     * "Page 1 / 3". Owners with simpleeco.admin.prices get "price:item", which opens the editor.
     * Others get "price:show", which only prints the price in chat. The stack line is price × 64
     * via multiplyNonNegative.
     */
    private void fillPrices() {
        List<Material> items = PriceManager.sortedItems();
        int start = contentPage * CONTENT_SLOTS.length;
        int maxPage = EcoMenu.maxPage(items.size());
        title(4, Material.EMERALD, "Prices", ChatColor.AQUA,
                "Page " + (contentPage + 1) + " / " + (maxPage + 1),
                "Click an item for details.");
        for (int i = 0; i < CONTENT_SLOTS.length; ++i) {
            int index = start + i;
            if (index >= items.size()) break;
            Material material = items.get(index);
            String id = Materials.idOf(material);
            long price = PriceManager.getPrice(material);
            String action = PermissionUtil.admin(owner, "simpleeco.admin.prices")
                    ? "price:item:" + id
                    : "price:show:" + id;
            button(CONTENT_SLOTS[i], material, SellUtil.cleanName(id), ChatColor.AQUA, action,
                    "ID: " + id,
                    "Each: " + MoneyUtil.money(price),
                    "Stack: " + MoneyUtil.money(StackValueCalculator.multiplyNonNegative(price, 64)));
        }
        this.pageButtons(Page.PRICES, items.size(), "");
        backButton(Page.MAIN);
        closeButton();
    }

    /**
     * Payload is the item id being edited. handlePriceAction reads the same payload to know which
     * item to change, so the delta buttons carry only the amount.
     */
    private void fillPriceEdit() {
        Material material = EcoMenu.itemFromId(payload);
        if (material == Material.BARRIER || material == Material.AIR) {
            title(22, Material.BARRIER, "Unknown Item", ChatColor.RED);
            backButton(Page.PRICES);
            return;
        }
        String id = Materials.idOf(material);
        long price = PriceManager.getPrice(material);
        title(4, material, "Edit Price", ChatColor.LIGHT_PURPLE,
                SellUtil.cleanName(id),
                "Current: " + MoneyUtil.money(price));
        button(19, Material.RED_CONCRETE, "-1000", ChatColor.RED, "price:delta:-1000");
        button(20, Material.RED_WOOL, "-100", ChatColor.RED, "price:delta:-100");
        button(21, Material.RED_CARPET, "-10", ChatColor.RED, "price:delta:-10");
        button(23, Material.LIME_CARPET, "+10", ChatColor.GREEN, "price:delta:10");
        button(24, Material.LIME_WOOL, "+100", ChatColor.GREEN, "price:delta:100");
        button(25, Material.LIME_CONCRETE, "+1000", ChatColor.GREEN, "price:delta:1000");
        button(31, Material.BARRIER, "Disable Selling", ChatColor.RED, "price:set:0",
                "Sets this item to zero.");
        button(33, Material.EMERALD, "Reset Base Price", ChatColor.GREEN, "price:base",
                "Uses the generated default price.");
        backButton(Page.PRICES);
        closeButton();
    }

    /**
     * Uses the cached snapshot and only analyzes when none exists yet.
     */
    private void fillMarket() {
        EconomySnapshot snapshot = EconomyBotManager.lastSnapshot();
        if (snapshot == null) {
            snapshot = EconomyBotManager.analyzeCurrent();
        }
        // Minutes to the next update use integer division and are clamped at 0: 150,000 ms left
        // shows "2m", and a time already past shows "0m".
        long minutes = Math.max(0L, (EconomyBotManager.nextUpdateMillis() - System.currentTimeMillis()) / 60000L);
        title(4, Material.COMPASS, "Market Trends", ChatColor.YELLOW,
                "Status: " + (EconomyBotManager.config().enabled ? "Enabled" : "Paused"),
                "Next update: " + minutes + "m",
                "Inflation: " + snapshot.inflationLevel);
        button(10, Material.GOLD_BLOCK, "Server Money", ChatColor.GOLD, null,
                "Total: " + MoneyUtil.money(snapshot.totalMoney),
                "Average: " + MoneyUtil.money(snapshot.averageBalance),
                "Players: " + snapshot.playerCount);
        button(12, Material.CLOCK, "Update Interval", ChatColor.AQUA, null,
                EconomyBotManager.config().updateIntervalMinutes + " minutes");
        button(14, Material.REDSTONE, "Last Changes", ChatColor.LIGHT_PURPLE, null,
                "Changed prices: " + snapshot.changedPrices);
        // Price changes from up to three recent snapshots fill content slots from index 7 (slot
        // 19), so at most 21 appear. A rise or no change is green, a fall red.
        int slotIndex = 7;
        for (EconomySnapshot recent : EconomyBotManager.recentHistory(3)) {
            for (PriceChangeResult change : recent.changes) {
                if (slotIndex >= CONTENT_SLOTS.length) break;
                long delta = change.newPrice - change.oldPrice;
                ChatColor color = delta >= 0L ? ChatColor.GREEN : ChatColor.RED;
                button(CONTENT_SLOTS[slotIndex++], EcoMenu.itemFromId(change.itemId),
                        SellUtil.cleanName(change.itemId), color, null,
                        "Old: " + MoneyUtil.money(change.oldPrice),
                        "Now: " + MoneyUtil.money(change.newPrice),
                        "Trend: " + change.trend);
            }
        }
        if (PermissionUtil.admin(owner, "simpleeco.admin")) {
            button(40, Material.LIME_DYE, "Run Market Update", ChatColor.GREEN, "market:run",
                    "Applies one dynamic price cycle.");
        }
        backButton(Page.MAIN);
        closeButton();
    }

    /**
     * Shows up to the first 28 entries in the order LeaderboardCache.entries returns, numbered
     * from #1, with no paging.
     */
    private void fillLeaderboards() {
        List<LeaderboardCache.Entry> entries = LeaderboardCache.entries();
        title(4, Material.GOLD_BLOCK, "Leaderboards", ChatColor.YELLOW,
                "Tracked players: " + entries.size(),
                "Total money: " + MoneyUtil.money(LeaderboardCache.totalMoney()));
        int limit = Math.min(CONTENT_SLOTS.length, entries.size());
        for (int i = 0; i < limit; ++i) {
            LeaderboardCache.Entry entry = entries.get(i);
            button(CONTENT_SLOTS[i], Material.PLAYER_HEAD, "#" + (i + 1) + " " + entry.name(), ChatColor.GOLD, null,
                    "Balance: " + MoneyUtil.money(entry.balance()),
                    "Online: " + (entry.online() ? "Yes" : "No"),
                    "UUID: " + entry.uuid());
        }
        if (entries.isEmpty()) {
            title(22, Material.PAPER, "No Balances Yet", ChatColor.GRAY);
        }
        backButton(Page.MAIN);
        closeButton();
    }

    /**
     * The team is found through playerTeams to an id and then teams, so a missing id or a dangling
     * one shows "None". The home count reads multiHomes only.
     */
    private void fillProfile() {
        UUID uuid = owner.getUniqueId();
        int homes = SimpleEco.DATA.multiHomes.getOrDefault(owner.getUniqueId().toString(), Map.of()).size();
        String teamId = SimpleEco.DATA.playerTeams.get(owner.getUniqueId().toString());
        TeamData team = teamId == null ? null : SimpleEco.DATA.teams.get(teamId);
        title(4, Material.PLAYER_HEAD, owner.getName(), ChatColor.GOLD,
                "Rank: " + rankText(owner),
                "Wallet: " + SimpleEco.balanceText(uuid),
                "Bank: " + MoneyUtil.money(SimpleEco.stat(SimpleEco.DATA.bankBalances, uuid)));
        button(19, Material.EXPERIENCE_BOTTLE, "Progress", ChatColor.GREEN, null,
                "Job: " + SimpleEco.stringStat(SimpleEco.DATA.currentJobs, uuid, "None"),
                "Job XP: " + SimpleEco.stat(SimpleEco.DATA.jobXp, uuid),
                "Daily streak: " + SimpleEco.stat(SimpleEco.DATA.dailyStreak, uuid));
        button(21, Material.PAPER, "Lifetime Stats", ChatColor.WHITE, null,
                "Earned: " + MoneyUtil.money(SimpleEco.stat(SimpleEco.DATA.totalEarned, uuid)),
                "Spent: " + MoneyUtil.money(SimpleEco.stat(SimpleEco.DATA.totalSpent, uuid)),
                "Items sold: " + SimpleEco.stat(SimpleEco.DATA.itemsSold, uuid));
        button(23, Material.EMERALD, "Trading", ChatColor.AQUA, null,
                "Money sent: " + MoneyUtil.money(SimpleEco.stat(SimpleEco.DATA.moneySent, uuid)),
                "Money received: " + MoneyUtil.money(SimpleEco.stat(SimpleEco.DATA.moneyReceived, uuid)),
                "Orders done: " + SimpleEco.stat(SimpleEco.DATA.ordersCompleted, uuid));
        button(25, Material.RED_BED, "World Progress", ChatColor.LIGHT_PURPLE, null,
                "Homes: " + homes,
                "Team: " + (team == null ? "None" : team.name),
                "Last sale: " + SimpleEco.stringStat(SimpleEco.DATA.lastSaleItem, uuid, "None"));
        backButton(Page.MAIN);
        closeButton();
    }

    /**
     * Tiles here are display only, except the admin tile, which is drawn and linked to ADMIN only
     * for owners with simpleeco.admin.
     */
    private void fillHelp() {
        title(4, Material.BOOK, "Simple Eco Help", ChatColor.WHITE,
                "Commands are shortcuts.",
                "The menu is the main flow.");
        button(10, Material.EMERALD, "Economy", ChatColor.GREEN, null,
                "/eco or /menu", "/bal", "/pay <player> <amount>");
        button(12, Material.CHEST, "Selling", ChatColor.GOLD, null,
                "/sell hand", "/sell all", "/price [item]");
        button(14, Material.RED_BED, "Homes", ChatColor.GREEN, null,
                "/sethome [1-3]", "/home [1-3]", "/delhome [1-3]");
        button(16, Material.ENDER_PEARL, "Teleport", ChatColor.AQUA, null,
                "/tpa <player>", "/tpaccept", "/tpdeny");
        if (PermissionUtil.admin(owner, "simpleeco.admin")) {
            button(22, Material.COMMAND_BLOCK, "Admin", ChatColor.RED, "open:ADMIN",
                    "/eco admin", "/eco set/give/remove", "/eco backup create");
        }
        backButton(Page.MAIN);
        closeButton();
    }

    /**
     * The HUD toggle's action names the state to switch to: "hud:off" while on, "hud:on" while
     * off. With the hud module off, a label with no action takes the same slot.
     */
    private void fillSettings() {
        title(4, Material.COMPARATOR, "Settings", ChatColor.LIGHT_PURPLE,
                "Currency: " + EcoConfig.current().currencySymbol + " " + EcoConfig.current().currencyName);
        if (SimpleEco.moduleEnabled("hud")) {
            boolean hud = SimpleEco.DATA.hudEnabled.getOrDefault(owner.getUniqueId().toString(), false);
            button(20, hud ? Material.LIME_DYE : Material.GRAY_DYE,
                    "HUD: " + (hud ? "On" : "Off"),
                    hud ? ChatColor.GREEN : ChatColor.GRAY,
                    hud ? "hud:off" : "hud:on",
                    "Shows money, rank, and job", "in the actionbar.");
        } else {
            title(20, Material.GRAY_DYE, "HUD Disabled", ChatColor.GRAY,
                    "Enable the hud module in config.");
        }
        button(22, Material.PAPER, "Module Status", ChatColor.WHITE, null,
                "Selling: " + onOff(SimpleEco.moduleEnabled("selling")),
                "Market: " + onOff(SimpleEco.moduleEnabled("dynamic_market")),
                "Bank: " + onOff(SimpleEco.moduleEnabled("bank")),
                "Homes: " + onOff(SimpleEco.moduleEnabled("homes")),
                "Teleport: " + onOff(SimpleEco.moduleEnabled("teleport")));
        button(24, Material.NAME_TAG, "Placeholders", ChatColor.AQUA, "open:PLACEHOLDERS",
                "Debug current placeholder output.");
        backButton(Page.MAIN);
        closeButton();
    }

    /**
     * Requests stored on the owner's own profile come first, then friends, both starting at
     * content index 7 (slot 19) and sharing the remaining 21 slots. There is no paging, so entries
     * beyond that are not shown. Only online friends get a "friend:chat" action.
     */
    private void fillFriends() {
        FriendProfile profile = SocialManager.profile(owner.getUniqueId().toString());
        String activeChat = SimpleEco.DATA.privateChatTargets.get(owner.getUniqueId().toString());
        title(4, Material.PLAYER_HEAD, "Friends", ChatColor.AQUA,
                "Friends: " + profile.friends.size(),
                "Requests: " + profile.requests.size(),
                "Private chat: " + (activeChat == null ? "Off" : SimpleEco.nameFor(activeChat)));
        button(10, Material.FEATHER, "Add Online Friend", ChatColor.GREEN, "open:FRIEND_ADD",
                "Send a friend request.");
        button(12, activeChat == null ? Material.GRAY_DYE : Material.LIME_DYE,
                activeChat == null ? "Friend Chat Off" : "Turn Friend Chat Off",
                activeChat == null ? ChatColor.GRAY : ChatColor.GREEN,
                activeChat == null ? null : "friend:chatoff",
                activeChat == null ? "Click a friend below to start." : "Return to public chat.");
        int slotIndex = 7;
        for (String requestUuid : profile.requests) {
            if (slotIndex >= CONTENT_SLOTS.length) break;
            button(CONTENT_SLOTS[slotIndex++], Material.WRITABLE_BOOK,
                    "Request: " + SimpleEco.nameFor(requestUuid), ChatColor.YELLOW,
                    "friend:accept:" + requestUuid, "Click to accept.");
        }
        for (String friendUuid : profile.friends) {
            if (slotIndex >= CONTENT_SLOTS.length) break;
            boolean online = SimpleEco.isOnline(friendUuid);
            button(CONTENT_SLOTS[slotIndex++], Material.PLAYER_HEAD,
                    SimpleEco.nameFor(friendUuid), online ? ChatColor.AQUA : ChatColor.GRAY,
                    online ? "friend:chat:" + friendUuid : null,
                    "Online: " + (online ? "Yes" : "No"),
                    online ? "Click to start private chat." : "Friend is offline.");
        }
        if (profile.requests.isEmpty() && profile.friends.isEmpty()) {
            button(22, Material.PAPER, "No Friends Yet", ChatColor.GRAY, null,
                    "Use Add Online Friend.");
        }
        backButton(Page.COMMUNITY);
        closeButton();
    }

    private void fillFriendAdd() {
        FriendProfile profile = SocialManager.profile(owner.getUniqueId().toString());
        List<Player> players = this.onlineTargets();
        // Removing from the fresh list returned by onlineTargets leaves the live player collection
        // untouched. Paging and the count use the filtered list.
        players.removeIf(candidate -> profile.friends.contains(candidate.getUniqueId().toString()));
        title(4, Material.FEATHER, "Add Friend", ChatColor.GREEN,
                "Choose an online player.",
                "Already-friends are hidden.");
        int start = contentPage * CONTENT_SLOTS.length;
        for (int i = 0; i < CONTENT_SLOTS.length; ++i) {
            int index = start + i;
            if (index >= players.size()) break;
            Player target = players.get(index);
            FriendProfile targetProfile = SocialManager.profile(target.getUniqueId().toString());
            // A request sent earlier is stored in the target's profile, so checking the target's
            // list tells whether the owner already asked. Those players are greyed with no action.
            boolean requested = targetProfile.requests.contains(owner.getUniqueId().toString());
            button(CONTENT_SLOTS[i], Material.PLAYER_HEAD, target.getName(),
                    requested ? ChatColor.GRAY : ChatColor.GREEN,
                    requested ? null : "friend:add:" + target.getUniqueId(),
                    "World: " + this.worldName(target),
                    requested ? "Request already sent." : "Click to send request.");
        }
        if (players.isEmpty()) {
            button(22, Material.PLAYER_HEAD, "No Available Players", ChatColor.GRAY,
                    null, "No online non-friends are available.");
        }
        this.pageButtons(Page.FRIEND_ADD, players.size(), "");
        backButton(Page.FRIENDS);
        closeButton();
    }

    /**
     * Two layouts. Without a team, only create hints and the invites link appear. With a team,
     * there are details, members and invite links, the team chat toggle and the team home. Tiles
     * that need invite rights or a set home get a null action and explanatory lore instead of
     * being hidden.
     */
    private void fillTeams() {
        TeamData team = SocialManager.teamFor(owner);
        title(4, Material.SHIELD, "Teams", ChatColor.LIGHT_PURPLE,
                this.moduleText("teams"),
                "Max members: " + SimpleEco.DATA.maxTeamMembers);
        if (team == null) {
            button(20, Material.WRITABLE_BOOK, "Create Team", ChatColor.GREEN, null,
                    "Use /team create <name>", "to make a named team.");
            button(22, Material.PAPER, "Team Invites", ChatColor.YELLOW, "open:TEAM_INVITES",
                    "Pending: " + this.teamInvites().size());
            button(24, Material.PLAYER_HEAD, "Team Leaderboard", ChatColor.GOLD, null,
                    "Use /team top", "to view top team banks.");
            backButton(Page.COMMUNITY);
            closeButton();
            return;
        }
        team.fix();
        button(10, Material.SHIELD, team.name, ChatColor.LIGHT_PURPLE, null,
                "Role: " + roleLabel(team.role(owner.getUniqueId().toString())),
                "Members: " + team.members.size() + "/" + SimpleEco.DATA.maxTeamMembers,
                "Bank: " + MoneyUtil.money(team.bank));
        button(12, Material.PLAYER_HEAD, "Members", ChatColor.AQUA, "open:TEAM_MEMBERS",
                "View names, roles, and balances.");
        button(14, Material.NAME_TAG, "Invite Players", ChatColor.GREEN,
                team.canInvite(owner.getUniqueId().toString()) ? "open:TEAM_INVITE_PLAYERS" : null,
                team.canInvite(owner.getUniqueId().toString()) ? "Invite online players." : "No invite permission.");
        button(16, Material.WRITABLE_BOOK, "Team Invites", ChatColor.YELLOW, "open:TEAM_INVITES",
                "Pending for you: " + this.teamInvites().size());
        button(28, Material.OAK_SIGN, "Team Chat", ChatColor.WHITE, "team:chat",
                "Currently: " + onOff(SimpleEco.DATA.teamChatMode.getOrDefault(owner.getUniqueId().toString(), false)),
                "Click to toggle.");
        button(30, Material.RED_BED, team.home == null ? "No Team Home" : "Team Home",
                team.home == null ? ChatColor.GRAY : ChatColor.GREEN,
                team.home == null ? null : "team:home",
                team.home == null ? "Use /team home set." : "Teleport to team home.");
        button(32, Material.GOLD_INGOT, "Team Bank", ChatColor.GOLD, null,
                "Banked: " + MoneyUtil.money(team.bank),
                "Use /team money add <amount>.");
        button(34, Material.BOOK, "Team Commands", ChatColor.WHITE, null,
                "/team invite <player>", "/team home set", "/team leave");
        backButton(Page.COMMUNITY);
        closeButton();
    }

    /**
     * Invites are teams whose invite list holds the owner's UUID, sorted by name; at most 28
     * appear, with no paging.
     */
    private void fillTeamInvites() {
        List<TeamData> invites = this.teamInvites();
        title(4, Material.PAPER, "Team Invites", ChatColor.YELLOW,
                "Pending: " + invites.size());
        int limit = Math.min(CONTENT_SLOTS.length, invites.size());
        for (int i = 0; i < limit; ++i) {
            TeamData team = invites.get(i);
            button(CONTENT_SLOTS[i], Material.SHIELD, team.name, ChatColor.YELLOW,
                    "team:accept:" + team.id,
                    "Members: " + team.members.size() + "/" + SimpleEco.DATA.maxTeamMembers,
                    "Click to accept.");
        }
        if (invites.isEmpty()) {
            title(22, Material.PAPER, "No Team Invites", ChatColor.GRAY);
        }
        backButton(Page.TEAMS);
        closeButton();
    }

    /**
     * Team membership and invite rights are checked again when the page is drawn, since it can be
     * reached from an older button.
     */
    private void fillTeamInvitePlayers() {
        TeamData team = SocialManager.teamFor(owner);
        if (team == null || !team.canInvite(owner.getUniqueId().toString())) {
            title(22, Material.BARRIER, "No Invite Permission", ChatColor.RED);
            backButton(Page.TEAMS);
            closeButton();
            return;
        }
        List<Player> players = this.onlineTargets();
        // Players already mapped to any team are removed, so only players without a team can be
        // invited. Already-invited ones stay listed but greyed with no action.
        players.removeIf(candidate -> SimpleEco.DATA.playerTeams.containsKey(candidate.getUniqueId().toString()));
        title(4, Material.NAME_TAG, "Invite Players", ChatColor.GREEN,
                "Team: " + team.name,
                "Available players: " + players.size());
        int start = contentPage * CONTENT_SLOTS.length;
        for (int i = 0; i < CONTENT_SLOTS.length; ++i) {
            int index = start + i;
            if (index >= players.size()) break;
            Player target = players.get(index);
            boolean invited = team.invites.contains(target.getUniqueId().toString());
            button(CONTENT_SLOTS[i], Material.PLAYER_HEAD, target.getName(),
                    invited ? ChatColor.GRAY : ChatColor.GREEN,
                    invited ? null : "team:invite:" + target.getUniqueId(),
                    "World: " + this.worldName(target),
                    invited ? "Invite already sent." : "Click to invite.");
        }
        if (players.isEmpty()) {
            button(22, Material.PLAYER_HEAD, "No Available Players", ChatColor.GRAY,
                    null, "Everyone online already has a team.");
        }
        this.pageButtons(Page.TEAM_INVITE_PLAYERS, players.size(), "");
        backButton(Page.TEAMS);
        closeButton();
    }

    /**
     * Shows at most 28 members in stored order. Balances go through balanceOf, so a malformed
     * stored UUID shows zero instead of failing the draw.
     */
    private void fillTeamMembers() {
        TeamData team = SocialManager.teamFor(owner);
        if (team == null) {
            title(22, Material.BARRIER, "No Team", ChatColor.RED);
            backButton(Page.TEAMS);
            closeButton();
            return;
        }
        title(4, Material.PLAYER_HEAD, "Team Members", ChatColor.AQUA,
                "Team: " + team.name,
                "Members: " + team.members.size() + "/" + SimpleEco.DATA.maxTeamMembers);
        int limit = Math.min(CONTENT_SLOTS.length, team.members.size());
        for (int i = 0; i < limit; ++i) {
            String uuid = team.members.get(i);
            button(CONTENT_SLOTS[i], Material.PLAYER_HEAD, SimpleEco.nameFor(uuid),
                    SimpleEco.isOnline(uuid) ? ChatColor.GREEN : ChatColor.GRAY,
                    null,
                    "Role: " + roleLabel(team.role(uuid)),
                    "Online: " + (SimpleEco.isOnline(uuid) ? "Yes" : "No"),
                    "Balance: " + this.balanceOf(uuid));
        }
        backButton(Page.TEAMS);
        closeButton();
    }

    /**
     * Optional tiles appear only when their module is ready. Slot 16 opens PLACEHOLDERS with
     * payload "ADMIN" so that page's back button returns here. Every "admin:" action is checked
     * again against simpleeco.admin in handleAdminAction.
     */
    private void fillAdmin() {
        title(4, Material.COMMAND_BLOCK, "Admin Panel", ChatColor.RED,
                "Every action logs to admin history.");
        button(10, Material.LIME_DYE, "Save Data", ChatColor.GREEN, "admin:save",
                "Writes players, prices, config,", "messages, and tooltips.");
        button(11, Material.YELLOW_DYE, "Reload Config", ChatColor.YELLOW, "admin:reload",
                "Reloads JSON files.");
        if (ready("backups")) {
            button(12, Material.CHEST, "Backups", ChatColor.GOLD, "open:BACKUPS",
                    "Create and inspect backups.");
        }
        button(13, Material.EMERALD, "Price Editor", ChatColor.AQUA, "open:PRICES",
                "Click any price item to edit.");
        if (ready("dynamic_market")) {
            button(14, Material.COMPASS, "Market Tools", ChatColor.YELLOW, "open:MARKET",
                    "View health and run updates.");
        }
        if (ready("transaction_history")) {
            button(15, Material.PAPER, "Transactions", ChatColor.WHITE, "open:TRANSACTIONS",
                    "Recent money activity.");
        }
        if (ready("placeholders")) {
            button(16, Material.COMPARATOR, "Placeholder Debug", ChatColor.LIGHT_PURPLE, "open:PLACEHOLDERS:ADMIN",
                    "Live placeholder outputs.");
        }
        if (ready("economy_health")) {
            button(22, Material.REDSTONE, "Economy Health", ChatColor.RED, "open:ECONOMY_HEALTH",
                    "Money totals, warnings, and hints.");
        }
        button(20, Material.SHIELD, "Anti-Cheat (Guard)", ChatColor.RED, "open:ADMIN_AC",
                "Checks, punishments and alerts,", "anti-xray and the", "Underground Hider.");
        button(24, Material.COMMAND_BLOCK, "Module Control Center", ChatColor.LIGHT_PURPLE, "open:MODULES",
                "Enable or disable features live.");
        button(31, Material.BOOK, "Admin Commands", ChatColor.WHITE, "admin:help",
                "/eco give <player> <amount>", "/eco remove <player> <amount>", "/eco set <player> <amount>");
        backButton(Page.MAIN);
        closeButton();
    }

    /**
     * Builds placeholder name and output pairs from live data; a rank of 0 or below prints "None".
     * EcoPlaceholderExpansion answers from the same rows.
     */
    static String[][] placeholderRows(Player owner) {
        int rank = SimpleEco.rank(owner.getUniqueId());
        LeaderboardCache.Entry top = LeaderboardCache.top(1);
        UUID uuid = owner.getUniqueId();
        return new String[][]{
                {"%simpleeco_balance%", Long.toString(SimpleEco.balance(uuid))},
                {"%simpleeco_balance_formatted%", MoneyUtil.money(SimpleEco.balance(uuid))},
                {"%simpleeco_balance_short%", MoneyUtil.shortFormat(SimpleEco.balance(uuid))},
                {"%simpleeco_rank%", rank <= 0 ? "None" : Integer.toString(rank)},
                {"%simpleeco_top_1_name%", top == null ? "None" : top.name()},
                {"%simpleeco_top_1_balance%", top == null ? "0" : MoneyUtil.money(top.balance())},
                {"%simpleeco_total_earned%", MoneyUtil.money(SimpleEco.stat(SimpleEco.DATA.totalEarned, uuid))},
                {"%simpleeco_total_spent%", MoneyUtil.money(SimpleEco.stat(SimpleEco.DATA.totalSpent, uuid))},
                {"%simpleeco_items_sold%", Long.toString(SimpleEco.stat(SimpleEco.DATA.itemsSold, uuid))},
                {"%simpleeco_current_job%", SimpleEco.stringStat(SimpleEco.DATA.currentJobs, uuid, "None")},
                {"%simpleeco_home_count%", Integer.toString(SimpleEco.DATA.multiHomes.getOrDefault(uuid.toString(), Map.of()).size())},
                {"%simpleeco_team_name%", teamName(owner)},
                {"%simpleeco_auction_listings%", Long.toString(SimpleEco.stat(SimpleEco.DATA.auctionsCompleted, uuid))},
                {"%simpleeco_orders_completed%", Long.toString(SimpleEco.stat(SimpleEco.DATA.ordersCompleted, uuid))},
                {"%simpleeco_daily_streak%", Long.toString(SimpleEco.stat(SimpleEco.DATA.dailyStreak, uuid))},
                {"%simpleeco_market_event%", SimpleEco.moduleEnabled("dynamic_market") ? "Dynamic Market" : "Disabled"},
                {"%simpleeco_market_trend_diamond%", SimpleEco.moduleEnabled("dynamic_market") ? "Stable" : "Disabled"},
                {"%simpleeco_bank_balance%", MoneyUtil.money(SimpleEco.stat(SimpleEco.DATA.bankBalances, uuid))}
        };
    }

    /**
     * The 18 rows fit in the 28 content slots, so nothing is paged.
     */
    private void fillPlaceholders() {
        String[][] rows = placeholderRows(owner);
        title(4, Material.COMPARATOR, "Placeholder Debug", ChatColor.LIGHT_PURPLE,
                "Green entries are producing output.");
        int limit = Math.min(CONTENT_SLOTS.length, rows.length);
        for (int i = 0; i < limit; ++i) {
            button(CONTENT_SLOTS[i], Material.PAPER, rows[i][0], ChatColor.GREEN, null,
                    "Output: " + rows[i][1]);
        }
        // The back target follows the payload: "ADMIN" returns to the admin panel, anything else
        // to settings.
        backButton("ADMIN".equals(payload) ? Page.ADMIN : Page.SETTINGS);
        closeButton();
    }

    /**
     * Each entry of recentTransactions becomes one paper tile in list order, numbered by list
     * index plus one and paged by 28.
     */
    private void fillTransactions() {
        SimpleEco.DATA.fixNulls();
        title(4, Material.PAPER, "Transaction History", ChatColor.WHITE,
                "Newest entries first.");
        int start = contentPage * CONTENT_SLOTS.length;
        for (int i = 0; i < CONTENT_SLOTS.length; ++i) {
            int index = start + i;
            if (index >= SimpleEco.DATA.recentTransactions.size()) break;
            button(CONTENT_SLOTS[i], Material.PAPER, "Transaction " + (index + 1), ChatColor.WHITE, null,
                    SimpleEco.DATA.recentTransactions.get(index));
        }
        if (SimpleEco.DATA.recentTransactions.isEmpty()) {
            title(22, Material.PAPER, "No Transactions Yet", ChatColor.GRAY);
        }
        this.pageButtons(Page.TRANSACTIONS, SimpleEco.DATA.recentTransactions.size(), "");
        backButton(Page.MAIN);
        closeButton();
    }

    /**
     * Buttons carry fixed amounts or "all". handleBankAction turns "all" into Long.MAX_VALUE and
     * reports the amount the bank methods say was moved.
     */
    private void fillBank() {
        long wallet = SimpleEco.balance(owner.getUniqueId());
        long bank = SimpleEco.stat(SimpleEco.DATA.bankBalances, owner.getUniqueId());
        title(4, Material.ENDER_CHEST, "Bank", ChatColor.BLUE,
                "Wallet: " + MoneyUtil.money(wallet),
                "Bank: " + MoneyUtil.money(bank));
        button(19, Material.LIME_DYE, "Deposit 1,000", ChatColor.GREEN, "bank:deposit:1000");
        button(20, Material.LIME_CONCRETE, "Deposit 10,000", ChatColor.GREEN, "bank:deposit:10000");
        button(21, Material.EMERALD_BLOCK, "Deposit All", ChatColor.GREEN, "bank:deposit:all");
        button(23, Material.ORANGE_DYE, "Withdraw 1,000", ChatColor.GOLD, "bank:withdraw:1000");
        button(24, Material.ORANGE_CONCRETE, "Withdraw 10,000", ChatColor.GOLD, "bank:withdraw:10000");
        button(25, Material.GOLD_BLOCK, "Withdraw All", ChatColor.GOLD, "bank:withdraw:all");
        button(31, Material.PAPER, "Bank History", ChatColor.WHITE, "open:TRANSACTIONS",
                "View recent deposits and withdrawals.");
        backButton(Page.MAIN);
        closeButton();
    }

    /**
     * The preview follows claimDaily's streak rule. A claim yesterday (last = today − 1) means
     * streak + 1, a claim today means the current streak, and anything else restarts at 1. For
     * example, streak 6 with a claim yesterday previews dailyReward(7) = 3000. Days are epoch days
     * in the server's default zone.
     */
    private void fillDaily() {
        long today = EcoMenu.today();
        long last = SimpleEco.stat(SimpleEco.DATA.lastDailyClaim, owner.getUniqueId());
        long streak = SimpleEco.stat(SimpleEco.DATA.dailyStreak, owner.getUniqueId());
        boolean claimed = last == today;
        long nextReward = EcoMenu.dailyReward(last == today - 1L ? streak + 1L : claimed ? streak : 1L);
        title(4, Material.SUNFLOWER, "Daily Rewards", ChatColor.GOLD,
                "Streak: " + streak,
                claimed ? "Claimed today" : "Next reward: " + MoneyUtil.money(nextReward));
        button(22, claimed ? Material.GRAY_DYE : Material.LIME_DYE,
                claimed ? "Already Claimed" : "Claim Daily Reward",
                claimed ? ChatColor.GRAY : ChatColor.GREEN,
                claimed ? null : "daily:claim",
                claimed ? "Come back tomorrow." : "Adds money and updates streak.");
        // The schedule values match dailyReward for streaks 1, 2, 3 and 7.
        button(31, Material.PAPER, "Reward Schedule", ChatColor.WHITE, null,
                "Day 1: " + MoneyUtil.money(500L),
                "Day 2: " + MoneyUtil.money(650L),
                "Day 3: " + MoneyUtil.money(800L),
                "Day 7: " + MoneyUtil.money(3000L));
        backButton(Page.MAIN);
        closeButton();
    }

    /**
     * Three home slots, each with its delete button straight below it: 19/28, 21/30 and 23/32.
     */
    private void fillHomes() {
        title(4, Material.RED_BED, "Homes", ChatColor.GREEN,
                "Three safe home slots.",
                "Teleport uses warmup settings.");
        this.homeButton(19, 28, 1);
        this.homeButton(21, 30, 2);
        this.homeButton(23, 32, 3);
        backButton(Page.MAIN);
        closeButton();
    }

    /**
     * An unset home shows a set button. A set home shows a teleport button with rounded
     * coordinates, plus a delete button that opens a confirmation page carrying the home number as
     * payload.
     */
    private void homeButton(int homeSlot, int deleteSlot, int homeNumber) {
        HomePosition home = this.getHome(homeNumber);
        if (home == null) {
            button(homeSlot, Material.GRAY_BED, "Set Home " + homeNumber, ChatColor.GRAY,
                    "home:set:" + homeNumber,
                    "Uses your current location.");
        } else {
            button(homeSlot, Material.LIME_BED, "Home " + homeNumber, ChatColor.GREEN,
                    "home:go:" + homeNumber,
                    "World: " + home.world,
                    "X: " + Math.round(home.x),
                    "Y: " + Math.round(home.y),
                    "Z: " + Math.round(home.z));
            button(deleteSlot, Material.RED_DYE, "Delete Home " + homeNumber, ChatColor.RED,
                    "open:HOME_DELETE:" + homeNumber,
                    "Requires confirmation.");
        }
    }

    /**
     * Payload is the home number. The confirm action embeds it, and handleHomeAction parses it
     * back.
     */
    private void fillHomeDelete() {
        title(4, Material.RED_BED, "Delete Home " + payload + "?", ChatColor.RED,
                "This cannot be undone.");
        button(21, Material.LIME_CONCRETE, "Confirm", ChatColor.GREEN, "home:delete:" + payload);
        button(23, Material.RED_CONCRETE, "Cancel", ChatColor.RED, "open:HOMES");
    }

    /**
     * Navigation page; each request count is read from TeleportManager when the page is drawn.
     */
    private void fillTeleport() {
        title(4, Material.ENDER_PEARL, "Teleport", ChatColor.AQUA,
                "Cooldown: " + TeleportManager.cooldownRemainingSeconds(owner) + "s");
        button(20, Material.PLAYER_HEAD, "Request Player", ChatColor.AQUA, "open:TP_PLAYERS",
                "Send a TPA request.");
        button(22, Material.WRITABLE_BOOK, "Incoming Requests", ChatColor.YELLOW, "open:TP_INCOMING",
                "Pending: " + TeleportManager.incomingRequests(owner).size());
        button(24, Material.PAPER, "Sent Requests", ChatColor.WHITE, "open:TP_SENT",
                "Pending: " + TeleportManager.sentRequests(owner).size());
        button(31, Material.COMPASS, "Teleport To Spawn", ChatColor.GREEN, "tp:spawn",
                "Uses teleport warmup.");
        backButton(Page.MAIN);
        closeButton();
    }

    /**
     * At most 28 targets, with no paging. The "tpa:<uuid>" action looks the player up again when
     * clicked.
     */
    private void fillTeleportPlayers() {
        List<Player> players = this.onlineTargets();
        title(4, Material.PLAYER_HEAD, "Teleport To Player", ChatColor.AQUA,
                "Choose an online player.");
        int limit = Math.min(CONTENT_SLOTS.length, players.size());
        for (int i = 0; i < limit; ++i) {
            Player target = players.get(i);
            button(CONTENT_SLOTS[i], Material.PLAYER_HEAD, target.getName(), ChatColor.AQUA,
                    "tpa:" + target.getUniqueId(),
                    "World: " + this.worldName(target),
                    "Distance: " + this.distanceTo(target) + " blocks");
        }
        if (players.isEmpty()) {
            title(22, Material.PLAYER_HEAD, "No Players Online", ChatColor.GRAY);
        }
        backButton(Page.TELEPORT);
        closeButton();
    }

    /**
     * Only the first pending request is shown. Accept and deny carry no target, so TeleportManager
     * decides which request they act on.
     */
    private void fillIncomingTeleports() {
        List<TeleportManager.TpRequestView> requests = TeleportManager.incomingRequests(owner);
        title(4, Material.WRITABLE_BOOK, "Incoming Requests", ChatColor.YELLOW);
        if (requests.isEmpty()) {
            title(22, Material.PAPER, "No Incoming Requests", ChatColor.GRAY);
        } else {
            TeleportManager.TpRequestView request = requests.get(0);
            title(13, Material.PLAYER_HEAD, request.requester().getName(), ChatColor.AQUA,
                    "Expires in " + request.secondsRemaining() + "s");
            button(21, Material.LIME_CONCRETE, "Accept", ChatColor.GREEN, "tp:accept");
            button(23, Material.RED_CONCRETE, "Deny", ChatColor.RED, "tp:deny");
        }
        backButton(Page.TELEPORT);
        closeButton();
    }

    /**
     * Like the incoming page, only the first sent request is shown, and cancel names no target.
     */
    private void fillSentTeleports() {
        List<TeleportManager.TpRequestView> requests = TeleportManager.sentRequests(owner);
        title(4, Material.PAPER, "Sent Requests", ChatColor.WHITE);
        if (requests.isEmpty()) {
            title(22, Material.PAPER, "No Sent Requests", ChatColor.GRAY);
        } else {
            TeleportManager.TpRequestView request = requests.get(0);
            title(13, Material.PLAYER_HEAD, request.target().getName(), ChatColor.AQUA,
                    "Expires in " + request.secondsRemaining() + "s");
            button(22, Material.RED_CONCRETE, "Cancel Request", ChatColor.RED, "tp:cancel");
        }
        backButton(Page.TELEPORT);
        closeButton();
    }

    /**
     * Runs a fresh analysis on every draw, unlike fillMarket, which prefers the cached snapshot.
     * Money created today sums only positive todayEarned values.
     */
    private void fillEconomyHealth() {
        EconomySnapshot snapshot = EconomyBotManager.analyzeCurrent();
        LeaderboardCache.Entry richest = LeaderboardCache.top(1);
        title(4, Material.REDSTONE, "Economy Health", ChatColor.RED,
                "Status: " + snapshot.inflationLevel);
        button(19, Material.GOLD_BLOCK, "Server Money", ChatColor.GOLD, null,
                "Total: " + MoneyUtil.money(snapshot.totalMoney),
                "Average: " + MoneyUtil.money(snapshot.averageBalance),
                "Median: " + MoneyUtil.money(snapshot.medianBalance));
        button(21, Material.PLAYER_HEAD, "Richest Player", ChatColor.YELLOW, null,
                richest == null ? "None" : richest.name(),
                richest == null ? MoneyUtil.money(0L) : MoneyUtil.money(richest.balance()));
        button(23, Material.EMERALD, "Money Created Today", ChatColor.GREEN, null,
                MoneyUtil.money(EcoMenu.sum(SimpleEco.DATA.todayEarned)));
        button(25, Material.CHEST, "Top Sold Item", ChatColor.AQUA, null,
                this.topLastSaleItem());
        button(31, Material.PAPER, "Suggestion", ChatColor.WHITE, null,
                this.healthSuggestion(snapshot));
        backButton(Page.ADMIN);
        closeButton();
    }

    /**
     * Lists up to five subdirectories of the config directory's backups folder, sorted by name in
     * reverse order. A null config directory skips listing, and an IOException while listing
     * leaves the list empty.
     */
    private void fillBackups() {
        title(4, Material.CHEST, "Data Backup", ChatColor.GOLD,
                "Backups copy JSON data files.");
        button(20, Material.LIME_DYE, "Create Backup Now", ChatColor.GREEN, "admin:backup",
                "Saves data first, then copies files.");
        Path backupRoot = SimpleEco.configDir() == null ? null : SimpleEco.configDir().resolve("backups");
        List<String> backups = new ArrayList<>();
        if (backupRoot != null && Files.isDirectory(backupRoot)) {
            try (Stream<Path> stream = Files.list(backupRoot)) {
                stream.filter(Files::isDirectory)
                        .map(path -> path.getFileName().toString())
                        .sorted(Comparator.reverseOrder())
                        .limit(5L)
                        .forEach(backups::add);
            } catch (IOException ignored) {
            }
        }
        if (backups.isEmpty()) {
            title(24, Material.PAPER, "No Backups Yet", ChatColor.GRAY);
        } else {
            for (int i = 0; i < backups.size(); ++i) {
                // Backups fill content indices 14 to 18, which are slots 28 to 32, the third
                // interior row.
                button(CONTENT_SLOTS[14 + i], Material.PAPER, backups.get(i), ChatColor.WHITE, null,
                        "Stored in the plugin backups folder.");
            }
        }
        backButton(Page.ADMIN);
        closeButton();
    }

    /**
     * Pairs a module config key with the label and icon shown in the control center.
     */
    private record ModuleOption(String key, String label, Material icon) {
    }

    /**
     * Array order is display order. The 23 options fit on one content page of 28, so pageButtons
     * adds no arrows.
     */
    private static final ModuleOption[] MODULE_OPTIONS = {
            new ModuleOption("economy", "Economy", Material.EMERALD),
            new ModuleOption("selling", "Selling", Material.CHEST),
            new ModuleOption("sell_hand", "Sell Hand", Material.DIAMOND),
            new ModuleOption("sell_inventory", "Sell Inventory", Material.CHEST),
            new ModuleOption("sell_box", "Sell Box", Material.BARREL),
            new ModuleOption("price_tools", "Price Tools", Material.SPYGLASS),
            new ModuleOption("dynamic_market", "Dynamic Market", Material.COMPASS),
            new ModuleOption("player_shops", "Marketplace", Material.BARREL),
            new ModuleOption("auction_house", "Auction House", Material.CLOCK),
            new ModuleOption("buy_orders", "Buy Orders", Material.WRITABLE_BOOK),
            new ModuleOption("bank", "Bank", Material.ENDER_CHEST),
            new ModuleOption("daily_rewards", "Daily Rewards", Material.SUNFLOWER),
            new ModuleOption("jobs", "Jobs", Material.IRON_PICKAXE),
            new ModuleOption("teams", "Teams", Material.SHIELD),
            new ModuleOption("homes", "Homes", Material.RED_BED),
            new ModuleOption("teleport", "Teleport", Material.ENDER_PEARL),
            new ModuleOption("leaderboards", "Leaderboards", Material.GOLD_BLOCK),
            new ModuleOption("placeholders", "Placeholders", Material.NAME_TAG),
            new ModuleOption("transaction_history", "Transactions", Material.PAPER),
            new ModuleOption("economy_health", "Economy Health", Material.REDSTONE),
            new ModuleOption("backups", "Backups", Material.CHEST),
            new ModuleOption("admin_panel", "Admin Panel", Material.COMMAND_BLOCK),
            new ModuleOption("hud", "HUD", Material.COMPARATOR)
    };

    /**
     * Same admin gate and no-permission message as openAdmin. The MODULES page also needs the
     * admin_panel module through requiredModule.
     */
    public static boolean openModules(Player player) {
        if (player != null && PermissionUtil.admin(player, "simpleeco.admin")) {
            return open(player, Page.MODULES, 0, "");
        }
        if (player != null) {
            player.sendMessage(SimpleEco.prefix(EcoMessages.get("admin_no_permission")));
        }
        return false;
    }

    /**
     * Unlike the other openers, it accepts a starting content page and discards the result.
     */
    public static void openShopCreatorItems(Player player, int page) {
        open(player, Page.SHOP_CREATE_ITEM, page, "");
    }

    /**
     * GuardMenu supplies every slot, name, lore line and action for this page from the owner,
     * payload and content page. The entry colour is mapped to ChatColor by constant name, so a
     * name with no matching ChatColor throws and the menu fails to open. Entries with a null
     * action become plain labels. The rest go through button() and actionAllowed, where "ac|"
     * actions need simpleeco.admin.
     */
    private void fillGuard() {
        GuardMenu.View view = GuardMenu.view(new GuardMenuPaper(), owner.getUniqueId(), payload, contentPage);
        for (GuardMenu.Entry entry : view.entries()) {
            Material material = EcoMenu.itemFromId(entry.item());
            ChatColor color = ChatColor.valueOf(entry.color().name());
            String[] lore = entry.lore().toArray(new String[0]);
            if (entry.action() == null) {
                title(entry.slot(), material, entry.name(), color, lore);
                continue;
            }
            button(entry.slot(), material, entry.name(), color, entry.action(), lore);
        }
    }

    /**
     * On/off reads modules.configured(key), the same value handleModuleAction flips, rather than
     * moduleEnabled.
     */
    private void fillModules() {
        title(4, Material.COMMAND_BLOCK, "Module Control Center", ChatColor.LIGHT_PURPLE,
                "Toggle features on or off.",
                "Changes save immediately.");
        int start = contentPage * CONTENT_SLOTS.length;
        for (int i = 0; i < CONTENT_SLOTS.length; ++i) {
            int index = start + i;
            if (index >= MODULE_OPTIONS.length) break;
            ModuleOption option = MODULE_OPTIONS[index];
            boolean on = EcoConfig.current().modules.configured(option.key());
            button(CONTENT_SLOTS[i], on ? option.icon() : Material.GRAY_DYE,
                    option.label() + ": " + (on ? "§aON" : "§cOFF"),
                    on ? ChatColor.GREEN : ChatColor.RED,
                    "module:toggle:" + option.key(),
                    "Status: " + (on ? "Enabled" : "Disabled"),
                    "Click to " + (on ? "disable." : "enable."));
        }
        this.pageButtons(Page.MODULES, MODULE_OPTIONS.length, "");
        backButton(Page.ADMIN);
        closeButton();
    }

    /**
     * Needs an active draft. It lists every priced item paged by 28, each with "creator:item:<id>"
     * and the buy price as the suggestion. Slot 48 cancels the draft instead of going back.
     */
    private void fillShopCreateItem() {
        ShopCreationManager.Draft draft = ShopCreationManager.draft(owner);
        if (draft == null) {
            title(22, Material.BARRIER, "No Active Draft", ChatColor.RED,
                    "Start a shop from the Marketplace.");
            backButton(Page.SHOPS);
            closeButton();
            return;
        }
        List<Material> items = PriceManager.sortedItems();
        int start = contentPage * CONTENT_SLOTS.length;
        int maxPage = EcoMenu.maxPage(items.size());
        title(4, Material.BARREL, "Choose an Item", ChatColor.GOLD,
                "Shop: " + draft.name(),
                "Page " + (contentPage + 1) + " / " + (maxPage + 1),
                "Click an item to select it.");
        for (int i = 0; i < CONTENT_SLOTS.length; ++i) {
            int index = start + i;
            if (index >= items.size()) break;
            Material material = items.get(index);
            String id = Materials.idOf(material);
            button(CONTENT_SLOTS[i], material, SellUtil.cleanName(id), ChatColor.WHITE,
                    "creator:item:" + id,
                    "Suggested price: " + MoneyUtil.money(PriceManager.getBuyPrice(material)));
        }
        this.pageButtons(Page.SHOP_CREATE_ITEM, items.size(), "");
        button(48, Material.RED_CONCRETE, "Cancel", ChatColor.RED, "creator:cancel", "Discard this shop draft.");
        closeButton();
    }

    /**
     * The draft's item id must resolve to a material other than AIR; otherwise only choose-item
     * and cancel are offered. Amount and price steps call ShopCreationManager and reopen this
     * page, so the figures shown are always read back from the draft.
     */
    private void fillShopCreateReview() {
        ShopCreationManager.Draft draft = ShopCreationManager.draft(owner);
        Material material = draft == null ? Material.AIR : Materials.material(draft.itemId());
        if (draft == null || material == Material.AIR) {
            title(22, Material.BARRIER, "No Item Selected", ChatColor.RED, "Pick an item first.");
            button(21, Material.LIME_CONCRETE, "Choose Item", ChatColor.GREEN, "open:SHOP_CREATE_ITEM");
            button(23, Material.RED_CONCRETE, "Cancel", ChatColor.RED, "creator:cancel");
            closeButton();
            return;
        }

        title(4, material, "Review Listing: " + draft.name(), ChatColor.GOLD,
                "Item: " + SellUtil.cleanName(draft.itemId()),
                "Amount: " + draft.amount(),
                "Price: " + MoneyUtil.money(draft.price()));
        button(19, Material.RED_WOOL, "-10", ChatColor.RED, "creator:amt:-10");
        button(20, Material.RED_CARPET, "-1", ChatColor.RED, "creator:amt:-1");
        title(21, material, "Amount: " + draft.amount(), ChatColor.WHITE,
                "Max stack: " + Math.max(1, material.getMaxStackSize()));
        button(22, Material.LIME_CARPET, "+1", ChatColor.GREEN, "creator:amt:1");
        button(23, Material.LIME_WOOL, "+10", ChatColor.GREEN, "creator:amt:10");
        button(24, Material.HOPPER, "Max", ChatColor.AQUA, "creator:amtmax",
                "Set to a full stack.");
        button(28, Material.RED_WOOL, "-1000", ChatColor.RED, "creator:price:-1000");
        button(29, Material.RED_CARPET, "-100", ChatColor.RED, "creator:price:-100");
        button(30, Material.RED_CARPET, "-10", ChatColor.RED, "creator:price:-10");
        title(31, Material.GOLD_INGOT, "Price: " + MoneyUtil.money(draft.price()),
                ChatColor.GOLD, "Per listing.");
        button(32, Material.LIME_CARPET, "+10", ChatColor.GREEN, "creator:price:10");
        button(33, Material.LIME_CARPET, "+100", ChatColor.GREEN, "creator:price:100");
        button(34, Material.LIME_WOOL, "+1000", ChatColor.GREEN, "creator:price:1000");
        button(37, Material.NAME_TAG, "Set Price (chat)", ChatColor.WHITE, "creator:priceset",
                "Type an exact price.");
        button(38, Material.EMERALD, "Reset Suggested Price", ChatColor.GREEN, "creator:pricereset");
        button(40, Material.CHEST, "Change Item", ChatColor.YELLOW, "open:SHOP_CREATE_ITEM");
        button(48, Material.LIME_CONCRETE, "Save Listing", ChatColor.GREEN, "creator:save",
                "Create the shop and its first listing.");
        button(50, Material.RED_CONCRETE, "Cancel", ChatColor.RED, "creator:cancel",
                "Discard this shop draft.");
        closeButton();
    }

    /**
     * Dispatch order matters. "close", "ac|", "open:" and "page:" are checked first, then exact
     * names, then prefixes. "creator:start" must match before the general "creator:" prefix so the
     * wizard begins instead of going to handleCreatorAction. Anything unmatched is reported to the
     * owner and logged as a warning.
     */
    void handleAction(String action) {
        if (action.equals("close")) {
            owner.closeInventory();
            return;
        }
        if (action.startsWith("ac|")) {
            GuardMenu.click(new GuardMenuPaper(), owner.getUniqueId(), action, rightClick, payload, contentPage);
            return;
        }
        // "open:NAME[:payload]" splits at the first colon only, so the payload may itself contain
        // colons.
        if (action.startsWith("open:")) {
            String value = action.substring("open:".length());
            String pageName = value;
            String nextPayload = "";
            int colon = value.indexOf(':');
            if (colon >= 0) {
                pageName = value.substring(0, colon);
                nextPayload = value.substring(colon + 1);
            }
            open(owner, Page.valueOf(pageName), 0, nextPayload);
            return;
        }
        // Format "page:NAME:index:payload", split into at most four parts so a payload with colons
        // survives. A non-numeric index becomes 0.
        if (action.startsWith("page:")) {
            String[] parts = action.split(":", 4);
            Page target = Page.valueOf(parts[1]);
            int nextPage = EcoMenu.parseInt(parts[2]);
            String nextPayload = parts.length > 3 ? parts[3] : "";
            // On the same page with the same payload, contentPage is updated and the page
            // reopened; otherwise the target page opens at the given index. Either way a new menu
            // is built.
            if (target == page && Objects.equals(nextPayload, payload)) {
                contentPage = Math.max(0, nextPage);
                open(owner, page, contentPage, payload);
            } else {
                open(owner, target, nextPage, nextPayload);
            }
            return;
        }
        switch (action) {
            case "balance" -> {
                owner.closeInventory();
                EcoCommands.balance(owner);
                return;
            }
            case "sell-hand" -> {
                owner.closeInventory();
                EcoCommands.sellHand(owner);
                return;
            }
            case "sell-confirm" -> {
                owner.closeInventory();
                EcoCommands.sellAllNow(owner);
                return;
            }
            case "sell-box" -> {
                SellBoxMenu.open(owner);
                return;
            }
            case "worth-hand" -> {
                owner.closeInventory();
                EcoCommands.worthHand(owner);
                return;
            }
            case "daily:claim" -> {
                this.claimDaily();
                return;
            }
            case "market:run" -> {
                this.runMarket();
                return;
            }
            default -> {
            }
        }
        if (action.startsWith("price:")) {
            this.handlePriceAction(action);
            return;
        }
        if (action.startsWith("bank:")) {
            this.handleBankAction(action);
            return;
        }
        if (action.startsWith("pay:")) {
            this.handlePayAction(action);
            return;
        }
        if (action.startsWith("friend:")) {
            this.handleFriendAction(action);
            return;
        }
        if (action.startsWith("team:")) {
            this.handleTeamAction(action);
            return;
        }
        if (action.startsWith("shop:")) {
            this.handleShopAction(action);
            return;
        }
        if (action.equals("creator:start")) {
            ShopCreationManager.begin(owner);
            return;
        }
        if (action.startsWith("creator:")) {
            this.handleCreatorAction(action);
            return;
        }
        if (action.startsWith("module:")) {
            this.handleModuleAction(action);
            return;
        }
        if (action.startsWith("home:")) {
            this.handleHomeAction(action);
            return;
        }
        // The target is looked up again because it may have left since the list was drawn; the
        // menu closes first in both cases.
        if (action.startsWith("tpa:")) {
            Player target = playerFromUuid(action.substring("tpa:".length()));
            owner.closeInventory();
            if (target == null) {
                owner.sendMessage(SimpleEco.prefix("That player is no longer online."));
            } else {
                TeleportManager.requestToPlayer(owner, target);
            }
            return;
        }
        if (action.startsWith("tp:")) {
            this.handleTeleportAction(action);
            return;
        }
        // The action ends with the state to switch to. The flag is saved, the sidebar updated or
        // cleared, and settings reopened so the toggle shows the new state.
        if (action.startsWith("hud:")) {
            boolean enabled = action.endsWith(":on");
            SimpleEco.DATA.hudEnabled.put(owner.getUniqueId().toString(), enabled);
            SimpleEco.save();
            if (enabled) {
                SidebarManager.update(owner);
            } else {
                SidebarManager.clear(owner);
            }
            open(owner, Page.SETTINGS, 0, "");
            return;
        }
        if (action.startsWith("admin:")) {
            this.handleAdminAction(action);
            return;
        }
        owner.sendMessage(SimpleEco.prefix(EcoMessages.get("menu_action_failed")));
        SimpleEco.LOGGER.warn("Unknown menu action {} for {} on page {}.", action, owner.getName(), page);
    }

    /**
     * Needs simpleeco.admin.inflation, a permission separate from the simpleeco.admin that decides
     * whether the button is drawn.
     */
    private void runMarket() {
        if (!PermissionUtil.admin(owner, "simpleeco.admin.inflation")) {
            owner.sendMessage(SimpleEco.prefix(EcoMessages.get("admin_no_permission")));
            return;
        }
        EconomyBotManager.runNow();
        SimpleEco.recordAdminAction(owner, "Ran dynamic market update");
        owner.sendMessage(SimpleEco.prefix("Dynamic market updated."));
        open(owner, Page.MARKET, 0, "");
    }

    /**
     * The show and item actions need no permission here. The edit actions need
     * simpleeco.admin.prices and act on the item in this page's payload. Deltas clamp at zero: a
     * price of 50 with a delta of −100 becomes 0. After setPrice the change is logged as an admin
     * action and the editor reopens to show the new price.
     */
    private void handlePriceAction(String action) {
        if (action.startsWith("price:show:")) {
            String id = action.substring("price:show:".length());
            owner.sendMessage(SimpleEco.prefix(SellUtil.cleanName(id) + " is worth "
                    + MoneyUtil.money(PriceManager.getPrice(EcoMenu.itemFromId(id))) + " each."));
            return;
        }
        if (action.startsWith("price:item:")) {
            open(owner, Page.PRICE_EDIT, 0, action.substring("price:item:".length()));
            return;
        }
        if (!PermissionUtil.admin(owner, "simpleeco.admin.prices")) {
            owner.sendMessage(SimpleEco.prefix(EcoMessages.get("admin_no_permission")));
            return;
        }
        Material material = EcoMenu.itemFromId(payload);
        if (material == Material.BARRIER || material == Material.AIR) {
            return;
        }
        String id = Materials.idOf(material);
        long current = PriceManager.getPrice(material);
        long next = current;
        if (action.startsWith("price:delta:")) {
            next = Math.max(0L, current + EcoMenu.parseLong(action.substring("price:delta:".length())));
        } else if (action.equals("price:set:0")) {
            next = 0L;
        } else if (action.equals("price:base")) {
            next = PriceManager.getBasePrice(id);
        }
        PriceManager.setPrice(material, next);
        SimpleEco.recordAdminAction(owner, "Set " + id + " price to " + MoneyUtil.money(next));
        open(owner, Page.PRICE_EDIT, 0, id);
    }

    /**
     * Format "bank:deposit|withdraw:amount|all". Any second part other than "deposit" withdraws,
     * and a non-numeric amount parses to 0. The bank page reopens afterwards in every case to show
     * the new balances.
     */
    private void handleBankAction(String action) {
        if (!EconomyGuard.transaction(owner)) {
            return;
        }
        if (!SimpleEco.moduleEnabled("bank")) {
            owner.sendMessage(SimpleEco.prefix(EcoMessages.get("feature_disabled")));
            return;
        }
        String[] parts = action.split(":");
        if (parts.length < 3) return;
        boolean deposit = "deposit".equals(parts[1]);
        boolean all = "all".equals(parts[2]);
        // "all" asks for Long.MAX_VALUE, and deposit or withdraw then report whatever amount was
        // actually moved.
        long amount = all ? Long.MAX_VALUE : EcoMenu.parseLong(parts[2]);
        if (deposit) {
            this.deposit(amount);
        } else {
            this.withdraw(amount);
        }
        open(owner, Page.BANK, 0, "");
    }

    /**
     * Three steps share the format "pay:step:uuid[:amount]". target opens the amount page, amount
     * packs "uuid|amount" into the confirm page's payload, and confirm moves the money.
     */
    private void handlePayAction(String action) {
        String[] parts = action.split(":", 4);
        if (parts.length < 3) return;
        switch (parts[1]) {
            case "target" -> open(owner, Page.PAY_AMOUNT, 0, parts[2]);
            case "amount" -> {
                if (parts.length < 4) return;
                long amount = EcoMenu.parseLong(parts[3]);
                open(owner, Page.PAY_CONFIRM, 0, parts[2] + "|" + amount);
            }
            case "confirm" -> {
                if (parts.length < 4) return;
                Player target = playerFromUuid(parts[2]);
                long amount = EcoMenu.parseLong(parts[3]);
                if (target == null) {
                    owner.sendMessage(SimpleEco.prefix("That player is no longer online."));
                    open(owner, Page.PAY_PLAYERS, 0, "");
                    return;
                }
                if (owner.getUniqueId().equals(target.getUniqueId())) {
                    owner.sendMessage(SimpleEco.prefix(EcoMessages.get("pay_self")));
                    open(owner, Page.PAY_PLAYERS, 0, "");
                    return;
                }
                // The limit is checked again at confirm time because the action string was built
                // when the page was drawn and the configured limit may have changed.
                if (amount <= 0L || amount > EcoConfig.current().maxPaymentAmount) {
                    owner.sendMessage(SimpleEco.prefix(EcoMessages.get("invalid_amount")));
                    open(owner, Page.PAY_AMOUNT, 0, target.getUniqueId().toString());
                    return;
                }
                // A false result from transfer is always reported as not enough money, and the
                // amount page reopens for another choice.
                if (!SimpleEco.transfer(owner, target, amount)) {
                    owner.sendMessage(SimpleEco.prefix(EcoMessages.get("not_enough_money")));
                    open(owner, Page.PAY_AMOUNT, 0, target.getUniqueId().toString());
                    return;
                }
                owner.sendMessage(SimpleEco.prefix("Paid " + target.getName() + " " + MoneyUtil.money(amount) + "."));
                target.sendMessage(SimpleEco.prefix(owner.getName() + " paid you " + MoneyUtil.money(amount) + "."));
                open(owner, Page.ECONOMY, 0, "");
            }
        }
    }

    /**
     * "friend:chatoff" clears the private chat target; every other action has the form
     * "friend:kind:uuid". Accepting requires the request to be in the owner's own profile before
     * SocialManager.addFriendship runs.
     */
    private void handleFriendAction(String action) {
        if (action.equals("friend:chatoff")) {
            SimpleEco.DATA.privateChatTargets.remove(owner.getUniqueId().toString());
            SimpleEco.save();
            owner.sendMessage(SimpleEco.prefix("Friend chat disabled."));
            open(owner, Page.FRIENDS, 0, "");
            return;
        }
        String[] parts = action.split(":", 3);
        if (parts.length < 3) return;
        String targetUuid = parts[2];
        switch (parts[1]) {
            case "add" -> {
                Player target = playerFromUuid(targetUuid);
                if (target == null) {
                    owner.sendMessage(SimpleEco.prefix("That player is no longer online."));
                    open(owner, Page.FRIEND_ADD, 0, "");
                    return;
                }
                if (owner.getUniqueId().equals(target.getUniqueId())) {
                    owner.sendMessage(SimpleEco.prefix("You cannot add yourself."));
                    return;
                }
                if (SocialManager.areFriends(owner.getUniqueId().toString(), targetUuid)) {
                    owner.sendMessage(SimpleEco.prefix("You are already friends."));
                    open(owner, Page.FRIENDS, 0, "");
                    return;
                }
                FriendProfile targetProfile = SocialManager.profile(targetUuid);
                // The request is stored in the target's profile, where the target later sees it on
                // their Friends page. A repeated add does not duplicate it or save again.
                if (!targetProfile.requests.contains(owner.getUniqueId().toString())) {
                    targetProfile.requests.add(owner.getUniqueId().toString());
                    SimpleEco.save();
                }
                owner.sendMessage(SimpleEco.prefix("Friend request sent to " + target.getName() + "."));
                target.sendMessage(SimpleEco.prefix(owner.getName() + " sent you a friend request."));
                open(owner, Page.FRIEND_ADD, 0, "");
            }
            case "accept" -> {
                FriendProfile profile = SocialManager.profile(owner.getUniqueId().toString());
                if (!profile.requests.contains(targetUuid)) {
                    owner.sendMessage(SimpleEco.prefix("No request from that player."));
                    open(owner, Page.FRIENDS, 0, "");
                    return;
                }
                SocialManager.addFriendship(owner.getUniqueId().toString(), targetUuid);
                owner.sendMessage(SimpleEco.prefix("You are now friends with " + SimpleEco.nameFor(targetUuid) + "."));
                Player target = playerFromUuid(targetUuid);
                if (target != null) {
                    target.sendMessage(SimpleEco.prefix(owner.getName() + " accepted your friend request."));
                }
                open(owner, Page.FRIENDS, 0, "");
            }
            case "chat" -> {
                Player target = playerFromUuid(targetUuid);
                if (target == null) {
                    owner.sendMessage(SimpleEco.prefix("That friend is offline."));
                    open(owner, Page.FRIENDS, 0, "");
                    return;
                }
                if (!SocialManager.areFriends(owner.getUniqueId().toString(), targetUuid)) {
                    owner.sendMessage(SimpleEco.prefix("You must be friends first."));
                    open(owner, Page.FRIENDS, 0, "");
                    return;
                }
                // Starting friend chat removes team chat mode, so the two chat modes are never on
                // together.
                SimpleEco.DATA.privateChatTargets.put(owner.getUniqueId().toString(), targetUuid);
                SimpleEco.DATA.teamChatMode.remove(owner.getUniqueId().toString());
                SimpleEco.save();
                owner.sendMessage(SimpleEco.prefix("Friend chat enabled with " + target.getName() + "."));
                open(owner, Page.FRIENDS, 0, "");
            }
        }
    }

    /**
     * Handles the chat toggle, the team home teleport, accepting an invite and inviting a player.
     * Every check is done again at click time, since the buttons were drawn earlier.
     */
    private void handleTeamAction(String action) {
        if (action.equals("team:chat")) {
            TeamData team = SocialManager.teamFor(owner);
            if (team == null) {
                owner.sendMessage(SimpleEco.prefix("You are not in a team."));
                open(owner, Page.TEAMS, 0, "");
                return;
            }
            // Turning team chat on also drops any friend chat target; turning it off removes the
            // entry rather than storing false.
            boolean enabled = !SimpleEco.DATA.teamChatMode.getOrDefault(owner.getUniqueId().toString(), false);
            if (enabled) {
                SimpleEco.DATA.teamChatMode.put(owner.getUniqueId().toString(), true);
                SimpleEco.DATA.privateChatTargets.remove(owner.getUniqueId().toString());
            } else {
                SimpleEco.DATA.teamChatMode.remove(owner.getUniqueId().toString());
            }
            SimpleEco.save();
            owner.sendMessage(SimpleEco.prefix("Team chat mode " + (enabled ? "enabled." : "disabled.")));
            open(owner, Page.TEAMS, 0, "");
            return;
        }
        if (action.equals("team:home")) {
            TeamData team = SocialManager.teamFor(owner);
            owner.closeInventory();
            if (team == null || team.home == null) {
                owner.sendMessage(SimpleEco.prefix("Your team has no home set."));
            } else {
                TeleportManager.startHome(owner, team.home);
            }
            return;
        }
        String[] parts = action.split(":", 3);
        if (parts.length < 3) return;
        switch (parts[1]) {
            case "accept" -> {
                // Team ids are looked up after CurrencyManager.normalize, the same normalisation
                // customShop applies to shop ids.
                TeamData team = SimpleEco.DATA.teams.get(CurrencyManager.normalize(parts[2]));
                if (team == null || !team.invites.contains(owner.getUniqueId().toString())) {
                    owner.sendMessage(SimpleEco.prefix("No invite from that team."));
                    open(owner, Page.TEAM_INVITES, 0, "");
                    return;
                }
                if (SimpleEco.DATA.playerTeams.containsKey(owner.getUniqueId().toString())) {
                    owner.sendMessage(SimpleEco.prefix("Leave your current team first."));
                    open(owner, Page.TEAMS, 0, "");
                    return;
                }
                if (team.members.size() >= SimpleEco.DATA.maxTeamMembers) {
                    owner.sendMessage(SimpleEco.prefix("That team is full."));
                    open(owner, Page.TEAM_INVITES, 0, "");
                    return;
                }
                // The invite is consumed and the owner added as a "member" in one step, then
                // playerTeams is updated so SocialManager.teamFor and the invite filters see the
                // new membership.
                team.invites.remove(owner.getUniqueId().toString());
                team.members.add(owner.getUniqueId().toString());
                team.roles.put(owner.getUniqueId().toString(), "member");
                SimpleEco.DATA.playerTeams.put(owner.getUniqueId().toString(), team.id);
                SimpleEco.save();
                owner.sendMessage(SimpleEco.prefix("Joined team " + team.name + "."));
                open(owner, Page.TEAMS, 0, "");
            }
            case "invite" -> {
                TeamData team = SocialManager.teamFor(owner);
                Player target = playerFromUuid(parts[2]);
                if (team == null || target == null) {
                    owner.sendMessage(SimpleEco.prefix("Invite target is unavailable."));
                    open(owner, Page.TEAMS, 0, "");
                    return;
                }
                if (!team.canInvite(owner.getUniqueId().toString())) {
                    owner.sendMessage(SimpleEco.prefix("You do not have permission to invite players."));
                    open(owner, Page.TEAMS, 0, "");
                    return;
                }
                if (SimpleEco.DATA.playerTeams.containsKey(target.getUniqueId().toString())) {
                    owner.sendMessage(SimpleEco.prefix("That player is already in a team."));
                    open(owner, Page.TEAM_INVITE_PLAYERS, 0, "");
                    return;
                }
                if (team.members.size() >= SimpleEco.DATA.maxTeamMembers) {
                    owner.sendMessage(SimpleEco.prefix("Your team is full."));
                    open(owner, Page.TEAMS, 0, "");
                    return;
                }
                // The invite list never gets a duplicate, but the target is messaged every time
                // the button is clicked.
                if (!team.invites.contains(target.getUniqueId().toString())) {
                    team.invites.add(target.getUniqueId().toString());
                    SimpleEco.save();
                }
                owner.sendMessage(SimpleEco.prefix("Invited " + target.getName() + " to " + team.name + "."));
                target.sendMessage(SimpleEco.prefix("You were invited to join " + team.name + ". Use /team accept " + team.id + "."));
                open(owner, Page.TEAMS, 0, "");
            }
        }
    }

    /**
     * Check order: EconomyGuard.transaction, the shop switch, the entry index, the entry's data,
     * then a match between the clicked price and item id and the current ones. Space is checked
     * before payment, and payment is taken before the items are added. A price of 0 skips both
     * taking and refunding.
     */
    private void handleShopAction(String action) {
        if (!EconomyGuard.transaction(owner)) {
            return;
        }
        if (!SimpleEco.DATA.shopEnabled) {
            owner.sendMessage(SimpleEco.prefix("The shop is currently disabled on this server."));
            return;
        }
        CustomShop shop = this.customShop(payload);
        // The text after "shop:buy:" splits into index, price and item id; the limit of 3 keeps
        // any colons in the item id intact.
        String[] parts = action.startsWith("shop:buy:") ? action.substring("shop:buy:".length()).split(":", 3) : new String[0];
        int index = parts.length == 3 ? EcoMenu.parseIndex(parts[0]) : -1;
        if (shop == null || index < 0 || index >= shop.items.size()) {
            owner.sendMessage(SimpleEco.prefix("That shop entry is no longer available."));
            open(owner, Page.SHOPS, 0, "");
            return;
        }
        CustomShopItem entry = shop.items.get(index);
        if (entry == null || entry.item == null || entry.price < 0L || !CurrencyManager.exists(shop.currencyId)) {
            owner.sendMessage(SimpleEco.prefix("That shop entry has invalid item, price, or currency data."));
            return;
        }
        long price = EcoMenu.shopPrice(shop, entry);
        // Price and item are compared as strings against the values drawn into the button, so any
        // repricing, including a change in the item's sell value for money shops, makes the click
        // refuse.
        if (!parts[2].equals(entry.item.itemId) || !parts[1].equals(Long.toString(price))) {
            owner.sendMessage(SimpleEco.prefix("That listing changed. Check it again before buying."));
            open(owner, Page.SHOP_DETAIL, contentPage, shop.id);
            return;
        }
        Material material = EcoMenu.itemFromId(entry.item.itemId);
        int count = entry.item.count;
        if (material == Material.AIR || material == Material.BARRIER || count < 1) {
            owner.sendMessage(SimpleEco.prefix("That shop item has invalid stack data."));
            return;
        }
        if (!this.canFitPurchase(material, count)) {
            owner.sendMessage(SimpleEco.prefix("You do not have enough inventory space for that purchase."));
            return;
        }
        if (price > 0L && !CurrencyManager.take(owner.getUniqueId(), shop.currencyId, price)) {
            owner.sendMessage(SimpleEco.prefix("You do not have enough " + shop.currencyId + " for that purchase."));
            return;
        }
        // The storage snapshot is taken after payment but before items are added, so the rollback
        // restores exactly the pre-delivery inventory.
        ItemStack[] snapshot = this.cloneStorage();
        boolean delivered;
        try {
            // addItem returns the stacks that did not fit; an empty map means the whole count was
            // delivered.
            delivered = owner.getInventory().addItem(new ItemStack(material, count)).isEmpty();
        } catch (RuntimeException e) {
            delivered = false;
            SimpleEco.LOGGER.error("Rolled back failed shop purchase in {} entry {} for {}.", shop.id, index, owner.getName(), e);
        }
        // On partial or failed delivery the inventory is restored from the snapshot, which also
        // removes any items that were partly added, and the payment is returned.
        if (!delivered) {
            owner.getInventory().setStorageContents(snapshot);
            if (price > 0L) CurrencyManager.add(owner.getUniqueId(), shop.currencyId, price);
            owner.sendMessage(SimpleEco.prefix("The purchase could not be completed; your payment was refunded."));
            return;
        }
        owner.updateInventory();
        SimpleEco.recordPurchase(owner, entry.item.itemId, count, price, shop.currencyId);
        owner.sendMessage(SimpleEco.prefix("Bought " + count + "x " + SellUtil.cleanName(entry.item.itemId)
                + " for " + CurrencyManager.format(shop.currencyId, price) + "."));
        open(owner, Page.SHOP_DETAIL, contentPage, shop.id);
    }

    /**
     * Only for the "money" currency is the stored price raised to at least the value SellUtil
     * gives the same stack. For example, a stored price of 100 with a stack value of 250 gives
     * 250; other currencies always use the stored price.
     */
    private static long shopPrice(CustomShop shop, CustomShopItem entry) {
        if (!"money".equals(CurrencyManager.normalize(shop.currencyId))) {
            return entry.price;
        }
        return Math.max(entry.price, purchaseSellValue(EcoMenu.itemFromId(entry.item.itemId), entry.item.count));
    }

    /**
     * Values a count above one stack as full stacks plus a remainder, each priced by
     * SellUtil.stackValue. With a max stack of 64 and a count of 150, that is stackValue(64) × 2
     * plus stackValue(22). An invalid material or a count below 1 gives 0.
     */
    private static long purchaseSellValue(Material material, int count) {
        if (material == null || material == Material.AIR || material == Material.BARRIER || count < 1) {
            return 0L;
        }
        int max = Math.max(1, material.getMaxStackSize());
        long fullStack = count >= max ? SellUtil.stackValue(new ItemStack(material, max)) : 0L;
        long rest = count % max == 0 ? 0L : SellUtil.stackValue(new ItemStack(material, count % max));
        return StackValueCalculator.addNonNegative(
                StackValueCalculator.multiplyNonNegative(fullStack, count / max), rest);
    }

    /**
     * Adds up free room: each empty slot takes a full stack, and each slot of the same material
     * takes what it lacks of the maximum. For 100 items with a max of 64, one empty slot and one
     * stack of 40 leave 100 − 64 − 24 = 12, so it fails without more room. Only storage contents
     * count, not armour or offhand.
     */
    private boolean canFitPurchase(Material material, int count) {
        int max = Math.max(1, material.getMaxStackSize());
        int remaining = count;
        for (ItemStack current : owner.getInventory().getStorageContents()) {
            if (current == null || current.getType() == Material.AIR) {
                remaining -= max;
            } else if (current.getType() == material) {
                remaining -= Math.max(0, max - current.getAmount());
            }
            if (remaining <= 0) return true;
        }
        return remaining <= 0;
    }

    /**
     * Copies each stack so the live stacks that addItem changes do not alter the snapshot used for
     * rollback.
     */
    private ItemStack[] cloneStorage() {
        ItemStack[] contents = owner.getInventory().getStorageContents();
        ItemStack[] copy = new ItemStack[contents.length];
        for (int i = 0; i < contents.length; ++i) {
            copy[i] = contents[i] == null ? null : contents[i].clone();
        }
        return copy;
    }

    /**
     * Format "home:set|go|delete:number". The homes module is checked again here because it can be
     * switched off after the page was drawn.
     */
    private void handleHomeAction(String action) {
        if (!SimpleEco.moduleEnabled("homes")) {
            owner.sendMessage(SimpleEco.prefix(EcoMessages.get("feature_disabled")));
            return;
        }
        String[] parts = action.split(":");
        if (parts.length < 3) return;
        int slot = EcoMenu.parseInt(parts[2]);
        switch (parts[1]) {
            case "set" -> {
                this.setHome(slot);
                owner.sendMessage(SimpleEco.prefix("Home " + slot + " set."));
                open(owner, Page.HOMES, 0, "");
            }
            case "go" -> {
                HomePosition home = this.getHome(slot);
                owner.closeInventory();
                if (home == null) {
                    owner.sendMessage(SimpleEco.prefix("Home " + slot + " is not set."));
                    return;
                }
                TeleportManager.startHome(owner, home);
            }
            case "delete" -> {
                this.deleteHome(slot);
                owner.sendMessage(SimpleEco.prefix("Home " + slot + " deleted."));
                open(owner, Page.HOMES, 0, "");
            }
        }
    }

    /**
     * The menu closes before any teleport call, including for a "tp:" action that matches no case.
     */
    private void handleTeleportAction(String action) {
        if (!SimpleEco.moduleEnabled("teleport")) {
            owner.sendMessage(SimpleEco.prefix(EcoMessages.get("feature_disabled")));
            return;
        }
        owner.closeInventory();
        switch (action) {
            case "tp:spawn" -> TeleportManager.startSpawn(owner);
            case "tp:accept" -> TeleportManager.accept(owner);
            case "tp:deny" -> TeleportManager.deny(owner);
            case "tp:cancel" -> TeleportManager.cancelRequest(owner);
        }
    }

    /**
     * Every creator step first checks canCreate again and closes the menu if it fails. Most steps
     * call ShopCreationManager and reopen the review page so it redraws from the draft; save
     * leaves navigation to ShopCreationManager.
     */
    private void handleCreatorAction(String action) {
        if (!ShopCreationManager.canCreate(owner)) {
            owner.sendMessage(SimpleEco.prefix("You do not have permission to create marketplace shops."));
            owner.closeInventory();
            return;
        }
        if (action.equals("creator:cancel")) {
            ShopCreationManager.cancel(owner);
            owner.sendMessage(SimpleEco.prefix("Shop creation cancelled."));
            open(owner, Page.SHOPS, 0, "");
            return;
        }
        if (action.equals("creator:save")) {
            ShopCreationManager.save(owner);
            return;
        }
        if (action.equals("creator:amtmax")) {
            ShopCreationManager.setMaximumAmount(owner);
            open(owner, Page.SHOP_CREATE_REVIEW, 0, "");
            return;
        }
        if (action.equals("creator:pricereset")) {
            ShopCreationManager.resetSuggestedPrice(owner);
            open(owner, Page.SHOP_CREATE_REVIEW, 0, "");
            return;
        }
        // The chat price prompt closes the menu first. Its callback parses the typed text, reports
        // a value that fails to parse or that setPrice rejects, and reopens the review either way.
        if (action.equals("creator:priceset")) {
            owner.closeInventory();
            ChatPrompts.prompt(owner, "\u00a7eEnter the listing price:", input -> {
                Long value = Commands.parseLong(input);
                if (value == null || !ShopCreationManager.setPrice(owner, value)) {
                    owner.sendMessage(SimpleEco.prefix(EcoMessages.get("invalid_amount")));
                }
                open(owner, Page.SHOP_CREATE_REVIEW, 0, "");
            });
            return;
        }
        if (action.startsWith("creator:item:")) {
            String id = action.substring("creator:item:".length());
            if (ShopCreationManager.selectItem(owner, id)) {
                open(owner, Page.SHOP_CREATE_REVIEW, 0, "");
            } else {
                owner.sendMessage(SimpleEco.prefix("That item cannot be sold in a shop."));
            }
            return;
        }
        if (action.startsWith("creator:amt:")) {
            ShopCreationManager.adjustAmount(owner, EcoMenu.parseInt(action.substring("creator:amt:".length())));
            open(owner, Page.SHOP_CREATE_REVIEW, 0, "");
            return;
        }
        if (action.startsWith("creator:price:")) {
            ShopCreationManager.adjustPrice(owner, EcoMenu.parseLong(action.substring("creator:price:".length())));
            open(owner, Page.SHOP_CREATE_REVIEW, 0, "");
        }
    }

    /**
     * The new state is the inverse of modules.configured(key). The control center reopens on the
     * same content page whether the change worked or not.
     */
    private void handleModuleAction(String action) {
        if (!PermissionUtil.admin(owner, "simpleeco.admin")) {
            owner.sendMessage(SimpleEco.prefix(EcoMessages.get("admin_no_permission")));
            return;
        }
        if (!action.startsWith("module:toggle:")) {
            return;
        }
        String key = action.substring("module:toggle:".length());
        boolean next = !EcoConfig.current().modules.configured(key);
        if (!EcoConfig.setModuleEnabled(key, next)) {
            owner.sendMessage(SimpleEco.prefix("That module could not be changed."));
            open(owner, Page.MODULES, contentPage, "");
            return;
        }
        // Turning player_shops off also clears every shop draft, and turning hud off clears every
        // online player's sidebar, so no leftover state from a disabled feature stays visible.
        if (key.equals("player_shops") && !next) {
            ShopCreationManager.clearAll();
        }
        if (key.equals("hud") && !next) {
            for (Player online : Bukkit.getOnlinePlayers()) {
                SidebarManager.clear(online);
            }
        }
        SimpleEco.recordAdminAction(owner, "Set module " + key + " to " + (next ? "ON" : "OFF"));
        open(owner, Page.MODULES, contentPage, "");
    }

    /**
     * Every admin action checks simpleeco.admin again, since the button was drawn earlier.
     */
    private void handleAdminAction(String action) {
        if (!PermissionUtil.admin(owner, "simpleeco.admin")) {
            owner.sendMessage(SimpleEco.prefix(EcoMessages.get("admin_no_permission")));
            return;
        }
        switch (action) {
            case "admin:save" -> {
                boolean economySaved = SimpleEco.save();
                PriceManager.save();
                PriceTooltipManager.save();
                EcoConfig.save();
                EcoMessages.save();
                // All stores are written in sequence, but only SimpleEco.save's result decides
                // success. On failure the method stops before the admin log entry and the reopen.
                if (!economySaved) {
                    owner.sendMessage(SimpleEco.prefix(EcoMessages.get("save_failed")));
                    return;
                }
                SimpleEco.recordAdminAction(owner, "Saved data from admin menu");
                owner.sendMessage(SimpleEco.prefix(EcoMessages.get("save")));
                open(owner, Page.ADMIN, 0, "");
            }
            case "admin:reload" -> {
                SimpleEco.reloadConfigs();
                SimpleEco.recordAdminAction(owner, "Reloaded config from admin menu");
                owner.sendMessage(SimpleEco.prefix(EcoMessages.get("reload")));
                open(owner, Page.ADMIN, 0, "");
            }
            // An IOException from the backup is reported and logged, and the backups page still
            // opens so the list reflects the outcome.
            case "admin:backup" -> {
                try {
                    Path backup = BackupManager.createBackup();
                    SimpleEco.recordAdminAction(owner, "Created backup " + backup.getFileName());
                    owner.sendMessage(SimpleEco.prefix("Created backup: " + backup.getFileName()));
                } catch (IOException e) {
                    owner.sendMessage(SimpleEco.prefix("Backup failed. Check the server console."));
                    SimpleEco.LOGGER.error("Backup failed from admin menu.", e);
                }
                open(owner, Page.BACKUPS, 0, "");
            }
            case "admin:help" -> {
                owner.closeInventory();
                EcoCommands.ecoHelp(owner);
            }
        }
    }

    /**
     * requested may be Long.MAX_VALUE for "all". The returned amount is what the log and message
     * use, and nothing is recorded or saved when it is zero or less.
     */
    private void deposit(long requested) {
        long amount = SimpleEco.depositToBank(owner.getUniqueId(), requested);
        if (amount <= 0L) {
            owner.sendMessage(SimpleEco.prefix("You do not have money to deposit."));
            return;
        }
        SimpleEco.recordTransaction(owner.getName() + " deposited " + MoneyUtil.money(amount) + " into bank");
        SimpleEco.save();
        owner.sendMessage(SimpleEco.prefix("Deposited " + MoneyUtil.money(amount) + "."));
    }

    /**
     * Same pattern as deposit: only a positive returned amount is logged, saved and confirmed to
     * the player.
     */
    private void withdraw(long requested) {
        long amount = SimpleEco.withdrawFromBank(owner.getUniqueId(), requested);
        if (amount <= 0L) {
            owner.sendMessage(SimpleEco.prefix("You do not have bank money to withdraw."));
            return;
        }
        SimpleEco.recordTransaction(owner.getName() + " withdrew " + MoneyUtil.money(amount) + " from bank");
        SimpleEco.save();
        owner.sendMessage(SimpleEco.prefix("Withdrew " + MoneyUtil.money(amount) + "."));
    }

    /**
     * last defaults to 0 for players who never claimed, so their first claim starts a streak of 1.
     * A second click on the same day only reopens the page.
     */
    private void claimDaily() {
        long today = EcoMenu.today();
        String key = owner.getUniqueId().toString();
        long last = SimpleEco.DATA.lastDailyClaim.getOrDefault(key, 0L);
        if (last == today) {
            owner.sendMessage(SimpleEco.prefix("You already claimed today's reward."));
            open(owner, Page.DAILY, 0, "");
            return;
        }
        long previousStreak = SimpleEco.DATA.dailyStreak.getOrDefault(key, 0L);
        // The streak continues only after a claim exactly one epoch day earlier. A claim yesterday
        // with streak 6 gives streak 7 and a reward of 3000; a gap of two or more days resets to 1
        // and 500.
        long streak = last == today - 1L ? previousStreak + 1L : 1L;
        long reward = EcoMenu.dailyReward(streak);
        // The claim day and streak are written before the money is added, and everything is saved
        // once at the end.
        SimpleEco.DATA.lastDailyClaim.put(key, today);
        SimpleEco.DATA.dailyStreak.put(key, streak);
        SimpleEco.add(owner.getUniqueId(), reward);
        SimpleEco.recordTransaction(owner.getName() + " claimed daily reward " + MoneyUtil.money(reward));
        SimpleEco.save();
        owner.sendMessage(SimpleEco.prefix("Claimed " + MoneyUtil.money(reward) + ". Streak: " + streak + "."));
        open(owner, Page.DAILY, 0, "");
    }

    /**
     * Stores the position in the owner's map under the home number as a string, creating the map
     * on first use. Home 1 is also written to DATA.homes, which getHome and deleteHome treat as
     * the slot-1 fallback.
     */
    private void setHome(int homeNumber) {
        Location loc = owner.getLocation();
        HomePosition position = new HomePosition(owner.getWorld().getName(), loc.getX(), loc.getY(),
                loc.getZ(), loc.getYaw(), loc.getPitch());
        SimpleEco.DATA.multiHomes
                .computeIfAbsent(owner.getUniqueId().toString(), key -> new HashMap<>())
                .put(Integer.toString(homeNumber), position);
        if (homeNumber == 1) {
            SimpleEco.DATA.homes.put(owner.getUniqueId().toString(), position);
        }
        SimpleEco.save();
    }

    /**
     * For home 1 only, falls back to DATA.homes when the numbered map has no entry.
     */
    private HomePosition getHome(int homeNumber) {
        Map<String, HomePosition> homes = SimpleEco.DATA.multiHomes.get(owner.getUniqueId().toString());
        HomePosition home = homes == null ? null : homes.get(Integer.toString(homeNumber));
        if (home == null && homeNumber == 1) {
            home = SimpleEco.DATA.homes.get(owner.getUniqueId().toString());
        }
        return home;
    }

    /**
     * Home 1 is removed from both maps so the fallback in getHome does not bring it back.
     */
    private void deleteHome(int homeNumber) {
        Map<String, HomePosition> homes = SimpleEco.DATA.multiHomes.get(owner.getUniqueId().toString());
        if (homes != null) {
            homes.remove(Integer.toString(homeNumber));
        }
        if (homeNumber == 1) {
            SimpleEco.DATA.homes.remove(owner.getUniqueId().toString());
        }
        SimpleEco.save();
    }

    /**
     * Enabled only when 0 < amount ≤ wallet and amount ≤ maxPaymentAmount. With a wallet of 5,000,
     * the 100 and 1,000 buttons are green, while 10,000 and above are grey with no action.
     */
    private void payAmountButton(int slot, Player target, long amount) {
        long wallet = SimpleEco.balance(owner.getUniqueId());
        long max = EcoConfig.current().maxPaymentAmount;
        boolean canPay = amount > 0L && amount <= wallet && amount <= max;
        this.button(slot, canPay ? Material.EMERALD : Material.GRAY_DYE,
                MoneyUtil.money(amount), canPay ? ChatColor.GREEN : ChatColor.GRAY,
                canPay ? "pay:amount:" + target.getUniqueId() + ":" + amount : null,
                "To: " + target.getName(),
                canPay ? "Click to confirm." : "Unavailable with current wallet or limit.");
    }

    /**
     * Scans every team, skipping null entries, and sorts matches case-insensitively by name.
     */
    private List<TeamData> teamInvites() {
        SimpleEco.DATA.fixNulls();
        List<TeamData> invites = new ArrayList<>();
        String uuid = owner.getUniqueId().toString();
        for (TeamData team : SimpleEco.DATA.teams.values()) {
            if (team == null) continue;
            team.fix();
            if (team.invites.contains(uuid)) {
                invites.add(team);
            }
        }
        invites.sort(Comparator.comparing(candidate -> candidate.name, String.CASE_INSENSITIVE_ORDER));
        return invites;
    }

    /**
     * Copies the shop values into a new list, removes nulls, then sorts case-insensitively by
     * name.
     */
    private List<CustomShop> sortedShops() {
        SimpleEco.DATA.fixNulls();
        List<CustomShop> shops = new ArrayList<>(SimpleEco.DATA.customShops.values());
        shops.removeIf(candidate -> candidate == null);
        for (CustomShop shop : shops) {
            shop.fix();
        }
        shops.sort(Comparator.comparing(candidate -> candidate.name, String.CASE_INSENSITIVE_ORDER));
        return shops;
    }

    /**
     * A null or blank id returns null before DATA is touched; lookups use the normalised id.
     */
    private CustomShop customShop(String shopId) {
        if (shopId == null || shopId.isBlank()) {
            return null;
        }
        SimpleEco.DATA.fixNulls();
        CustomShop shop = SimpleEco.DATA.customShops.get(CurrencyManager.normalize(shopId));
        if (shop != null) {
            shop.fix();
        }
        return shop;
    }

    private String moduleText(String module) {
        return "Module: " + onOff(SimpleEco.moduleEnabled(module));
    }

    /**
     * A malformed UUID string shows a zero balance instead of failing the page.
     */
    private String balanceOf(String uuidString) {
        try {
            return MoneyUtil.money(SimpleEco.balance(UUID.fromString(uuidString)));
        } catch (Exception ignored) {
            return MoneyUtil.money(0L);
        }
    }

    /**
     * Nether and End get fixed names and the normal world reads "Overworld"; any other environment
     * falls back to the cleaned world name.
     */
    private String worldName(Player target) {
        return switch (target.getWorld().getEnvironment()) {
            case NETHER -> "Nether";
            case THE_END -> "The End";
            default -> target.getWorld().getEnvironment() == World.Environment.NORMAL
                    ? "Overworld"
                    : SellUtil.cleanName(target.getWorld().getName());
        };
    }

    /**
     * Players in different worlds report 0, because Location.distance cannot compare locations in
     * different worlds.
     */
    private long distanceTo(Player target) {
        if (!owner.getWorld().equals(target.getWorld())) {
            return 0L;
        }
        return Math.round(owner.getLocation().distance(target.getLocation()));
    }

    /**
     * null and unknown roles both read "Member".
     */
    private String roleLabel(String role) {
        return switch (role == null ? "member" : role) {
            case "owner" -> "Owner";
            case "admin" -> "Admin";
            default -> "Member";
        };
    }

    /**
     * Uses the stored name, then a name looked up from the UUID, then "Unknown".
     */
    private static String safeName(String name, String uuid) {
        if (name != null && !name.isBlank()) {
            return name;
        }
        if (uuid != null && !uuid.isBlank()) {
            return SimpleEco.nameFor(uuid);
        }
        return "Unknown";
    }

    /**
     * Groups pages into colour families. Pages not listed, such as MAIN, PROFILE, HELP, MODULES,
     * the shop creator pages and ADMIN_AC, get lime. accentColor repeats the same grouping for the
     * pane names.
     */
    private Material accentPane() {
        return switch (page) {
            case ECONOMY, PAY_PLAYERS, PAY_AMOUNT, PAY_CONFIRM, CURRENCIES, BANK, DAILY -> Material.YELLOW_STAINED_GLASS_PANE;
            case COMMERCE, SELL, SELL_PREVIEW, PRICES, PRICE_EDIT, MARKET, SHOPS, SHOP_DETAIL, AUCTIONS, ORDERS -> Material.LIME_STAINED_GLASS_PANE;
            case TRAVEL, HOMES, HOME_DELETE, TELEPORT, TP_PLAYERS, TP_INCOMING, TP_SENT -> Material.LIGHT_BLUE_STAINED_GLASS_PANE;
            case COMMUNITY, FRIENDS, FRIEND_ADD, TEAMS, TEAM_INVITES, TEAM_INVITE_PLAYERS, TEAM_MEMBERS -> Material.PURPLE_STAINED_GLASS_PANE;
            case SERVER, LEADERBOARDS, SETTINGS, PLACEHOLDERS, TRANSACTIONS -> Material.ORANGE_STAINED_GLASS_PANE;
            case ADMIN, ECONOMY_HEALTH, BACKUPS -> Material.RED_STAINED_GLASS_PANE;
            default -> Material.LIME_STAINED_GLASS_PANE;
        };
    }

    private ChatColor accentColor() {
        return switch (page) {
            case ECONOMY, PAY_PLAYERS, PAY_AMOUNT, PAY_CONFIRM, CURRENCIES, BANK, DAILY -> ChatColor.GOLD;
            case COMMERCE, SELL, SELL_PREVIEW, PRICES, PRICE_EDIT, MARKET, SHOPS, SHOP_DETAIL, AUCTIONS, ORDERS -> ChatColor.GREEN;
            case TRAVEL, HOMES, HOME_DELETE, TELEPORT, TP_PLAYERS, TP_INCOMING, TP_SENT -> ChatColor.AQUA;
            case COMMUNITY, FRIENDS, FRIEND_ADD, TEAMS, TEAM_INVITES, TEAM_INVITE_PLAYERS, TEAM_MEMBERS -> ChatColor.LIGHT_PURPLE;
            case SERVER, LEADERBOARDS, SETTINGS, PLACEHOLDERS, TRANSACTIONS -> ChatColor.YELLOW;
            case ADMIN, ECONOMY_HEALTH, BACKUPS -> ChatColor.RED;
            default -> ChatColor.GREEN;
        };
    }

    /**
     * Returns a new mutable list, because callers remove further entries from it. The owner is
     * excluded and players are sorted case-insensitively by name.
     */
    private List<Player> onlineTargets() {
        List<Player> players = new ArrayList<>(Bukkit.getOnlinePlayers());
        players.removeIf(player -> player.getUniqueId().equals(owner.getUniqueId()));
        players.sort(Comparator.comparing(Player::getName, String.CASE_INSENSITIVE_ORDER));
        return players;
    }

    /**
     * A malformed UUID string gives null, as does a player who is not online.
     */
    static Player playerFromUuid(String uuid) {
        try {
            return Bukkit.getPlayer(UUID.fromString(uuid));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Previous goes in slot 45 only after page 0, and Next in slot 53 only before maxPage. Both
     * carry pagePayload, so paging keeps context such as a shop id. With 29 items, maxPage is 1,
     * so page 0 shows only Next.
     */
    private void pageButtons(Page target, int totalItems, String pagePayload) {
        int maxPage = EcoMenu.maxPage(totalItems);
        if (contentPage > 0) {
            this.button(45, Material.ARROW, "Previous Page", ChatColor.YELLOW,
                    "page:" + target.name() + ":" + (contentPage - 1) + ":" + pagePayload);
        }
        if (contentPage < maxPage) {
            this.button(53, Material.ARROW, "Next Page", ChatColor.YELLOW,
                    "page:" + target.name() + ":" + (contentPage + 1) + ":" + pagePayload);
        }
    }

    /**
     * Places a labelled item without registering an action, so clicking it does nothing.
     */
    private void title(int slot, Material material, String name, ChatColor color, String... lore) {
        inventory.setItem(slot, item(material, name, color, lore));
    }

    /**
     * When actionAllowed rejects a non-null action, nothing is drawn and the slot keeps what it
     * held, usually the frame filler. A null or blank action draws a display-only item.
     */
    private void button(int slot, Material material, String name, ChatColor color, String action, String... lore) {
        if (action != null && !this.actionAllowed(action)) {
            return;
        }
        inventory.setItem(slot, item(material, name, color, lore));
        if (action != null && !action.isBlank()) {
            actions.put(slot, action);
        }
    }

    /**
     * Every page's back button sits in slot 48, over the accent pane; its target page goes through
     * actionAllowed like any other open action.
     */
    private void backButton(Page target) {
        this.button(48, Material.ARROW, "Back", ChatColor.YELLOW, "open:" + target.name());
    }

    /**
     * Close always sits in slot 49, and "close" is handled before any other action.
     */
    private void closeButton() {
        this.button(49, Material.BARRIER, "Close", ChatColor.RED, "close");
    }

    /**
     * A null material becomes a barrier. The display name is the colour code followed by the name.
     * Blank lore lines are dropped and the rest are greyed. Attribute and enchant lines are
     * hidden. Items whose meta is null come back without name or lore.
     */
    private static ItemStack item(Material material, String name, ChatColor color, String... lore) {
        ItemStack stack = new ItemStack(material == null ? Material.BARRIER : material);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.setDisplayName((color == null ? "" : color.toString()) + (name == null ? "" : name));
            if (lore != null && lore.length > 0) {
                List<String> lines = new ArrayList<>();
                for (String line : lore) {
                    if (line != null && !line.isBlank()) {
                        lines.add(ChatColor.GRAY + line);
                    }
                }
                if (!lines.isEmpty()) {
                    meta.setLore(lines);
                }
            }
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /**
     * True only when the module is enabled and its key is in the list below; unlisted keys, such
     * as sell_box or price_tools, always give false.
     */
    private static boolean ready(String module) {
        if (!SimpleEco.moduleEnabled(module)) {
            return false;
        }
        return switch (module) {
            case "economy", "selling", "dynamic_market", "daily_rewards", "bank", "homes",
                    "teleport", "leaderboards", "placeholders", "admin_panel", "backups",
                    "teams", "player_shops", "auction_house", "buy_orders", "jobs",
                    "transaction_history", "economy_health", "hud" -> true;
            default -> false;
        };
    }

    /**
     * Maps an action to its module and permission. "ac|" needs simpleeco.admin. Open and page
     * actions take the target page's module, and pages named ADMIN…, MODULES, ECONOMY_HEALTH and
     * BACKUPS also need simpleeco.admin. Actions that map to no module are allowed.
     */
    private boolean actionAllowed(String action) {
        if (action.startsWith("ac|")) {
            return PermissionUtil.admin(owner, "simpleeco.admin");
        }
        String module = null;
        if (action.startsWith("open:") || action.startsWith("page:")) {
            String name = action.split(":", 3)[1];
            module = EcoMenu.requiredModule(Page.valueOf(name));
            // Names starting with "ADMIN" cover both ADMIN and ADMIN_AC. Page.valueOf above throws
            // for a name that is not a Page constant.
            if ((name.startsWith("ADMIN") || name.equals("MODULES") || name.equals("ECONOMY_HEALTH") || name.equals("BACKUPS"))
                    && !PermissionUtil.admin(owner, "simpleeco.admin")) {
                return false;
            }
        } else if (action.equals("sell-hand")) {
            // Sell hand and sell confirm return directly, because each needs both its own module
            // and a player permission.
            return SimpleEco.moduleEnabled("sell_hand") && PermissionUtil.player(owner, "simpleeco.command.sell");
        } else if (action.equals("sell-confirm")) {
            return SimpleEco.moduleEnabled("sell_inventory") && PermissionUtil.player(owner, "simpleeco.command.sell.all");
        } else if (action.equals("sell-box")) {
            module = "sell_box";
        } else if (action.equals("worth-hand") || action.startsWith("price:")) {
            module = "price_tools";
        } else if (action.startsWith("bank:")) {
            module = "bank";
        } else if (action.startsWith("pay:") || action.equals("balance")) {
            module = "economy";
        } else if (action.startsWith("home:")) {
            module = "homes";
        } else if (action.startsWith("tp:")) {
            module = "teleport";
        } else if (action.startsWith("team:")) {
            module = "teams";
        } else if (action.startsWith("creator:") || action.startsWith("shop:")) {
            module = "player_shops";
        } else if (action.startsWith("daily:")) {
            module = "daily_rewards";
        }
        return module == null || SimpleEco.moduleEnabled(module);
    }

    /**
     * Pages that return null, such as the hub pages, profile, help, settings, currencies, friends
     * and the guard page, have no module gate in open or handleClick.
     */
    private static String requiredModule(Page page) {
        return switch (page) {
            case ECONOMY, PAY_PLAYERS, PAY_AMOUNT, PAY_CONFIRM -> "economy";
            case SELL -> "selling";
            case SELL_PREVIEW -> "sell_inventory";
            case PRICES, PRICE_EDIT -> "price_tools";
            case MARKET -> "dynamic_market";
            case SHOPS, SHOP_DETAIL, SHOP_CREATE_ITEM, SHOP_CREATE_REVIEW -> "player_shops";
            case AUCTIONS -> "auction_house";
            case ORDERS -> "buy_orders";
            case LEADERBOARDS -> "leaderboards";
            case TEAMS, TEAM_INVITES, TEAM_INVITE_PLAYERS, TEAM_MEMBERS -> "teams";
            case ADMIN, MODULES -> "admin_panel";
            case PLACEHOLDERS -> "placeholders";
            case TRANSACTIONS -> "transaction_history";
            case BANK -> "bank";
            case DAILY -> "daily_rewards";
            case HOMES, HOME_DELETE -> "homes";
            case TELEPORT, TP_PLAYERS, TP_INCOMING, TP_SENT -> "teleport";
            case ECONOMY_HEALTH -> "economy_health";
            case BACKUPS -> "backups";
            default -> null;
        };
    }

    /**
     * A switch expression with no default, so every Page constant must be listed here for the code
     * to compile.
     */
    private static String titleFor(Page page) {
        return switch (page) {
            case MAIN -> "Simple Eco";
            case ECONOMY -> "Economy";
            case COMMERCE -> "Commerce";
            case TRAVEL -> "Travel";
            case COMMUNITY -> "Community";
            case PROGRESS -> "Progress";
            case SERVER -> "Server Pulse";
            case PAY_PLAYERS -> "Pay Player";
            case PAY_AMOUNT -> "Pay Amount";
            case PAY_CONFIRM -> "Confirm Payment";
            case SELL -> "Sell Center";
            case SELL_PREVIEW -> "Sell Preview";
            case PRICES -> "Prices";
            case PRICE_EDIT -> "Price Editor";
            case MARKET -> "Market Trends";
            case SHOPS -> "Custom Shops";
            case SHOP_DETAIL -> "Shop Detail";
            case AUCTIONS -> "Auction House";
            case ORDERS -> "Buy Orders";
            case LEADERBOARDS -> "Leaderboards";
            case PROFILE -> "Profile";
            case HELP -> "Help";
            case SETTINGS -> "Settings";
            case CURRENCIES -> "Currencies";
            case FRIENDS -> "Friends";
            case FRIEND_ADD -> "Add Friend";
            case TEAMS -> "Teams";
            case TEAM_INVITES -> "Team Invites";
            case TEAM_INVITE_PLAYERS -> "Invite Players";
            case TEAM_MEMBERS -> "Team Members";
            case ADMIN -> "Admin Panel";
            case PLACEHOLDERS -> "Placeholder Debug";
            case TRANSACTIONS -> "Transaction History";
            case BANK -> "Bank";
            case DAILY -> "Daily Rewards";
            case HOMES -> "Homes";
            case HOME_DELETE -> "Delete Home";
            case TELEPORT -> "Teleport";
            case TP_PLAYERS -> "Teleport Players";
            case TP_INCOMING -> "Incoming Requests";
            case TP_SENT -> "Sent Requests";
            case ECONOMY_HEALTH -> "Economy Health";
            case BACKUPS -> "Data Backups";
            case MODULES -> "Module Control Center";
            case SHOP_CREATE_ITEM -> "Create Shop: Item";
            case SHOP_CREATE_REVIEW -> "Create Shop: Review";
            case ADMIN_AC -> "Simple Eco Guard";
        };
    }

    /**
     * AIR from Materials.material is swapped for BARRIER, so callers testing for an unknown item
     * compare against BARRIER.
     */
    private static Material itemFromId(String itemId) {
        Material material = Materials.material(itemId);
        return material == Material.AIR ? Material.BARRIER : material;
    }

    /**
     * Zero-based last page at 28 per page: 0 items gives 0 (because −1 / 28 truncates to 0), 28
     * gives 0, 29 gives 1, and 57 gives 2.
     */
    private static int maxPage(int totalItems) {
        return Math.max(0, (totalItems - 1) / CONTENT_SLOTS.length);
    }

    /**
     * Any parse failure, including a null string, yields 0.
     */
    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Any parse failure yields 0, which the pay and price paths then treat as no amount.
     */
    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Returns −1 on failure, so handleShopAction's range check rejects a malformed index instead
     * of buying entry 0.
     */
    private static int parseIndex(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Epoch day number in the server's default time zone; consecutive days differ by exactly 1,
     * which the streak test in claimDaily relies on.
     */
    private static long today() {
        return LocalDate.now(ZoneId.systemDefault()).toEpochDay();
    }

    /**
     * Every seventh day (7, 14, …) pays 3000. Other days pay 500 plus 150 per day after the first,
     * capped at six steps. So 1 pays 500, 3 pays 800, 8 and 13 pay 1400, and 0 or less pays 500.
     */
    private static long dailyReward(long streak) {
        if (streak > 0L && streak % 7L == 0L) {
            return 3000L;
        }
        return 500L + Math.max(0L, Math.min(6L, streak - 1L)) * 150L;
    }

    /**
     * Adds only positive values using addNonNegative; a null map gives 0.
     */
    private static long sum(Map<String, Long> values) {
        long total = 0L;
        if (values == null) return total;
        for (Long value : values.values()) {
            if (value != null && value > 0L) {
                total = StackValueCalculator.addNonNegative(total, value);
            }
        }
        return total;
    }

    private static String onOff(boolean enabled) {
        return enabled ? "ON" : "OFF";
    }

    /**
     * A rank of 0 or less means unranked and shows "None".
     */
    private String rankText(Player player) {
        int rank = SimpleEco.rank(player.getUniqueId());
        return rank <= 0 ? "None" : "#" + rank;
    }

    /**
     * Resolves the team through playerTeams and teams; a missing id, missing team, or null or
     * blank name all give "None".
     */
    private static String teamName(Player owner) {
        String teamId = SimpleEco.DATA.playerTeams.get(owner.getUniqueId().toString());
        TeamData team = teamId == null ? null : SimpleEco.DATA.teams.get(teamId);
        return team == null || team.name == null || team.name.isBlank() ? "None" : team.name;
    }

    /**
     * Counts how many players' last sale was each item and returns the most common. Ties go to
     * whichever comes first in HashMap iteration order, since only a strictly larger count
     * replaces the best. No data gives "None".
     */
    private String topLastSaleItem() {
        Map<String, Integer> counts = new HashMap<>();
        for (String value : SimpleEco.DATA.lastSaleItem.values()) {
            if (value != null && !value.isBlank()) {
                counts.merge(value, 1, Integer::sum);
            }
        }
        String best = "None";
        int bestCount = 0;
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            if (entry.getValue() > bestCount) {
                best = entry.getKey();
                bestCount = entry.getValue();
            }
        }
        return best;
    }

    /**
     * HIGH or EXTREME inflation, or an average balance above 100 × startingMoney (above 100,000 when starting
     * money is 1,000), gives the cut-back hint. This is checked before the low player count test.
     */
    private String healthSuggestion(EconomySnapshot snapshot) {
        if (snapshot == null) {
            return "Run a market update for fresh data.";
        }
        if ("HIGH".equalsIgnoreCase(snapshot.inflationLevel) || "EXTREME".equalsIgnoreCase(snapshot.inflationLevel) || snapshot.averageBalance > EcoConfig.current().startingMoney * 100L) {
            return "Consider lowering high-volume sell prices or adding money sinks.";
        }
        if (snapshot.playerCount <= 1) {
            return "More player data will make health checks smarter.";
        }
        return "Economy looks stable.";
    }

}
