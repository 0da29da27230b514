// Stand-in server (see README): one block position of a world.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

public record StandInBlock(StandInWorld world, int x, int y, int z) implements Block {
    @Override public Material getType() { return world.type(x, y, z); }
    @Override public void setType(Material type) { world.setType(x, y, z, type); }
    @Override public World getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public Block getRelative(BlockFace f) { return new StandInBlock(world, x + f.getModX(), y + f.getModY(), z + f.getModZ()); }
    @Override public boolean isLiquid() { return getType() == Material.WATER || getType() == Material.LAVA; }
}
