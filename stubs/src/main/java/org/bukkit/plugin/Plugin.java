// Stand-in for the Bukkit API (see README).
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.Server;

public interface Plugin {
    String getName();
    File getDataFolder();
    PluginDescriptionFile getDescription();
    /** Paper. */
    PluginMeta getPluginMeta();
    Server getServer();
    Logger getLogger();
    boolean isEnabled();
    void onLoad();
    void onEnable();
    void onDisable();
}
