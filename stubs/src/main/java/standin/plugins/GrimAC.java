// Stand-in for the GrimAC plug-in (see README): its config.yml and punishments.yml, and the console command grim reload.
package standin.plugins;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class GrimAC extends JavaPlugin implements CommandExecutor {
    private static final String CONFIG = """
            # Stand-in settings; only the keys other plug-ins edit.
            experimental-checks: false
            alerts:
              # Alerts are printed to the console too.
              print-to-console: true
            """;
    private static final String PUNISHMENTS = """
            # Each command line is "N:M command": first at VL N, then every M violations (0 = once).
            Punishments:
              Simulation:
                remove-violations-after: 300
                checks:
                  - Simulation
                commands:
                  - "100:40 [alert]"
              Reach:
                remove-violations-after: 300
                checks:
                  - Reach
                commands:
                  - "5:5 [alert]"
            """;

    @Override
    public void onEnable() {
        try {
            create("config.yml", CONFIG);
            create("punishments.yml", PUNISHMENTS);
        } catch (IOException e) {
            getLogger().warning("Could not write its files: " + e);
        }
        getCommand("grim").setExecutor(this);
    }

    private void create(String name, String text) throws IOException {
        File file = new File(getDataFolder(), name);
        if (!file.exists()) {
            Files.createDirectories(getDataFolder().toPath());
            Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
        }
    }

    /** grim reload: reads both files again; nothing else of Grim is here. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 1 || !args[0].equalsIgnoreCase("reload")) {
            sender.sendMessage("Usage: /grim reload");
            return true;
        }
        try {
            for (String name : new String[] {"config.yml", "punishments.yml"}) {
                // Each file is only parsed and the result is dropped, so a reload reports YAML
                // errors but changes no setting, where Grim applies the reloaded configuration.
                new YamlConfiguration().loadFromString(Files.readString(new File(getDataFolder(), name).toPath(), StandardCharsets.UTF_8));
            }
            sender.sendMessage("GrimAC reloaded config.yml and punishments.yml.");
        } catch (Exception e) {
            sender.sendMessage("GrimAC could not reload: " + e.getMessage());
        }
        return true;
    }
}
