// Stand-in for the PlaceholderAPI plug-in (see README): holds the registered expansions, and the console line papi.
package standin.plugins;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.plugin.java.JavaPlugin;
import standin.Console;
import standin.StandIn;

public class PlaceholderAPI extends JavaPlugin {
    /** Registered expansions by identifier. */
    public final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        // papi reload: drops the expansions that don't persist. papi <player> <text>: prints the text with that player's placeholders filled in.
        Console.LINES.put("papi", args -> {
            if (args.length == 1 && args[0].equals("reload")) {
                expansions.values().removeIf(expansion -> !expansion.persist());
                StandIn.print("[PlaceholderAPI] reloaded: " + String.join(", ", expansions.keySet()));
                return;
            }
            StandIn.print("[PlaceholderAPI] " + me.clip.placeholderapi.PlaceholderAPI.setPlaceholders(
                getServer().getPlayerExact(args[0]), String.join(" ", Arrays.copyOfRange(args, 1, args.length))));
        });
    }
}
