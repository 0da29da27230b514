// Stand-in for the Bukkit API (see README).
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public interface World {
    String getName();
    Environment getEnvironment();
    int getMinHeight();
    int getMaxHeight();
    Block getBlockAt(int x, int y, int z);
    Location getSpawnLocation();
    boolean isChunkLoaded(int chunkX, int chunkZ);
    /** Drops the item as an entity at the location. */
    Item dropItemNaturally(Location location, ItemStack item);
    /** First non-passable block hit along direction within maxDistance, or null. */
    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluids, boolean ignorePassable);

    enum Environment { NORMAL, NETHER, THE_END }
}
