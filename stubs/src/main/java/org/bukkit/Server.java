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

public interface Server {
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    /** Everyone who has joined since the server started, online or not. */
    OfflinePlayer[] getOfflinePlayers();
    Entity getEntity(UUID id);
    World getWorld(String name);
    List<World> getWorlds();
    PluginCommand getPluginCommand(String name);
    ConsoleCommandSender getConsoleSender();
    boolean dispatchCommand(CommandSender sender, String commandLine);
    Inventory createInventory(InventoryHolder owner, int size, String title);
    BlockData createBlockData(Material material);
    int getViewDistance();
    File getWorldContainer();
    boolean isPrimaryThread();
    String getBukkitVersion();
    /** Paper. */
    double[] getTPS();
    /** Paper. */
    String getMinecraftVersion();
    /** Paper. */
    File getPluginsFolder();
    /** Paper. */
    long[] getTickTimes();
    ServicesManager getServicesManager();
    Iterator<Recipe> recipeIterator();
    boolean addRecipe(Recipe recipe);
    BukkitScheduler getScheduler();
    PluginManager getPluginManager();
}
