/*
 * Builds every page of the Guard admin inventory as plain data and applies the clicks made on it.
 * view() reads a payload string ("check:<id>", "player:<uuid>", "grim:<group>" or a page name) and
 * hands a Page to one builder, which adds Entry records; view() then always puts a close button on
 * slot 49, and title() reads the same payload for the heading. A clickable entry carries an action
 * string such as "ac|c|speed|alert". click() splits that string on "|" and then changes the shared
 * objects from Guard.config() or EcoConfig.current(), or rewrites Grim's YAML files through
 * GrimSettings. It then saves and reopens a page through Server.open. Both halves reach the game
 * only through the Server interface, so each page build reads live state.
 */
package tamir.simpleeco;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Everything shown in the Guard inventory: the settings pages, what each
 * slot shows and what a click means. It draws nothing itself - the server
 * feeds it the data it needs through {@link Server}.
 */
final class GuardMenu {

    /** One colour of the menu. */
    enum Color { GREEN, RED, YELLOW, GOLD, AQUA, WHITE, GRAY, LIGHT_PURPLE, DARK_GRAY }

    /** One menu slot: what to show and what a click does. */
    record Entry(int slot, String item, String name, Color color,
                 String action, List<String> lore) {}

    /** A page: its title and its entries. */
    record View(String title, List<Entry> entries) {}

    /** What the menu needs from the server - nothing here knows Minecraft. */
    interface Server {
        /**
         * Snapshot of one connected player. The ping is shown in milliseconds on the player list
         * and on the player page.
         */
        record Online(UUID id, String name, int ping) {}

        /**
         * Players connected right now. playerName() and player() walk this list once for each
         * lookup, and players() also uses it for ping and to put online players first.
         */
        List<Online> online();

        /**
         * Chooses between the live Grim status and the "not installed" text, and decides whether
         * reloadGrim() can reload after a file edit.
         */
        boolean grimLoaded();

        /**
         * Only asked for while grimLoaded() is true, for the status lines on the home and Grim
         * pages.
         */
        String grimVersion();

        /**
         * Folder holding Grim's config.yml and punishments.yml. readGrim() treats a null folder
         * the same as missing files.
         */
        Path grimFolder();

        /**
         * True when the reload worked. Otherwise reloadGrim() tells the viewer to run /grim
         * reload.
         */
        boolean grimReload();

        /**
         * A false result makes click() say the player is offline and reopen the current page. A
         * true result ends the click with no page reopened.
         */
        boolean teleport(UUID viewer, UUID target);

        /** Asks the viewer for a line of text and hands the answer to reply. */
        void prompt(UUID viewer, String title, String current, Consumer<String> reply);

        /**
         * Writes an audit line for a viewer's change. saved() calls it only after the config was
         * written.
         */
        void record(UUID viewer, String action);

        /**
         * Sends a chat line to the viewer. Used for save failures, locked commands and Grim file
         * errors.
         */
        void message(UUID viewer, String message);

        /**
         * Reopens the inventory at a payload and page number. click() ends with this unless an
         * action returns early.
         */
        void open(UUID viewer, String payload, int page);

        /** Whether the viewer can edit punishment commands; punishments run
         * any command, hence op level 4 / the anticheat.commands rule. */
        default boolean mayEditCommands(UUID viewer) {
            // Unless a server overrides this, nobody may edit the ban or custom command. The kick
            // message can still be edited.
            return false;
        }

        /** Why Grim cannot be used here, or null when it can. */
        default String grimUnavailable() {
            // With this default, grim() always goes on to read Grim's files, even when Grim is not
            // loaded.
            return null;
        }

        /** Whether the xray engine is actually running: settings then apply
         * live. Otherwise they only take effect after a restart. */
        default boolean xrayLive() {
            // With false, the anti-xray page says changes need a restart, and xraySetting() adds a
            // restart notice after each save.
            return false;
        }

        /** Whether the server is single-player / LAN: the local game then
         * never checks the local player, so the Guard page offers "test on
         * me". */
        default boolean singleplayer() {
            // Only when this is true does the home page place the "Test on Me" button on slot 23.
            return false;
        }

        /** Why the Paper-only features (anti-xray, underground hider) cannot
         * run here, or null when they can. */
        default String needsPaper() {
            // A non-null reason makes paperOnly() replace the anti-xray and hider pages, and makes
            // the home page labels read "needs Paper".
            return null;
        }

        /** Called after an anti-xray setting changes. */
        default void xrayChanged() {
        }
    }

    /** Board slots for content, row by row: a 9x6 chest has rim slots; this
     * keeps the middle area. */
    static final int[] CONTENT = {
        10, 11, 12, 13, 14, 15, 16,
        19, 20, 21, 22, 23, 24, 25,
        28, 29, 30, 31, 32, 33, 34,
        37, 38, 39, 40, 41, 42, 43
    };

    /** Explains why the commands cannot be changed (op 4 / perm). */
    static final String COMMANDS_LOCKED =
        "Only server owners (op level 4, or simpleeco.anticheat.commands) can change punishment commands.";

    /**
     * Never instantiated: every member is static and works only on the arguments and shared config
     * it is given.
     */
    private GuardMenu() {
    }

    /** The inventory title for a page. */
    static String title(Server server, String payload) {
        // A null payload counts as "", which falls through to the default title, the same heading
        // as the home page view() builds for it.
        String page = payload == null ? "" : payload;
        if (page.startsWith("check:")) {
            // substring(6) drops "check:". An unknown id still gives a title, the generic "Check".
            GuardCheck check = GuardCheck.byId(page.substring(6));
            return "Guard - " + (check == null ? "Check" : check.displayName);
        }
        if (page.startsWith("player:")) {
            // substring(7) drops "player:". A malformed UUID parses to null, and playerName()
            // turns that into "Unknown".
            return "Guard - " + playerName(server, parseUuid(page.substring(7)));
        }
        if (page.startsWith("grim:")) {
            // The group name is shown as given, whether or not punishments.yml has such a group.
            return "Grim - " + page.substring(5);
        }
        // These names must match the page names in view() so each page gets the heading that fits
        // its content.
        return switch (page) {
            case "checks" -> "Guard - Checks";
            case "settings" -> "Guard - Settings";
            case "players" -> "Guard - Players";
            case "flags" -> "Guard - Recent Flags";
            case "xray" -> "Guard - Anti-Xray";
            case "hider" -> "Guard - Underground Hider";
            case "grim" -> "Guard - Grim";
            default -> "Simple Eco Guard";
        };
    }

    /** Builds a page for the viewer. */
    static View view(Server server, UUID viewer, String payload, int page) {
        // Null and unknown payloads end on the home page below, so every payload produces some
        // page.
        String name = payload == null ? "" : payload;
        Page out = new Page();
        if (name.startsWith("check:")) {
            GuardCheck check = GuardCheck.byId(name.substring(6));
            if (check == null) {
                // An unknown check id shows the home page instead of an empty one, while title()
                // still reads "Guard - Check".
                home(out, server, viewer);
            } else {
                check(out, check);
            }
        } else if (name.startsWith("player:")) {
            // parseUuid() may give null here; player() draws an "Unknown player" page for that.
            player(out, server, parseUuid(name.substring(7)));
        } else if (name.startsWith("grim:")) {
            grimGroup(out, server, name.substring(5));
        } else {
            switch (name) {
                case "checks" -> checks(out, server);
                case "settings" -> settings(out);
                case "players" -> players(out, server, page);
                case "flags" -> flags(out, page);
                case "xray" -> xray(out, server);
                case "hider" -> hider(out, server);
                case "grim" -> grim(out, server);
                default -> home(out, server, viewer);
            }
        }
        // In a 6-row chest the bottom row is slots 45 to 53. Close sits at 49, Back at 48, and the
        // pager arrows at 45 and 53.
        out.add(49, "minecraft:barrier", "Close", Color.RED, "close");
        // The title comes from the same normalised name, so a null payload gets the home title.
        return new View(title(server, name), out.entries);
    }

    private static void home(Page out, Server server, UUID viewer) {
        // Header on slot 4 with a null action: it only shows status lines and does nothing when
        // clicked.
        EcoConfig.AntiCheat config = Guard.config();
        // Counts over every GuardCheck, so the header reads for example "(12/15)" when 12 of 15
        // checks are enabled.
        long enabledChecks = Arrays.stream(GuardCheck.values())
            .filter(check -> config.check(check).enabled).count();
        EcoConfig.AntiXray xray = EcoConfig.current().antiXray;
        out.add(4, "minecraft:shield", "Simple Eco Guard", Color.AQUA, null,
            "Guard checks: " + onOff(config.enabled) + " (" + enabledChecks + "/"
            + GuardCheck.values().length + ")",
            "Grim: " + grimStatus(server),
            "Anti-xray: " + (server.needsPaper() != null ? "needs Paper"
                : xray.enabled ? "on, engine mode " + xray.engineMode : "off"),
            "Flagged players: " + Guard.engine().flaggedPlayers().size());

        // Master switch: its "ac|master" action flips config.enabled in click(). Each check keeps
        // its own enabled flag underneath.
        out.add(10, config.enabled ? "minecraft:lime_dye" : "minecraft:gray_dye",
            "Guard checks: " + onOff(config.enabled),
            config.enabled ? Color.GREEN : Color.RED,
            "ac|master", "Turns every Simple Eco Guard check on or off.",
            "Grim and anti-xray have their own pages.");
        out.add(11, "minecraft:iron_sword", "Checks", Color.GOLD,
            "ac|go|checks|0", enabledChecks + " of " + GuardCheck.values().length + " on.",
            "Turn checks on or off and tune each one.");
        out.add(12, "minecraft:player_head", "Players", Color.YELLOW,
            "ac|go|players|0", "Violation levels, mining stats,",
            "exemptions and teleport.");
        out.add(13, "minecraft:writable_book", "Recent Flags", Color.WHITE,
            "ac|go|flags|0", Guard.engine().recent().size() + " recent flags.");
        // The mute list holds UUID strings, and click() "alerts" adds or removes the viewer's
        // entry.
        boolean muted = config.alertsMuted.contains(viewer.toString());
        // When Grim is absent the last lore line is "", which clean() drops instead of showing a
        // blank line.
        out.add(14, "minecraft:bell", "My Alerts: " + onOff(!muted),
            muted ? Color.RED : Color.GREEN, "ac|alerts",
            "Guard alerts in your chat.",
            (server.grimLoaded() ? "Grim's alerts: /grim alerts" : ""));
        out.add(15, "minecraft:comparator", "Settings", Color.LIGHT_PURPLE,
            "ac|go|settings|0", "Punishments, lag protection,", "alerts and logging.");
        out.add(16, "minecraft:diamond_ore", "Anti-Xray", Color.AQUA, "ac|go|xray|0",
            "Hide ores from x-ray clients.");
        out.add(20, "minecraft:beacon", "Grim Anticheat", Color.GOLD,
            "ac|go|grim|0", server.grimLoaded()
                ? "Alert levels, auto-kick and auto-ban."
                : "Not installed (optional). Guard runs every check.");
        // Without Paper the button shows why the hider is off.
        EcoConfig.UndergroundHider hider = EcoConfig.current().undergroundHider;
        // The hider counts as running only when it is enabled and Paper is available; only then
        // does the button turn green.
        boolean hiding = hider.enabled && server.needsPaper() == null;
        out.add(21, "minecraft:deepslate",
            "Underground Hider: " + (server.needsPaper() != null
                ? "needs Paper" : onOff(hider.enabled)),
            hiding ? Color.GREEN : Color.RED, "ac|go|hider|0",
            "Layers below a player are sent as solid",
            "rock until they dig down to them.",
            "Stops cave finders, x-ray, freecam and ESP.");
        // The Anti-ESP button opens that check's own page: "go" with payload "check:antiesp" goes
        // through the check branch of view().
        EcoConfig.CheckSettings esp = config.check(GuardCheck.ANTIESP);
        out.add(22, GuardCheck.ANTIESP.icon,
            "Anti-ESP: " + onOff(esp.enabled),
            esp.enabled ? Color.GREEN : Color.RED, "ac|go|check:antiesp|0",
            "Players you cannot see are not sent,",
            "so ESP and radar cheats show nothing.",
            "Click to tune distances.");
        // "Test on me" is only offered in single-player.
        if (server.singleplayer()) {
            out.add(23, config.testOnMe ? "minecraft:lime_dye" : "minecraft:gray_dye",
                "Test on Me: " + onOff(config.testOnMe),
                config.testOnMe ? Color.GREEN : Color.RED, "ac|testme",
                "Your own world never checks you.",
                "Turn this on to try the anti-cheat,",
                "anti-xray and hider on yourself.",
                "Play in survival: creative and",
                "spectator always see everything.");
        }

        // This action has no "|", so click() returns at once on it. It is not one of the "ac|"
        // actions handled in this class.
        out.add(48, "minecraft:arrow", "Back", Color.YELLOW, "open:ADMIN");
    }

    /**
     * Lists each check on the next content slot in enum order, with no paging. Left click opens
     * the check, right click toggles it.
     */
    private static void checks(Page out, Server server) {
        EcoConfig.AntiCheat config = Guard.config();
        out.add(4, "minecraft:iron_sword", "Guard Checks", Color.GOLD, null,
            "Left click: settings", "Right click: turn on or off",
            "Reach, Speed and Fly stand by only",
            "if a server installs Grim itself.");
        int slot = 0;
        for (GuardCheck check : GuardCheck.values()) {
            EcoConfig.CheckSettings settings = config.check(check);
            // A check stands by only when all four hold: it is enabled, it is a fallback check, it
            // is set to run only without Grim, and Grim is loaded. Dropping any one shows it ON or
            // OFF instead.
            boolean standby = settings.enabled && check.fallback
                && settings.onlyWithoutGrim && server.grimLoaded();
            String state = !settings.enabled ? "OFF" : standby ? "STANDBY" : "ON";
            Color color = !settings.enabled ? Color.RED : standby ? Color.GRAY : Color.GREEN;
            List<String> lore = new ArrayList<>();
            lore.add(check.category.displayName);
            lore.add(check.description);
            if (standby) {
                lore.add("Standing by: Grim is running.");
            }
            // The VL line appears only for checks with a positive default alert VL. The punishment
            // part is added for punishable checks whose punishment is not "none", giving for
            // example "Alerts at VL 5, kick at VL 20".
            if (hasVl(check)) {
                lore.add("Alerts at VL " + number(settings.alertVl)
                    + (check.punishable && !"none".equals(settings.punishment)
                        ? ", " + settings.punishment + " at VL " + number(settings.punishVl) : ""));
            }
            if (check.canBlock) {
                lore.add("Blocks when flagged: " + onOff(settings.block));
            }
            // CONTENT[slot++] gives checks the middle slots row by row, in the order
            // GuardCheck.values() returns them.
            out.add(CONTENT[slot++], check.icon,
                check.displayName + ": " + state, color,
                "ac|check|" + check.id, lore);
        }
        // "ac|go||0" splits to an empty page name, which view() builds as the home page.
        out.add(48, "minecraft:arrow", "Back", Color.YELLOW, "ac|go||0");
    }

    private static void check(Page out, GuardCheck check) {
        // Entries are collected with slot 0 and then fill() places them in list order. An entry
        // left out for a check moves every later entry one slot earlier.
        EcoConfig.CheckSettings settings = Guard.config().check(check);
        out.add(4, check.icon, check.displayName,
            settings.enabled ? Color.GREEN : Color.RED, null,
            check.category.displayName + " check", check.description,
            "Left click raises or advances,", "right click lowers or goes back.");

        List<Entry> items = new ArrayList<>();
        String id = check.id;
        items.add(entry(settings.enabled ? "minecraft:lime_dye" : "minecraft:gray_dye",
            "Enabled: " + onOff(settings.enabled), settings.enabled ? Color.GREEN : Color.RED,
            "ac|c|" + id + "|enabled", "Click to turn " + (settings.enabled ? "off." : "on.")));
        // Only checks that can block get this toggle. checkSetting() also forces block to false
        // for the others.
        if (check.canBlock) {
            items.add(entry("minecraft:barrier",
                "Block when flagged: " + onOff(settings.block),
                settings.block ? Color.GREEN : Color.GRAY,
                "ac|c|" + id + "|block", "Cancels the hit, break, place or click,",
                "or sets the player back. Off = alert only."));
        }
        // Only fallback checks get the "only while Grim is off" switch. checkSetting() keeps it
        // false for the others.
        if (check.fallback) {
            items.add(entry("minecraft:beacon",
                "Only while Grim is off: " + (settings.onlyWithoutGrim ? "YES" : "NO"),
                Color.GOLD, "ac|c|" + id + "|grim",
                "If Grim is installed, it covers this area.",
                "Yes avoids checking the same thing twice."));
        }
        // Checks without a default alert VL get no alert button, which matches the check list's VL
        // line.
        if (hasVl(check)) {
            items.add(entry("minecraft:bell",
                "Alert staff at VL " + number(settings.alertVl), Color.YELLOW,
                "ac|c|" + id + "|alert", "Each flag adds VL; VL fades over time.",
                "Left +1, right -1."));
        }
        if (check.punishable) {
            items.add(entry("minecraft:iron_axe",
                "Punishment: " + label(settings.punishment),
                "none".equals(settings.punishment) ? Color.GRAY : Color.RED,
                "ac|c|" + id + "|punish", "None, Kick, Ban or Custom command.",
                "Ban and custom commands are set in Settings.",
                "Left: next, right: previous."));
            // The punish-VL button only appears once a punishment other than "none" is chosen.
            if (!"none".equals(settings.punishment)) {
                items.add(entry("minecraft:tnt",
                    label(settings.punishment) + " at VL " + number(settings.punishVl),
                    Color.RED, "ac|c|" + id + "|punishvl",
                    "Runs once when VL reaches this, then VL resets.",
                    "Left raises, right lowers."));
            }
        }
        // One button for each tunable value. Its action "ac|v|<check>|<value>" is stepped and
        // clamped by click().
        for (GuardCheck.Value value : check.values) {
            // settings.value(check, id) gives the stored value, and the lore shows step, range and
            // default from the value definition.
            double current = settings.value(check, value.id());
            items.add(entry("minecraft:repeater",
                value.name() + ": " + value.format(current), Color.AQUA,
                "ac|v|" + id + "|" + value.id(),
                "Left +" + value.format(value.step()) + ", right -" + value.format(value.step()) + ".",
                "Range " + value.format(value.min()) + " to " + value.format(value.max()) + ".",
                "Default " + value.format(value.defaultValue()) + "."));
        }
        // Reset swaps in a freshly built CheckSettings, which discards every custom value of this
        // check.
        items.add(entry("minecraft:bucket", "Reset to defaults", Color.WHITE,
            "ac|c|" + id + "|reset", "Restores this check's default settings."));

        out.fill(items);
        out.add(48, "minecraft:arrow", "Back", Color.YELLOW, "ac|go|checks|0");
    }

    /**
     * Global settings page. Every numeric button here is stepped and bounded in globalSetting(),
     * and the text buttons prompt in promptText().
     */
    private static void settings(Page out) {
        EcoConfig.AntiCheat config = Guard.config();
        out.add(4, "minecraft:comparator", "Guard Settings", Color.LIGHT_PURPLE, null,
            "Shared by every Guard check.",
            "Left click raises, right click lowers.");

        List<Entry> items = new ArrayList<>();
        items.add(entry("minecraft:clock",
            "VL fades " + decimal(config.violationDecayPerMinute) + " per minute", Color.AQUA,
            "ac|s|decay", "How fast violation levels drop.", "Left +0.5, right -0.5."));
        items.add(entry("minecraft:bell",
            "Alert cooldown: " + config.alertCooldownSeconds + " s", Color.AQUA,
            "ac|s|cooldown", "Minimum gap between alerts for", "one player and check."));
        // A ping limit of 0 reads as "off", matching the lower bound globalSetting() allows.
        items.add(entry("minecraft:compass",
            "Lag skip: " + (config.maxPingMs == 0 ? "off" : "above " + config.maxPingMs + " ms ping"),
            Color.AQUA, "ac|s|ping", "Players with higher ping are not",
            "checked, to avoid false flags. 0 = off."));
        // globalSetting() moves TPS in whole steps from 0, so the exact comparison with 0.0 finds
        // the "off" position.
        items.add(entry("minecraft:repeater",
            "Pause below " + (config.minTps == 0.0 ? "off" : decimal(config.minTps) + " TPS"),
            Color.AQUA, "ac|s|tps", "Checks pause while the server lags.",
            "0 = never pause."));
        items.add(toggle("minecraft:grass_block", "Skip Bedrock players",
            config.exemptBedrock, "ac|s|bedrock",
            "Geyser/Floodgate players move", "differently and can trip checks."));
        items.add(toggle("minecraft:goat_horn", "Staff chat alerts",
            config.staffAlerts, "ac|s|staff", "Alerts go to players with",
            "simpleeco.anticheat.alerts (ops by default)."));
        items.add(toggle("minecraft:command_block", "Console alerts",
            config.consoleAlerts, "ac|s|console"));
        items.add(toggle("minecraft:paper", "Log file", config.logFile,
            "ac|s|log", "Alerts and punishments go to", "simpleeco/anticheat.log."));
        // The current kick message becomes a lore line. If it is blank, clean() drops that line.
        items.add(entry("minecraft:oak_sign", "Kick message", Color.WHITE,
            "ac|t|kick", config.kickMessage,
            "Click to change. {check} {vl} {player}"));
        // "/" is only added for display; promptText() strips a leading "/" from input, so the
        // stored command has none.
        items.add(entry("minecraft:anvil", "Ban command", Color.WHITE,
            "ac|t|ban", "/" + config.banCommand, "Used by the Ban punishment.",
            "Click to change. {player} {check} {vl} {uuid}"));
        items.add(entry("minecraft:chain_command_block", "Custom command", Color.WHITE,
            "ac|t|command", "/" + config.customCommand, "Used by the Custom punishment.",
            "Click to change. {player} {check} {vl} {uuid}"));
        items.add(entry("minecraft:gold_ingot",
            "Sales/payments: " + config.transactionsPerSecond + " per second", Color.GOLD,
            "ac|s|tx", "Economy spam limit per player."));
        items.add(toggle("minecraft:bedrock", "Block creative-mode sales",
            config.blockCreativeSales, "ac|s|creative"));
        // This button does not toggle anything; it goes to the Players page, where players are
        // exempted one at a time.
        items.add(entry("minecraft:name_tag",
            "Exempt players: " + config.exemptPlayers.size(), Color.WHITE,
            "ac|go|players|0", "Exempt players from the Players page.",
            "The simpleeco.anticheat.bypass permission", "also exempts."));

        out.fill(items);
        out.add(48, "minecraft:arrow", "Back", Color.YELLOW, "ac|go||0");
    }

    /**
     * Lists online players and flagged offline players together, ranked by total decayed VL, with
     * 28 per page.
     */
    private static void players(Page out, Server server, int page) {
        long now = System.currentTimeMillis();
        EcoConfig.AntiCheat config = Guard.config();
        // Online players first, then recently flagged offline ones.
        Map<UUID, Server.Online> online = new LinkedHashMap<>();
        for (Server.Online player : server.online()) {
            online.put(player.id(), player);
        }
        List<UUID> ids = new ArrayList<>(online.keySet());
        // Flagged players already online are skipped, so each UUID appears once.
        for (UUID flagged : Guard.engine().flaggedPlayers()) {
            if (!ids.contains(flagged)) {
                ids.add(flagged);
            }
        }
        // Sorting on negated VL puts the highest first, and equal VLs are ordered by name ignoring
        // case. For example, A at 12.5, then b and C at 0 in that order.
        ids.sort(Comparator.comparingDouble((UUID id) -> -Guard.engine().total(
                id, now, config.violationDecayPerMinute))
            .thenComparing(id -> playerName(server, id), String.CASE_INSENSITIVE_ORDER));

        out.add(4, "minecraft:player_head", "Players", Color.YELLOW, null,
            ids.size() + " online or recently flagged.", "Highest violation level first.",
            "Click a player for details.");
        // Rounds up the division: 30 players give (30 + 27) / 28 = 2 pages. An empty list still
        // counts as 1 page.
        int pages = Math.max(1, (ids.size() + CONTENT.length - 1) / CONTENT.length);
        // Clamps the requested page to 0..pages-1. A page number kept from a longer list lands on
        // the last page that still exists.
        int current = Math.min(Math.max(0, page), pages - 1);
        for (int i = 0; i < CONTENT.length; i++) {
            int index = current * CONTENT.length + i;
            if (index >= ids.size()) {
                break;
            }
            UUID id = ids.get(index);
            // Each player's VL is worked out again with the same "now" as the sort, so the colour
            // and lore match the order.
            double total = Guard.engine().total(id, now, config.violationDecayPerMinute);
            Server.Online player = online.get(id);
            List<String> lore = new ArrayList<>();
            lore.add(player == null ? "Offline" : "Online, " + player.ping() + " ms");
            lore.add("Total VL " + decimal(total));
            GuardCheck top = topCheck(id, now);
            if (top != null) {
                lore.add("Highest: " + top.displayName);
            }
            if (Guard.exemptListed(id)) {
                lore.add("Exempt from Guard checks");
            }
            // Colour thresholds: total VL of 10 or more is red, any positive VL yellow, 0 green.
            out.add(CONTENT[i], "minecraft:player_head", playerName(server, id),
                total >= 10 ? Color.RED : total > 0 ? Color.YELLOW : Color.GREEN,
                "ac|go|player:" + id + "|0", lore);
        }
        if (ids.isEmpty()) {
            // Shown only when nobody is online and nobody is flagged, since flagged offline
            // players also fill this list.
            out.add(22, "minecraft:barrier", "Nobody online", Color.GRAY, null);
        }
        // Adds arrows only when there is another page in that direction.
        pager(out, "players", current, pages);
        out.add(48, "minecraft:arrow", "Back", Color.YELLOW, "ac|go||0");
    }

    private static void player(Page out, Server server, UUID id) {
        // Reached when the payload's UUID failed to parse. A short page with only Back is shown.
        if (id == null) {
            out.add(22, "minecraft:barrier", "Unknown player", Color.RED, null);
            out.add(48, "minecraft:arrow", "Back", Color.YELLOW, "ac|go|players|0");
            return;
        }
        long now = System.currentTimeMillis();
        EcoConfig.AntiCheat config = Guard.config();
        // Null when the player is offline. That hides the teleport button and changes the status
        // line.
        Server.Online online = server.online().stream()
            .filter(player -> player.id().equals(id)).findFirst().orElse(null);
        boolean exempt = Guard.exemptListed(id);

        out.add(4, "minecraft:player_head", playerName(server, id), Color.YELLOW, null,
            online == null ? "Offline" : "Online, " + online.ping() + " ms",
            "Total VL " + decimal(Guard.engine().total(id, now, config.violationDecayPerMinute)),
            exempt ? "Exempt from Guard checks" : "Checked normally",
            server.grimLoaded() ? "Grim keeps its own history: /grim history" : "");

        List<Entry> items = new ArrayList<>();
        for (GuardCheck check : GuardCheck.values()) {
            // Only checks with flags this session are listed. Each shows its decayed VL, in red
            // once it reaches that check's alert VL.
            int flags = Guard.engine().flags(id, check);
            if (flags == 0) {
                continue;
            }
            double vl = Guard.engine().vl(id, check, now, config.violationDecayPerMinute);
            // The action "ac|p|<uuid>|clear:<check>" makes click() reset just this check for the
            // player.
            items.add(entry(check.icon, check.displayName + ": VL " + decimal(vl),
                vl >= config.check(check).alertVl ? Color.RED : Color.YELLOW,
                "ac|p|" + id + "|clear:" + check.id,
                flags + " flag" + (flags == 1 ? "" : "s") + " this session.",
                "Click to clear."));
        }
        // The mining and clicking stats only exist when the player has a state.
        Guard.PlayerState state = Guard.peek(id);
        if (state != null) {
            // The XRAY "window" value is in minutes and converted to milliseconds: 10 minutes
            // gives 600000 ms.
            long window = (long) (config.value(GuardCheck.XRAY, "window") * 60000.0);
            items.add(entry("minecraft:iron_pickaxe",
                "Mining, last " + number(config.value(GuardCheck.XRAY, "window")) + " min", Color.AQUA, null,
                "Stone mined: " + state.xray.stone(now, window),
                "Diamond veins: " + state.xray.veins(GuardDetectors.XrayTracker.Ore.DIAMOND, false)
                    + " (" + state.xray.veins(GuardDetectors.XrayTracker.Ore.DIAMOND, true) + " hidden)",
                "Debris veins: " + state.xray.veins(GuardDetectors.XrayTracker.Ore.DEBRIS, false)
                    + " (" + state.xray.veins(GuardDetectors.XrayTracker.Ore.DEBRIS, true) + " hidden)"));
            items.add(entry("minecraft:stone_button",
                "Clicking now: " + state.clicks.cps(now) + " CPS", Color.AQUA, null));
        }
        // "ac|p|<uuid>|clear" resets every check for the player and records who did it.
        items.add(entry("minecraft:milk_bucket", "Clear all violations", Color.WHITE,
            "ac|p|" + id + "|clear"));
        items.add(toggle("minecraft:name_tag", "Exempt from Guard", exempt,
            "ac|p|" + id + "|exempt", "Skips every Simple Eco check", "for this player."));
        // Teleport is offered only for an online player. click() still messages the viewer if the
        // teleport fails.
        if (online != null) {
            items.add(entry("minecraft:ender_pearl", "Teleport to player", Color.LIGHT_PURPLE,
                "ac|p|" + id + "|tp", "Watch them in spectator mode", "for the best view."));
        }

        out.fill(items);
        out.add(48, "minecraft:arrow", "Back", Color.YELLOW, "ac|go|players|0");
    }

    /**
     * Pages through the engine's recent flag list with the same ceiling-and-clamp paging as the
     * players page.
     */
    private static void flags(Page out, int page) {
        long now = System.currentTimeMillis();
        List<GuardEngine.Flag> recent = Guard.engine().recent();
        out.add(4, "minecraft:writable_book", "Recent Flags", Color.WHITE, null,
            recent.size() + " flags, newest first.", "Click one to open the player.");
        int pages = Math.max(1, (recent.size() + CONTENT.length - 1) / CONTENT.length);
        int current = Math.min(Math.max(0, page), pages - 1);
        for (int i = 0; i < CONTENT.length; i++) {
            int index = current * CONTENT.length + i;
            if (index >= recent.size()) {
                break;
            }
            GuardEngine.Flag flag = recent.get(index);
            List<String> lore = new ArrayList<>();
            // A repeated flag adds its count, for example "VL 7.5, 3 flags in a row". A single
            // flag shows only its VL.
            lore.add("VL " + decimal(flag.vl()) + (flag.count() > 1 ? ", " + flag.count()
                + " flags in a row" : ""));
            // Blank or missing detail text is skipped here, since List.of in the lore would not
            // accept null.
            if (flag.detail() != null && !flag.detail().isBlank()) {
                lore.add(flag.detail());
            }
            // The age is measured against one "now" taken at the start, so all entries on the page
            // use the same moment.
            lore.add(ago(now - flag.time()));
            // Red once the flag's VL reached that check's current alert VL, otherwise yellow.
            // Clicking opens the flagged player's page.
            out.add(CONTENT[i], flag.check().icon, flag.name() + " - " + flag.check().displayName,
                flag.vl() >= Guard.config().check(flag.check()).alertVl ? Color.RED : Color.YELLOW,
                "ac|go|player:" + flag.player() + "|0", lore);
        }
        if (recent.isEmpty()) {
            out.add(22, "minecraft:lime_dye", "No flags yet", Color.GREEN, null);
        }
        pager(out, "flags", current, pages);
        out.add(48, "minecraft:arrow", "Back", Color.YELLOW, "ac|go||0");
    }

    /** Shown instead of a feature page when the server is not Paper. */
    private static boolean paperOnly(Page out, Server server, String item, String name) {
        String why = server.needsPaper();
        if (why == null) {
            return false;
        }
        out.add(22, "minecraft:barrier", name + " needs a Paper server", Color.GRAY, null,
            why, "It works inside Paper's own code,", "so it is off here. Everything else",
            "in Simple Eco Guard still runs.");
        out.add(4, item, name, Color.GRAY, null, "Not available on this server.");
        out.add(48, "minecraft:arrow", "Back", Color.YELLOW, "ac|go||0");
        return true;
    }

    private static void xray(Page out, Server server) {
        if (paperOnly(out, server, "minecraft:diamond_ore", "Anti-Xray")) {
            return;
        }
        EcoConfig.AntiXray settings = EcoConfig.current().antiXray;
        // Cave hiding is not a separate setting: it counts as on when air is among either
        // dimension's hidden blocks.
        boolean caves = settings.overworldHiddenBlocks.contains("air")
            || settings.netherHiddenBlocks.contains("air");
        out.add(4, "minecraft:diamond_ore", "Anti-Xray", Color.AQUA, null,
            "Hides ores from x-ray clients.", server.xrayLive()
                ? "Changes apply to chunks sent from now on."
                : "Changes apply after a server restart.",
            "Mining analytics are the X-Ray Mining check.");
        List<Entry> items = new ArrayList<>();
        items.add(toggle("minecraft:ender_eye", "Anti-xray", settings.enabled, "ac|x|enabled"));
        items.add(entry("minecraft:repeater", "Engine mode: " + settings.engineMode, Color.AQUA,
            "ac|x|mode", "1 hides ores inside stone.", "2 and 3 also show fake ores; 3 is",
            "recommended. Left next, right back."));
        items.add(toggle("minecraft:grass_block", "Overworld", settings.overworld, "ac|x|overworld"));
        items.add(entry("minecraft:ladder", "Overworld up to Y " + settings.overworldMaxHeight, Color.AQUA,
            "ac|x|owheight", "Left +16, right -16."));
        items.add(toggle("minecraft:netherrack", "Nether", settings.nether, "ac|x|nether"));
        items.add(entry("minecraft:ladder", "Nether up to Y " + settings.netherMaxHeight, Color.AQUA,
            "ac|x|netherheight", "Left +16, right -16."));
        items.add(toggle("minecraft:glass", "Hide caves", caves, "ac|x|caves",
            "Adds air to the hidden blocks so cave", "finders see nothing. Costs client FPS."));
        items.add(entry("minecraft:compass", "Update radius: " + settings.updateRadius, Color.AQUA,
            "ac|x|radius", "Blocks revealed around a mined block.", "Click to switch between 1 and 2."));
        items.add(toggle("minecraft:lava_bucket", "Lava hides blocks",
            settings.lavaObscures, "ac|x|lava"));
        items.add(toggle("minecraft:name_tag", "Bypass permission",
            settings.usePermission, "ac|x|perm",
            "Players with the anti-xray bypass", "permission see real blocks."));
        // The manage switch only shows while the engine is not running live.
        if (!server.xrayLive()) {
            items.add(toggle("minecraft:writable_book", "Manage engine settings",
                settings.manageServerConfig, "ac|x|manage",
                "Off: edit the Paper world", "files by hand instead."));
        }
        out.fill(items);
        out.add(48, "minecraft:arrow", "Back", Color.YELLOW, "ac|go||0");
    }

    /**
     * Shows the hider settings. The boundaries shown come from the settings minus the safety
     * margin.
     */
    private static void hider(Page out, Server server) {
        if (paperOnly(out, server, "minecraft:deepslate", "Underground Hider")) {
            return;
        }
        EcoConfig.UndergroundHider settings = EcoConfig.current().undergroundHider;
        EcoConfig.CheckSettings esp = Guard.config().check(GuardCheck.ANTIESP);
        // The shown boundaries never go above the highest layer the tracker hides.
        int overworldReal = Math.min(settings.surfaceY - settings.margin,
            UndergroundTracker.highestHidden("minecraft:overworld"));
        // Real blocks start margin blocks below the boundary, capped by the tracker's highest
        // hidden layer. For example, netherY 40 and margin 4 give 36 unless the tracker hides
        // less.
        int netherReal = Math.min(settings.netherY - settings.margin,
            UndergroundTracker.highestHidden("minecraft:the_nether"));
        // The deepslate line is not capped by the tracker; it is deepslateY minus margin.
        out.add(4, "minecraft:deepslate", "Underground Hider",
            settings.enabled ? Color.GREEN : Color.RED, null,
            "On the surface, nothing below Y " + overworldReal + " is real.",
            "In the stone layer, nothing below Y "
                + (settings.deepslateY - settings.margin) + " is real.",
            "Below that, everything is real.", "Changes apply live; chunks re-send.");
        List<Entry> items = new ArrayList<>();
        items.add(toggle("minecraft:ender_eye", "Underground Hider",
            settings.enabled, "ac|h|enabled", "Hides whole layers from players", "who are above them."));
        items.add(toggle("minecraft:grass_block", "Overworld",
            settings.overworld, "ac|h|overworld"));
        items.add(entry("minecraft:stone", "Surface layer ends at Y " + settings.surfaceY,
            Color.AQUA, "ac|h|surface", "Players above this see no caves.", "Left +8, right -8."));
        items.add(entry("minecraft:deepslate", "Deepslate layer starts at Y " + settings.deepslateY,
            Color.AQUA, "ac|h|deep", "Players in the stone layer see", "no deepslate. Left +8, right -8."));
        items.add(toggle("minecraft:netherrack", "Nether", settings.nether, "ac|h|nether",
            "Players above the boundary cannot see", "the bottom of the nether (below Y "
            + netherReal + ")."));
        items.add(entry("minecraft:ancient_debris", "Nether layer ends at Y " + settings.netherY,
            Color.AQUA, "ac|h|netherY", "Left +4, right -4."));
        items.add(toggle("minecraft:bedrock", "Nether roof",
            settings.netherRoof, "ac|h|roof",
            "Players on top of the nether roof", "see nothing real below Y 112:",
            "no bases, mobs or players through it."));
        items.add(entry("minecraft:scaffolding", "Safety margin: " + settings.margin + " blocks",
            Color.AQUA, "ac|h|margin", "Real blocks start this far below a", "boundary, so players never land on",
            "fake rock. Left +4, right -4."));
        items.add(toggle("minecraft:zombie_head", "Hide mobs and players",
            settings.hideEntities, "ac|h|entities", "Entities inside hidden layers", "are not sent."));
        items.add(toggle("minecraft:chest", "Hide chests and spawners",
            settings.hideBlockEntities, "ac|h|blockEntities",
            "Block entity data in hidden", "layers is not sent."));
        items.add(toggle("minecraft:note_block", "Hide changes, sounds, particles",
            settings.hideEvents, "ac|h|events", "Block updates, sounds and particles",
            "from hidden layers are not sent."));
        items.add(entry("minecraft:hopper", "Re-send speed: " + settings.resendPerTick + " chunks/tick",
            Color.AQUA, "ac|h|resend", "How fast chunks update when a player",
            "changes layer. Left +1, right -1."));
        // Anti-ESP is stored in the Guard check config, but hiderSetting() toggles it with the
        // hider's "esp" field.
        items.add(toggle(GuardCheck.ANTIESP.icon, "Anti-ESP (players behind walls)",
            esp.enabled, "ac|h|esp", "Hides players you cannot see.", "Distances are in Checks > Anti-ESP."));
        out.fill(items);
        out.add(48, "minecraft:arrow", "Back", Color.YELLOW, "ac|go||0");
    }

    /**
     * Used on the home page, which reads the version only when Grim is loaded.
     */
    private static String grimStatus(Server server) {
        return server.grimLoaded() ? "running " + server.grimVersion() : "not installed (optional)";
    }

    private static void grim(Page out, Server server) {
        // The reason is asked for only when Grim is not loaded. A non-null reason replaces the
        // whole page with the explanation.
        String unavailable = server.grimLoaded() ? null : server.grimUnavailable();
        if (unavailable != null) {
            // Not an error: an optional feature the server cannot use.
            out.add(22, "minecraft:barrier", "Grim is not installed", Color.GRAY, null,
                unavailable, "Simple Eco Guard runs every check itself,",
                "including Reach, Speed and Fly.", "Grim is optional; if a server installs it,",
                "this page edits its settings.");
            out.add(48, "minecraft:arrow", "Back", Color.YELLOW, "ac|go||0");
            return;
        }
        // Even when Grim is not loaded, its files are read so the settings can be edited before it
        // starts.
        Path folder = server.grimFolder();
        out.add(4, "minecraft:beacon", "Grim Anticheat", Color.GOLD, null,
            server.grimLoaded() ? "Running " + server.grimVersion() : "Not loaded",
            "Movement prediction, reach, hitboxes,", "timer, packets and more.",
            "Changes reload Grim right away.");
        List<String> config = readGrim(folder, "config.yml");
        List<String> punishments = readGrim(folder, "punishments.yml");
        // Both files are needed. If either is missing or unreadable, the page shows "not found"
        // with the folder path, or a dropped blank line when there is no folder.
        if (config == null || punishments == null) {
            out.add(22, "minecraft:barrier", "Grim settings not found", Color.RED, null,
                "Grim creates them on its first start.", folder == null ? "" : folder.toString());
            out.add(48, "minecraft:arrow", "Back", Color.YELLOW, "ac|go||0");
            return;
        }
        List<Entry> items = new ArrayList<>();
        // flag() gives null when the key is absent from config.yml, and the toggle is then left
        // out instead of showing a guessed state.
        Boolean experimental = GrimSettings.flag(config, "experimental-checks");
        if (experimental != null) {
            items.add(toggle("minecraft:experience_bottle", "Experimental checks",
                experimental, "ac|g|experimental", "Newer Grim checks; may flag more."));
        }
        Boolean consoleAlerts = GrimSettings.flag(config, "alerts.print-to-console");
        if (consoleAlerts != null) {
            items.add(toggle("minecraft:command_block", "Grim alerts in console",
                consoleAlerts, "ac|g|console"));
        }
        items.add(entry("minecraft:recovery_compass", "Reload Grim", Color.YELLOW,
            "ac|g|reload", "Runs /grim reload."));
        // One button per punishment group. Groups without an entry in GRIM_ICONS get a book.
        for (GrimSettings.Group group : GrimSettings.groups(punishments)) {
            items.add(entry(GRIM_ICONS.getOrDefault(group.name(), "minecraft:book"),
                group.name(), Color.GOLD, "ac|go|grim:" + group.name() + "|0",
                "Alert at VL " + (group.alertVl() < 0 ? "never" : group.alertVl()),
                "Auto-kick: " + (group.kickVl() > 0 ? "VL " + group.kickVl() : "off"),
                "Auto-ban: " + (group.banVl() > 0 ? "VL " + group.banVl() : "off"),
                "Click to edit."));
        }
        out.fill(items);
        out.add(48, "minecraft:arrow", "Back", Color.YELLOW, "ac|go||0");
    }

    private static void grimGroup(Page out, Server server, String name) {
        // Reads punishments.yml again on each build, so the page shows the file as it is on disk
        // now.
        List<String> punishments = readGrim(server.grimFolder(), "punishments.yml");
        GrimSettings.Group group = punishments == null ? null
            : GrimSettings.groups(punishments).stream()
                .filter(g -> g.name().equals(name)).findFirst().orElse(null);
        // Covers a missing file, a read error and an unknown group name alike.
        if (group == null) {
            out.add(22, "minecraft:barrier", "Grim group not found", Color.RED, null);
            out.add(48, "minecraft:arrow", "Back", Color.YELLOW, "ac|go|grim|0");
            return;
        }
        out.add(4, GRIM_ICONS.getOrDefault(name, "minecraft:book"), "Grim: " + name,
            Color.GOLD, null, "Left click raises, right click lowers.",
            "0 turns auto-kick or auto-ban off.", "Commands come from Guard Settings.");
        List<Entry> items = new ArrayList<>();
        // Each button's action "ac|gg|<group>|<field>" is stepped by grimGroupSetting(), which
        // writes the file.
        items.add(entry("minecraft:bell", "Alert at VL " + (group.alertVl() < 0 ? "never" : group.alertVl()),
            Color.YELLOW, "ac|gg|" + name + "|alert", "Staff with /grim alerts see flags",
            "from this VL."));
        items.add(entry("minecraft:iron_door",
            "Auto-kick: " + (group.kickVl() > 0 ? "VL " + group.kickVl() : "off"),
            group.kickVl() > 0 ? Color.RED : Color.GRAY, "ac|gg|" + name + "|kick",
            "Kicks once at this VL."));
        items.add(entry("minecraft:anvil",
            "Auto-ban: " + (group.banVl() > 0 ? "VL " + group.banVl() : "off"),
            group.banVl() > 0 ? Color.RED : Color.GRAY, "ac|gg|" + name + "|ban",
            "Runs the Guard ban command", "once at this VL."));
        items.add(entry("minecraft:clock",
            "Forget violations after " + group.removeAfter() + " s", Color.AQUA,
            "ac|gg|" + name + "|forget", "Left +60, right -60."));
        out.fill(items);
        out.add(48, "minecraft:arrow", "Back", Color.YELLOW, "ac|go|grim|0");
    }

    /**
     * Applies a clicked action and reopens the page to come back to. Actions
     * arrive as one "ac|..." string; the second part tells page from setting.
     */
    static void click(Server server, UUID viewer, String action, boolean right, String payload, int page) {
        // The -1 limit keeps empty parts: "ac|go||0" splits to ["ac", "go", "", "0"], so parts[2]
        // is the empty home page name.
        String[] parts = action.split("\\|", -1);
        // Actions without a "|", such as "open:ADMIN", stop here and change nothing.
        if (parts.length < 2) {
            return;
        }
        EcoConfig.AntiCheat config = Guard.config();
        // By default the page the click came from is reopened; "go" and the left click on a check
        // replace it.
        String reopen = payload == null ? "" : payload;
        int reopenPage = page;
        switch (parts[1]) {
            case "go" -> {
                // Missing parts go to the home page at page 0, and a non-numeric page number also
                // becomes 0.
                reopen = parts.length > 2 ? parts[2] : "";
                reopenPage = parts.length > 3 ? parseInt(parts[3]) : 0;
            }
            case "master" -> {
                config.enabled = !config.enabled;
                saved(server, viewer, "Turned Guard checks " + onOff(config.enabled));
            }
            case "alerts" -> {
                String id = viewer.toString();
                // remove() returns false when the viewer was not muted, and the add that follows
                // mutes them, so each click flips the state.
                if (!config.alertsMuted.remove(id)) {
                    config.alertsMuted.add(id);
                }
                // Saved without a record line, since muting only affects the viewer's own alerts.
                saved(server, viewer, null);
            }
            case "testme" -> {
                config.testOnMe = !config.testOnMe;
                saved(server, viewer, "Turned test on me " + onOff(config.testOnMe));
            }
            case "check" -> {
                GuardCheck check = GuardCheck.byId(parts[2]);
                if (check == null) {
                    return;
                }
                // Right click toggles the check where it stands; left click opens its detail page
                // from the top.
                if (right) {
                    EcoConfig.CheckSettings settings = config.check(check);
                    settings.enabled = !settings.enabled;
                    saved(server, viewer, "Turned " + check.displayName + " "
                        + onOff(settings.enabled));
                } else {
                    reopen = "check:" + check.id;
                    reopenPage = 0;
                }
            }
            case "c" -> checkSetting(server, viewer, GuardCheck.byId(parts[2]), parts[3], right);
            case "v" -> {
                GuardCheck check = GuardCheck.byId(parts[2]);
                if (check == null) {
                    return;
                }
                GuardCheck.Value value = check.value(parts[3]);
                EcoConfig.CheckSettings settings = config.check(check);
                // Left adds one step and right subtracts it, then clamp keeps the result in range.
                // A value at its minimum stays there on a right click.
                double next = value.clamp(settings.value(check, value.id())
                    + (right ? -value.step() : value.step()));
                // Written into the values map under the value id, where settings.value() reads it.
                settings.values.put(value.id(), next);
                saved(server, viewer, "Set " + check.displayName + " " + value.name()
                    + " to " + value.format(next));
            }
            case "s" -> globalSetting(server, viewer, parts[2], right);
            case "t" -> {
                // The prompt callback saves and reopens itself, so this branch skips the reopen at
                // the end.
                promptText(server, viewer, parts[2], reopen, reopenPage);
                return; // the prompt answers later
            }
            case "p" -> {
                UUID target = parseUuid(parts[2]);
                if (target == null) {
                    return;
                }
                String what = parts[3];
                // Clears every check's VL for the target. The audit line is written straight to
                // record(), since no config changed.
                if (what.equals("clear")) {
                    Guard.engine().reset(target);
                    server.record(viewer, "Cleared Guard violations of " + playerName(server, target));
                } else if (what.startsWith("clear:")) {
                    GuardCheck check = GuardCheck.byId(what.substring(6));
                    if (check != null) {
                        // An unknown check id after "clear:" does nothing, and the page is just
                        // reopened.
                        Guard.engine().reset(target, check);
                    }
                } else if (what.equals("exempt")) {
                    // Same toggle as the mute list: removal fails when the target was not exempt,
                    // and the add follows.
                    if (!config.exemptPlayers.remove(target.toString())) {
                        config.exemptPlayers.add(target.toString());
                    }
                    // The message reads Guard.exemptListed after the toggle to choose its wording.
                    saved(server, viewer, (Guard.exemptListed(target) ? "Exempted " : "Removed the exemption of ")
                        + playerName(server, target));
                } else if (what.equals("tp")) {
                    // After a teleport the inventory is left closed; a failed teleport falls
                    // through to reopen the page with a message.
                    if (server.teleport(viewer, target)) {
                        return; // nothing to reopen after a teleport
                    }
                    server.message(viewer, "That player is offline.");
                }
            }
            case "x" -> xraySetting(server, viewer, parts[2], right);
            case "h" -> hiderSetting(server, viewer, parts[2], right);
            case "g" -> grimSetting(server, viewer, parts[2]);
            case "gg" -> grimGroupSetting(server, viewer, parts[2], parts[3], right);
            default -> {
                return;
            }
        }
        // Reached by every branch that did not return: reopens either the source page or the one
        // "go" chose.
        server.open(viewer, reopen, reopenPage);
    }

    private static void checkSetting(Server server, UUID viewer, GuardCheck check,
                                     String field, boolean right) {
        // GuardCheck.byId() gives null for an unknown id, and the click then changes nothing.
        if (check == null) {
            return;
        }
        EcoConfig.CheckSettings settings = Guard.config().check(check);
        switch (field) {
            case "enabled" -> settings.enabled = !settings.enabled;
            // A check that cannot block always gets false, so this toggle can never switch
            // blocking on for it.
            case "block" -> settings.block = check.canBlock && !settings.block;
            // Same rule for non-fallback checks: the Grim-only switch stays false.
            case "grim" -> settings.onlyWithoutGrim = check.fallback && !settings.onlyWithoutGrim;
            // One VL per click, kept between 1 and 1000.
            case "alert" -> settings.alertVl = Math.max(1, Math.min(1000,
                settings.alertVl + (right ? -1 : 1)));
            case "punish" -> {
                List<String> options = EcoConfig.CheckSettings.PUNISHMENTS;
                // An unknown stored punishment gives index -1. Left then picks the first option,
                // and right wraps through floorMod to the second-to-last.
                int index = options.indexOf(settings.punishment);
                settings.punishment = options.get(Math.floorMod(index + (right ? -1 : 1), options.size()));
            }
            case "punishvl" -> {
                // Steps of 1 below 10 and 5 above it. Down from exactly 10 uses 1, so 10 left
                // gives 15, 15 right gives 10, and 10 right gives 9.
                double step = settings.punishVl < 10 || (right && settings.punishVl <= 10) ? 1 : 5;
                settings.punishVl = Math.max(1, Math.min(1000,
                    settings.punishVl + (right ? -step : step)));
            }
            case "reset" -> {
                // fix(check) fills the fresh settings with this check's defaults before they
                // replace the stored ones.
                EcoConfig.CheckSettings fresh = new EcoConfig.CheckSettings();
                fresh.fix(check);
                Guard.config().checks.put(check.id, fresh);
            }
            default -> {
                return;
            }
        }
        // Only known fields get here; the default branch returns before saving.
        saved(server, viewer, "Changed " + check.displayName + " " + field);
    }

    private static void globalSetting(Server server, UUID viewer, String field, boolean right) {
        EcoConfig.AntiCheat config = Guard.config();
        // Left click counts +1 and right -1; each field multiplies this by its own step.
        int sign = right ? -1 : 1;
        switch (field) {
            // Decay moves by 0.5 per click and stays between 0 and 20 per minute.
            case "decay" -> config.violationDecayPerMinute = Math.max(0,
                Math.min(20, config.violationDecayPerMinute + 0.5 * sign));
            case "cooldown" -> config.alertCooldownSeconds = Math.max(0,
                Math.min(60, config.alertCooldownSeconds + sign));
            // The ping limit moves by 50 ms and stays between 0 and 5000, where 0 means off.
            case "ping" -> config.maxPingMs = Math.max(0,
                Math.min(5000, config.maxPingMs + 50 * sign));
            // Minimum TPS moves by whole steps from 0 to 20, so 0 can be reached exactly.
            case "tps" -> config.minTps = Math.max(0,
                Math.min(20, config.minTps + sign));
            case "bedrock" -> config.exemptBedrock = !config.exemptBedrock;
            case "staff" -> config.staffAlerts = !config.staffAlerts;
            case "console" -> config.consoleAlerts = !config.consoleAlerts;
            case "log" -> config.logFile = !config.logFile;
            // At least 1 transaction per second is allowed, at most 100.
            case "tx" -> config.transactionsPerSecond = Math.max(1,
                Math.min(100, config.transactionsPerSecond + sign));
            case "creative" -> config.blockCreativeSales = !config.blockCreativeSales;
            default -> {
                return;
            }
        }
        saved(server, viewer, "Changed Guard setting " + field);
    }

    private static void promptText(Server server, UUID viewer, String field,
                                   String reopen, int reopenPage) {
        // The kick message can be edited by any viewer who reaches the menu. Ban and custom
        // commands need mayEditCommands().
        if (!field.equals("kick") && !server.mayEditCommands(viewer)) {
            server.message(viewer, COMMANDS_LOCKED);
            return;
        }
        EcoConfig.AntiCheat config = Guard.config();
        String current = switch (field) {
            case "kick" -> config.kickMessage;
            case "ban" -> config.banCommand;
            case "command" -> config.customCommand;
            default -> null;
        };
        // An unknown field gives no current text, so no prompt opens and nothing is reopened.
        if (current == null) {
            return;
        }
        String title = switch (field) {
            case "kick" -> "Kick message";
            case "ban" -> "Ban command";
            default -> "Custom command";
        };
        // The prompt answers later, so everything below runs on the reply, not during the click.
        server.prompt(viewer, title, current, input -> {
            // Checked again when the answer arrives.
            if (!field.equals("kick") && !server.mayEditCommands(viewer)) {
                server.message(viewer, COMMANDS_LOCKED);
                return;
            }
            // Null counts as empty. One leading "/" is dropped and the rest trimmed: " /ban
            // {player} " becomes "ban {player}".
            String value = input == null ? "" : input.trim();
            if (value.startsWith("/")) {
                value = value.substring(1).trim();
            }
            // An empty answer leaves the old text in place, but the page still reopens.
            if (!value.isEmpty()) {
                // The config is fetched again when the answer arrives, since it may have been
                // replaced while the prompt was open.
                EcoConfig.AntiCheat live = Guard.config();
                switch (field) {
                    case "kick" -> live.kickMessage = value;
                    case "ban" -> live.banCommand = value;
                    default -> live.customCommand = value;
                }
                saved(server, viewer, "Set Guard " + title.toLowerCase(Locale.ROOT) + " to " + value);
            }
            server.open(viewer, reopen, reopenPage);
        });
    }

    /**
     * Each branch changes the shared anti-xray settings. Then the server is notified and the
     * config saved.
     */
    private static void xraySetting(Server server, UUID viewer, String field, boolean right) {
        EcoConfig.AntiXray settings = EcoConfig.current().antiXray;
        int sign = right ? -1 : 1;
        switch (field) {
            case "enabled" -> settings.enabled = !settings.enabled;
            case "manage" -> settings.manageServerConfig = !settings.manageServerConfig;
            // Cycles 1, 2, 3: left from 3 gives floorMod(3, 3) + 1 = 1, and right from 1 gives
            // floorMod(-1, 3) + 1 = 3.
            case "mode" -> settings.engineMode = Math.floorMod(settings.engineMode - 1 + sign, 3) + 1;
            case "overworld" -> settings.overworld = !settings.overworld;
            case "nether" -> settings.nether = !settings.nether;
            // Overworld height moves by 16 between 0 and 320; the nether height below moves the
            // same way with a top of 256.
            case "owheight" -> settings.overworldMaxHeight = Math.max(0,
                Math.min(320, settings.overworldMaxHeight + 16 * sign));
            case "netherheight" -> settings.netherMaxHeight = Math.max(0,
                Math.min(256, settings.netherMaxHeight + 16 * sign));
            // Flips between 1 and 2; any other stored value becomes 1.
            case "radius" -> settings.updateRadius = settings.updateRadius == 1 ? 2 : 1;
            case "lava" -> settings.lavaObscures = !settings.lavaObscures;
            case "perm" -> settings.usePermission = !settings.usePermission;
            case "caves" -> {
                // Hiding caves means air is one of the hidden blocks.
                boolean on = settings.overworldHiddenBlocks.contains("air")
                    || settings.netherHiddenBlocks.contains("air");
                // Air is taken out of both lists first, so the lists end in the same state even
                // when only one had it.
                settings.overworldHiddenBlocks.remove("air");
                settings.netherHiddenBlocks.remove("air");
                // When caves were not hidden, air is put first in both lists, which turns cave
                // hiding on.
                if (!on) {
                    settings.overworldHiddenBlocks.add(0, "air");
                    settings.netherHiddenBlocks.add(0, "air");
                }
            }
            default -> {
                return;
            }
        }
        // The server is told before saving, so a live engine gets the change even if writing the
        // file fails.
        server.xrayChanged();
        // The restart notice only follows a successful save while the engine is not running live.
        if (saved(server, viewer, "Changed anti-xray " + field) && !server.xrayLive()) {
            server.message(viewer, "Anti-xray changes apply after a server restart.");
        }
    }

    /**
     * Values move by their own step without bounds here; settings.fix() runs afterwards on every
     * known field.
     */
    private static void hiderSetting(Server server, UUID viewer, String field, boolean right) {
        EcoConfig.UndergroundHider settings = EcoConfig.current().undergroundHider;
        int sign = right ? -1 : 1;
        switch (field) {
            case "enabled" -> settings.enabled = !settings.enabled;
            case "overworld" -> settings.overworld = !settings.overworld;
            case "nether" -> settings.nether = !settings.nether;
            // Layer boundaries move by 8 blocks per click, the nether boundary and margin by 4.
            case "surface" -> settings.surfaceY += 8 * sign;
            case "deep" -> settings.deepslateY += 8 * sign;
            case "netherY" -> settings.netherY += 4 * sign;
            case "roof" -> settings.netherRoof = !settings.netherRoof;
            case "margin" -> settings.margin += 4 * sign;
            case "entities" -> settings.hideEntities = !settings.hideEntities;
            case "blockEntities" -> settings.hideBlockEntities = !settings.hideBlockEntities;
            case "events" -> settings.hideEvents = !settings.hideEvents;
            case "resend" -> settings.resendPerTick += sign;
            // This writes the Guard check config, which the same saved() call stores along with
            // the hider settings.
            case "esp" -> {
                EcoConfig.CheckSettings esp = Guard.config().check(GuardCheck.ANTIESP);
                esp.enabled = !esp.enabled;
            }
            default -> {
                return;
            }
        }
        // Skipped for unknown fields, because the default branch returns first.
        settings.fix();
        saved(server, viewer, "Changed Underground Hider " + field);
    }

    private static void grimSetting(Server server, UUID viewer, String field) {
        Path folder = server.grimFolder();
        try {
            // Reload reads and writes no file; it only tries the reload and reports how it went.
            if (field.equals("reload")) {
                reloadGrim(server, viewer);
                return;
            }
            Path file = folder.resolve("config.yml");
            List<String> lines = GrimSettings.read(file);
            // Any field other than "experimental" maps to the console-alert key.
            String path = field.equals("experimental") ? "experimental-checks" : "alerts.print-to-console";
            Boolean current = GrimSettings.flag(lines, path);
            // A missing key leaves the file untouched. click() still reopens the page.
            if (current == null) {
                return;
            }
            // The file is written with the negated value, recorded, and then Grim is reloaded or
            // told to reload.
            GrimSettings.write(file, GrimSettings.setFlag(lines, path, !current));
            server.record(viewer, "Set Grim " + path + " to " + !current);
            reloadGrim(server, viewer);
        } catch (Exception exception) {
            server.message(viewer, "Could not change Grim's settings: " + exception.getMessage());
        }
    }

    private static void grimGroupSetting(Server server, UUID viewer, String group,
                                         String field, boolean right) {
        try {
            // Every click reads punishments.yml again, so the step starts from what is on disk.
            Path file = server.grimFolder().resolve("punishments.yml");
            List<String> lines = GrimSettings.read(file);
            GrimSettings.Group current = GrimSettings.groups(lines).stream()
                .filter(g -> g.name().equals(group)).findFirst().orElse(null);
            if (current == null) {
                return;
            }
            EcoConfig.AntiCheat config = Guard.config();
            List<String> changed = switch (field) {
                case "alert" -> GrimSettings.setAlert(lines, group,
                    stepped(Math.max(1, current.alertVl()), right, 1));
                case "kick" -> GrimSettings.setManaged(lines, group, "simpleeco-kick",
                    current.kickVl() == 0 && !right ? Math.max(10, current.alertVl() * 2)
                        : stepped(current.kickVl(), right, 0),
                    "kick %player% " + GrimSettings.grimCommand(config.kickMessage));
                case "ban" -> GrimSettings.setManaged(lines, group, "simpleeco-ban",
                    current.banVl() == 0 && !right ? Math.max(20, current.alertVl() * 4)
                        : stepped(current.banVl(), right, 0),
                    GrimSettings.grimCommand(config.banCommand.isBlank() ? "ban {player}" : config.banCommand));
                case "forget" -> GrimSettings.setRemoveAfter(lines, group,
                    Math.max(60, current.removeAfter() + (right ? -60 : 60)));
                // Unknown fields give null, and nothing is written or reloaded.
                default -> null;
            };
            if (changed == null) {
                return;
            }
            GrimSettings.write(file, changed);
            server.record(viewer, "Changed Grim " + group + " " + field);
            reloadGrim(server, viewer);
        } catch (Exception exception) {
            server.message(viewer, "Could not change Grim's settings: " + exception.getMessage());
        }
    }

    /**
     * Chooses the message: Grim not loaded, reloaded, or reload failed. The file was already
     * written in each case.
     */
    private static void reloadGrim(Server server, UUID viewer) {
        if (!server.grimLoaded()) {
            server.message(viewer, "Saved. Grim is not loaded, so it will use this on its next start.");
        } else if (server.grimReload()) {
            server.message(viewer, "Saved and reloaded Grim.");
        } else {
            server.message(viewer, "Saved. Run /grim reload to apply it.");
        }
    }

    /** Steps a VL one click up or down. Big numbers move by bigger steps;
     * results below 1 become the floor and the top is 10000. */
    static int stepped(int value, boolean down, int floor) {
        // Going down picks the step from value - 1, so a step across a boundary undoes the step
        // up: up from 10 uses 5 to reach 15, down from 15 uses 5 to get back to 10, and down from
        // 10 uses 1 to reach 9.
        int basis = down ? value - 1 : value;
        int step = basis < 10 ? 1 : basis < 50 ? 5 : basis < 200 ? 10 : 50;
        int next = value + (down ? -step : step);
        // Anything below 1 becomes the floor: stepped(1, true, 0) gives 0, which the Grim page
        // shows as off.
        return next < 1 ? floor : Math.min(10000, next);
    }

    /** Saves the config and records the change; tells the viewer when saving fails. */
    private static boolean saved(Server server, UUID viewer, String record) {
        // The change is already made in memory, so a failed save leaves it in effect until the
        // next reload, with a warning to the viewer.
        if (!EcoConfig.save()) {
            server.message(viewer, "The setting changed but could not be saved to config.json.");
            return false;
        }
        // A null record saves silently, as the alert mute does.
        if (record != null) {
            server.record(viewer, record);
        }
        return true;
    }

    /** Collects entries during page building. */
    private static final class Page {
        /**
         * Handed to View by view() once the builder and the close button have added theirs.
         */
        final List<Entry> entries = new ArrayList<>();

        /**
         * List.of throws on a null element, so callers pass "" for a line they leave out, and
         * clean() drops it.
         */
        void add(int slot, String item, String name, Color color, String action, String... lore) {
            entries.add(new Entry(slot, item, name, color, action, clean(List.of(lore))));
        }

        void add(int slot, String item, String name, Color color, String action, List<String> lore) {
            entries.add(new Entry(slot, item, name, color, action, clean(lore)));
        }

        /** Places a list of entries on the content slots, in order. */
        void fill(List<Entry> items) {
            // Stops at the 28 content slots; anything after the 28th item is not placed.
            for (int i = 0; i < items.size() && i < CONTENT.length; i++) {
                Entry item = items.get(i);
                // Each entry is created again with its content slot, since entry() and toggle()
                // build them with slot 0.
                entries.add(new Entry(CONTENT[i], item.item(), item.name(),
                    item.color(), item.action(), item.lore()));
            }
        }
    }

    /**
     * Builds an entry with no slot yet, for fill() to place.
     */
    private static Entry entry(String item, String name, Color color, String action, String... lore) {
        return new Entry(0, item, name, color, action, clean(List.of(lore)));
    }

    /**
     * Adds the click hint and ": ON"/": OFF" to the name, green when on and red when off, so every
     * toggle looks the same.
     */
    private static Entry toggle(String item, String name, boolean on, String action, String... lore) {
        List<String> lines = new ArrayList<>(List.of(lore));
        lines.add("Click to turn " + (on ? "off." : "on."));
        return new Entry(0, item, name + ": " + onOff(on),
            on ? Color.GREEN : Color.RED, action, clean(lines));
    }

    /**
     * Drops null and blank lines from the lore, so optional lines can be passed as "".
     */
    private static List<String> clean(List<String> lore) {
        List<String> result = new ArrayList<>();
        for (String line : lore) {
            if (line != null && !line.isBlank()) {
                result.add(line);
            }
        }
        return result;
    }

    /**
     * The arrows reuse "go" with the page number, so "ac|go|players|1" opens the second players
     * page.
     */
    private static void pager(Page out, String payload, int current, int pages) {
        if (current > 0) {
            out.add(45, "minecraft:arrow", "Previous Page", Color.YELLOW, "ac|go|" + payload + "|" + (current - 1));
        }
        if (current < pages - 1) {
            out.add(53, "minecraft:arrow", "Next Page", Color.YELLOW, "ac|go|" + payload + "|" + (current + 1));
        }
    }

    /**
     * A check has a VL only when its default alert VL is positive. This decides whether alert
     * lines and buttons appear.
     */
    private static boolean hasVl(GuardCheck check) {
        return check.defaultAlertVl > 0;
    }

    /**
     * Returns the check with the highest decayed VL. Because the comparison is strict, a tie keeps
     * the earlier check, and all-zero VLs give null.
     */
    private static GuardCheck topCheck(UUID id, long now) {
        GuardCheck top = null;
        double best = 0.0;
        for (GuardCheck check : GuardCheck.values()) {
            double vl = Guard.engine().vl(id, check, now, Guard.config().violationDecayPerMinute);
            if (vl > best) {
                best = vl;
                top = check;
            }
        }
        return top;
    }

    /**
     * Returns null when there is no folder, no such regular file, or a read error. Callers treat
     * all three as "settings not found".
     */
    private static List<String> readGrim(Path folder, String file) {
        try {
            if (folder == null || !Files.isRegularFile(folder.resolve(file))) {
                return null;
            }
            return GrimSettings.read(folder.resolve(file));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Tries the online list first, then the name the engine remembered, then the first 8
     * characters of the UUID.
     */
    static String playerName(Server server, UUID id) {
        if (id == null) {
            return "Unknown";
        }
        for (Server.Online player : server.online()) {
            if (player.id().equals(id)) {
                return player.name();
            }
        }
        String name = Guard.engine().name(id);
        // UUID.toString() is 36 characters, so this keeps its first hex group.
        return name == null ? id.toString().substring(0, 8) : name;
    }

    /**
     * Unknown punishment ids read as "None", the same as "none".
     */
    private static String label(String punishment) {
        return switch (punishment) {
            case "kick" -> "Kick";
            case "ban" -> "Ban";
            case "command" -> "Custom command";
            default -> "None";
        };
    }

    private static String onOff(boolean value) {
        return value ? "ON" : "OFF";
    }

    /**
     * Whole values print without a decimal and others with one: 5.0 gives "5", 2.5 gives "2.5".
     */
    private static String number(double value) {
        return value == Math.rint(value) ? Long.toString((long) value) : decimal(value);
    }

    private static String decimal(double value) {
        // Locale.ROOT keeps "." as the decimal separator whatever the server locale is.
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * A negative age becomes 0. 125000 ms gives 125 s, which shows as "2 min ago"; anything from
     * 3600 s up is shown in whole hours.
     */
    private static String ago(long millis) {
        long seconds = Math.max(0, millis / 1000);
        if (seconds < 60) {
            return seconds + " s ago";
        }
        if (seconds < 3600) {
            return seconds / 60 + " min ago";
        }
        return seconds / 3600 + " h ago";
    }

    /**
     * Null and malformed strings both give null, since catching Exception also covers the
     * exception a null input throws.
     */
    private static UUID parseUuid(String value) {
        try {
            return UUID.fromString(value);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Empty or non-numeric page numbers become 0, the first page.
     */
    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /** One item per Grim punishment group. */
    private static final Map<String, String> GRIM_ICONS = Map.ofEntries(
        Map.entry("Simulation", "minecraft:feather"),
        Map.entry("Knockback", "minecraft:slime_ball"),
        Map.entry("Post", "minecraft:clock"),
        Map.entry("BadPackets", "minecraft:redstone"),
        Map.entry("Reach", "minecraft:trident"),
        Map.entry("Hitboxes", "minecraft:target"),
        Map.entry("Misc", "minecraft:chest"),
        Map.entry("Combat", "minecraft:iron_sword"),
        Map.entry("Timer", "minecraft:repeater")
    );
}
