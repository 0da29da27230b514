// Stand-in for the Bukkit API (see README).
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** Registers every @EventHandler method of the listener. */
    void registerEvents(Listener listener, Plugin plugin);
    void callEvent(Event event);
    Plugin getPlugin(String name);
    boolean isPluginEnabled(String name);
    void enablePlugin(Plugin plugin);
    void disablePlugin(Plugin plugin);
}
