// Stand-in server (see README): a world of generated flat terrain plus the blocks set since.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.entity.Item;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class StandInWorld implements World {
    final String name;
    final Environment environment;
    final int minHeight, maxHeight;
    /** Blocks changed since generation, by "x,y,z". */
    final Map<String, Material> blocks = new HashMap<>();
    final Map<String, Inventory> containers = new HashMap<>();
    /** Items dropped in this world. */
    public final List<StandInItem> drops = new ArrayList<>();

    public StandInWorld(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
        minHeight = environment == Environment.NORMAL ? -64 : 0;
        maxHeight = environment == Environment.NORMAL ? 320 : 256;
    }

    public Object getHandle() { return StandIn.worldHandle.apply(this); }

    /** Flat terrain: bedrock at the bottom, stone (netherrack, end stone), then dirt and grass up to y 63. */
    Material generated(int y) {
        if (y < minHeight || y > 63) return Material.AIR;
        if (y == minHeight) return Material.BEDROCK;
        if (environment == Environment.NETHER) return Material.NETHERRACK;
        if (environment == Environment.THE_END) return Material.END_STONE;
        return y < 60 ? Material.STONE : y < 63 ? Material.DIRT : Material.GRASS_BLOCK;
    }

    Material type(int x, int y, int z) {
        Material set = blocks.get(x + "," + y + "," + z);
        return set != null ? set : generated(y);
    }

    void setType(int x, int y, int z, Material type) {
        String key = x + "," + y + "," + z;
        blocks.put(key, type);
        if (type != Material.CHEST && type != Material.BARREL) containers.remove(key);
    }

    /** The inventory of the chest or barrel at x y z, made on first use. */
    Inventory container(int x, int y, int z) {
        Material type = type(x, y, z);
        return containers.computeIfAbsent(x + "," + y + "," + z, k -> {
            String title = type == Material.CHEST ? "Chest" : "Barrel";
            class Holder implements Container, InventoryHolder {
                final Inventory inventory = new StandInInventory(this, 27, title, org.bukkit.event.inventory.InventoryType.CHEST);
                public Material getType() { return type; }
                public Inventory getInventory() { return inventory; }
            }
            return new Holder().inventory;
        });
    }

    @Override public String getName() { return name; }
    @Override public Environment getEnvironment() { return environment; }
    @Override public int getMinHeight() { return minHeight; }
    @Override public int getMaxHeight() { return maxHeight; }
    @Override public Block getBlockAt(int x, int y, int z) { return new StandInBlock(this, x, y, z); }
    /**
     * Fixed at 0.5 64 0.5, just above the generated grass, whereas a Bukkit world returns its
     * stored spawn point.
     */
    @Override public Location getSpawnLocation() { return new Location(this, 0.5, 64, 0.5); }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        // The item lands exactly at the given location, where Bukkit offsets a naturally dropped
        // item by a small random amount.
        StandInItem drop = new StandInItem(location, item);
        drops.add(drop);
        StandIn.print("* dropped " + StandIn.describe(item) + " at " + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ());
        return drop;
    }

    /** Chunks within view distance of a player in this world, and the spawn chunks, are loaded. */
    @Override
    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        int range = StandIn.server.getViewDistance();
        // Loaded state is worked out from positions rather than tracked, so a chunk counts as
        // loaded when it lies within view distance of chunk 0,0 or of a player in this world,
        // unlike Bukkit, which reports whether the chunk is actually loaded.
        if (Math.abs(chunkX) <= range && Math.abs(chunkZ) <= range) return true;
        for (StandInPlayer p : StandIn.server.players.values()) {
            if (p.location.getWorld() == this && Math.abs((p.location.getBlockX() >> 4) - chunkX) <= range
                    && Math.abs((p.location.getBlockZ() >> 4) - chunkZ) <= range) return true;
        }
        return false;
    }

    /** Walks the ray block by block and returns the first non-air block (fluids only when asked), or null. */
    @Override
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluids, boolean ignorePassable) {
        // ignorePassable is never read, so passable blocks stop the ray, unlike Bukkit, where true
        // skips them; any fluid mode but NEVER hits every water and lava block, source or not, and
        // each block counts as a full cube.
        Vector d = direction.clone().normalize();
        double[] p = {start.getX(), start.getY(), start.getZ()}, v = {d.getX(), d.getY(), d.getZ()};
        int[] block = new int[3], step = new int[3];
        double[] next = new double[3], delta = new double[3];
        for (int i = 0; i < 3; i++) {
            block[i] = (int) Math.floor(p[i]);
            step[i] = v[i] > 0 ? 1 : v[i] < 0 ? -1 : 0;
            delta[i] = step[i] == 0 ? Double.POSITIVE_INFINITY : 1 / Math.abs(v[i]);
            next[i] = step[i] == 0 ? Double.POSITIVE_INFINITY : (step[i] > 0 ? block[i] + 1 - p[i] : p[i] - block[i]) * delta[i];
        }
        double t = 0;
        while (t <= maxDistance) {
            Material type = type(block[0], block[1], block[2]);
            boolean liquid = type == Material.WATER || type == Material.LAVA;
            if (!type.isAir() && (!liquid || fluids != FluidCollisionMode.NEVER)) {
                return new RayTraceResult(new Vector(p[0] + v[0] * t, p[1] + v[1] * t, p[2] + v[2] * t),
                        getBlockAt(block[0], block[1], block[2]));
            }
            int axis = next[0] <= next[1] && next[0] <= next[2] ? 0 : next[1] <= next[2] ? 1 : 2;
            t = next[axis];
            next[axis] += delta[axis];
            block[axis] += step[axis];
        }
        return null;
    }

    @Override public String toString() { return "StandInWorld{" + name + "}"; }
}
