// Stand-in for the Bukkit API (see README).
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** Base class of a plug-in's main class; the server calls init, then onLoad, then setEnabled. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private boolean enabled;

    /** Called by the server once, right after creating the plug-in. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder) {
        this.server = server; this.description = description; this.dataFolder = dataFolder;
        logger = Logger.getLogger(description.getName());
    }

    @Override public void onLoad() {}
    @Override public void onEnable() {}
    @Override public void onDisable() {}

    @Override public final String getName() { return description.getName(); }
    @Override public final Server getServer() { return server; }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    /** Built as a lambda, so the Paper type is loaded only when this is called. */
    @Override public PluginMeta getPluginMeta() { return () -> description.getVersion(); }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public Logger getLogger() { return logger; }
    @Override public final boolean isEnabled() { return enabled; }

    /** Enables or disables the plug-in, calling onEnable / onDisable when the state changes. */
    public final void setEnabled(boolean value) {
        if (enabled == value) return;
        enabled = value;
        if (value) onEnable(); else onDisable();
    }

    /** This plug-in's command of that name (from plugin.yml), or null. */
    public PluginCommand getCommand(String name) {
        PluginCommand command = server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    @Override public String toString() { return description.getName() + " v" + description.getVersion(); }
}
