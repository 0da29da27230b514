// Stand-in for the Bukkit API (see README).
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Statics delegating to the running server. */
public final class Bukkit {
    /**
     * Swapped freely by setServer, whereas Bukkit's own setServer throws
     * UnsupportedOperationException when a server is already set.
     */
    private static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }
    /** Sets the running server; may be called again (tests). */
    public static void setServer(Server value) { server = value; }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static Entity getEntity(UUID id) { return server.getEntity(id); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static PluginCommand getPluginCommand(String name) { return server.getPluginCommand(name); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static boolean dispatchCommand(CommandSender sender, String line) { return server.dispatchCommand(sender, line); }
    public static Inventory createInventory(InventoryHolder owner, int size, String title) { return server.createInventory(owner, size, title); }
    public static BlockData createBlockData(Material material) { return server.createBlockData(material); }
    public static int getViewDistance() { return server.getViewDistance(); }
    public static File getWorldContainer() { return server.getWorldContainer(); }
    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }
    public static String getBukkitVersion() { return server.getBukkitVersion(); }
    public static double[] getTPS() { return server.getTPS(); }
    public static String getMinecraftVersion() { return server.getMinecraftVersion(); }
    public static File getPluginsFolder() { return server.getPluginsFolder(); }
    public static ServicesManager getServicesManager() { return server.getServicesManager(); }
    public static Iterator<Recipe> recipeIterator() { return server.recipeIterator(); }
    public static boolean addRecipe(Recipe recipe) { return server.addRecipe(recipe); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
}
