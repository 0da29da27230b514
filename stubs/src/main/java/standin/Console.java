// Stand-in server (see README): the console: loads the plug-in as the server does, then runs typed lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;

public final class Console {
    /** Lines added by other parts: first word to handler of the remaining words; looked up before the built-in lines. */
    public static final Map<String, Consumer<String[]>> LINES = new ConcurrentHashMap<>();

    private static final String HELP = """
            join <name> | quit <name> | op <name> | deop <name> | perm <name> <node> true|false
            <name> /<command> [args]      a player types a command
            console <command> [args]      the console types a command
            chat <name> <message>
            tab <name> <partial command>  print the tab completions
            click <name> <slot> [left|right|shift] | close <name> | inv <name>
                slot: the window's slots, then the player's inventory 9-35, then the hotbar 0-8
            give <name> <material> [amount] [hand]
            setblock <world> <x> <y> <z> <material> | drop <world> <x> <y> <z> <material> [amount]
            break|use <name> <x> <y> <z> | place <name> <x> <y> <z> [material]
            move <name> <x> <y> <z> [yaw pitch] | tp <name> <x> <y> <z> [world]
            swing <name> | attack <name> <target> | sneak <name> on|off | gamemode <name> <mode>
            tick <n> (n ticks of 50 ms) | help | stop
            Every other line is followed by one tick.""";

    private Console() {}

    /** Usage: Console <serverFolder> <plugin jar> [--plugins Vault,PlaceholderAPI,GrimAC] */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("usage: standin.Console <serverFolder> <plugin jar> [--plugins Name,Name]");
            System.exit(2);
        }
        StandIn.start(new File(args[0]));
        // One recipe more than the tests' server, which keeps the recipe counts they pin: a compass has no price of its own,
        // so the plug-in derives one from its ingredients (/price compass).
        StandIn.server.addRecipe(new ShapedRecipe(NamespacedKey.minecraft("compass"), new ItemStack(Material.COMPASS))
                .shape(" # ", "#R#", " # ").setIngredient('#', Material.IRON_INGOT).setIngredient('R', Material.REDSTONE));
        if (args.length > 3 && args[2].equals("--plugins")) for (String name : args[3].split(",")) StandIn.addPlugin(name.trim());
        StandIn.load(new File(args[1]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                if (!run(line.stripLeading())) break;
            } catch (Exception e) {
                StandIn.print("! " + e);
            }
        }
        StandIn.stop();
        System.exit(0);
    }

    /** Runs one typed line; false on stop. */
    static boolean run(String line) throws Exception {
        if (line.isBlank() || line.startsWith("#")) return true;
        String[] w = line.split(" +");
        String[] rest = Arrays.copyOfRange(w, 1, w.length);
        String first = w[0].toLowerCase(Locale.ROOT);
        if (LINES.containsKey(first)) {
            LINES.get(first).accept(rest);
            StandIn.tick(1);
            return true;
        }
        switch (first) {
            case "stop" -> { return false; }
            case "help" -> { StandIn.print(HELP + (LINES.isEmpty() ? "" : "\nMore lines: " + String.join(", ", LINES.keySet()))); return true; }
            case "tick" -> {
                // Paced as a real server (50 ms a tick), so the plug-in's wall-clock timers move along too.
                for (int i = Integer.parseInt(w[1]); i > 0; i--) { StandIn.tick(1); Thread.sleep(50); }
                return true;
            }
            case "join" -> StandIn.join(w[1]);
            case "quit" -> StandIn.quit(StandIn.player(w[1]));
            case "op", "deop" -> {
                if (first.equals("op")) StandIn.server.ops.add(w[1].toLowerCase(Locale.ROOT)); else StandIn.server.ops.remove(w[1].toLowerCase(Locale.ROOT));
                if (StandIn.server.getPlayerExact(w[1]) != null) StandIn.player(w[1]).updateCommands();
                StandIn.print("* " + w[1] + (first.equals("op") ? " is now an operator" : " is no longer an operator"));
            }
            case "perm" -> {
                StandInPlayer p = StandIn.player(w[1]);
                if (!w[3].equalsIgnoreCase("true") && !w[3].equalsIgnoreCase("false")) throw new IllegalArgumentException("true or false, not " + w[3]);
                p.permissions.put(w[2], Boolean.parseBoolean(w[3]));
                p.updateCommands();
                StandIn.print("* " + p.name + " " + w[2] + " " + w[3].toLowerCase(Locale.ROOT));
            }
            case "console" -> StandIn.console(line.substring(w[0].length()).trim());
            case "chat" -> StandIn.chat(StandIn.player(w[1]), text(line, 2));
            case "tab" -> {
                String partial = text(line, 2);
                List<String> options = StandIn.server.tabComplete(StandIn.player(w[1]), partial.startsWith("/") ? partial.substring(1) : partial);
                StandIn.print("[" + w[1] + " tab] " + String.join(", ", options));
            }
            case "click" -> StandIn.player(w[1]).click(Integer.parseInt(w[2]),
                    w.length < 4 || w[3].equalsIgnoreCase("left") ? ClickType.LEFT : w[3].equalsIgnoreCase("right") ? ClickType.RIGHT : ClickType.SHIFT_LEFT);
            case "close" -> StandIn.player(w[1]).closeInventory();
            case "inv" -> {
                StandInPlayer p = StandIn.player(w[1]);
                StandIn.print(p.view != null ? StandIn.render(p.name, p.view.getTopInventory(), p.view.title(), p.cursor)
                        : StandIn.render(p.name, p.inventory, "Inventory (held slot " + p.inventory.held + ")", p.cursor));
            }
            case "give" -> {
                boolean hand = w[w.length - 1].equalsIgnoreCase("hand");
                int amount = w.length > 3 && !w[3].equalsIgnoreCase("hand") ? Integer.parseInt(w[3]) : 1;
                var left = StandIn.give(StandIn.player(w[1]), material(w[2]), amount, hand);
                if (left != null) StandIn.print("* no room for " + StandIn.describe(left));
            }
            case "setblock" -> {
                World world = StandIn.server.getWorld(w[1]);
                if (world == null) throw new IllegalArgumentException("no world " + w[1]);
                StandIn.setBlock(world, Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]), material(w[5]));
            }
            case "drop" -> {
                World world = StandIn.server.getWorld(w[1]);
                if (world == null) throw new IllegalArgumentException("no world " + w[1]);
                world.dropItemNaturally(new Location(world, Integer.parseInt(w[2]) + 0.5, Integer.parseInt(w[3]), Integer.parseInt(w[4]) + 0.5),
                        new ItemStack(material(w[5]), w.length > 6 ? Integer.parseInt(w[6]) : 1));
            }
            case "break" -> note(StandIn.breakBlock(StandIn.player(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4])), "break");
            case "place" -> note(StandIn.place(StandIn.player(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]),
                    w.length > 5 ? material(w[5]) : null), "place");
            case "use" -> StandIn.use(StandIn.player(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
            case "move" -> StandIn.move(StandIn.player(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]),
                    w.length > 6 ? Float.parseFloat(w[5]) : StandIn.player(w[1]).location.getYaw(), w.length > 6 ? Float.parseFloat(w[6]) : StandIn.player(w[1]).location.getPitch());
            case "tp" -> {
                StandInPlayer p = StandIn.player(w[1]);
                World world = w.length > 5 ? StandIn.server.getWorld(w[5]) : p.getWorld();
                if (world == null) throw new IllegalArgumentException("no world " + w[5]);
                note(p.teleport(new Location(world, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]),
                        p.location.getYaw(), p.location.getPitch())), "teleport");
            }
            case "swing" -> StandIn.swing(StandIn.player(w[1]));
            case "attack" -> {
                StandInPlayer target = StandIn.player(w[2]);
                if (StandIn.attack(StandIn.player(w[1]), target)) StandIn.print("* " + target.name + " health " + target.health);
                else note(false, "attack");
            }
            case "sneak" -> StandIn.player(w[1]).setSneaking(w[2].equalsIgnoreCase("on"));
            case "gamemode" -> StandIn.player(w[1]).setGameMode(GameMode.valueOf(w[2].toUpperCase(Locale.ROOT)));
            default -> {
                if (w.length > 1 && w[1].startsWith("/")) StandIn.command(StandIn.player(w[0]), text(line, 1));
                else StandIn.print("! unknown line, type help");
            }
        }
        // Time moves only here and in tick: unlike a real server, which ticks 20 times a second on
        // its own, nothing runs between typed lines.
        StandIn.tick(1);
        return true;
    }

    /** The words of the line from index n on, spacing kept. */
    private static String text(String line, int n) {
        String rest = line;
        for (int i = 0; i < n; i++) rest = rest.substring(rest.indexOf(' ') + 1).stripLeading();
        return rest;
    }

    private static Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) throw new IllegalArgumentException("no material " + name);
        return m;
    }

    private static void note(boolean done, String what) { if (!done) StandIn.print("* " + what + " cancelled"); }
}
