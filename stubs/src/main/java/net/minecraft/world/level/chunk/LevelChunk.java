// Stand-in for the Paper server internals (see README): a loaded chunk column of a level.
package net.minecraft.world.level.chunk;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import org.bukkit.World;

public class LevelChunk {
    public final ServerLevel level;
    public final int x, z;

    public LevelChunk(ServerLevel level, int x, int z) {
        this.level = level;
        this.x = x;
        this.z = z;
    }

    /** The block state ids of each section, read from the world; index (y * 16 + z) * 16 + x. */
    public int[][] sections() {
        World world = level.world;
        int[][] ids = new int[(world.getMaxHeight() - world.getMinHeight()) >> 4][4096];
        for (int s = 0; s < ids.length; s++)
            for (int i = 0; i < 4096; i++)
                ids[s][i] = Block.getId(Block.stateOf(world.getBlockAt(x * 16 + (i & 15),
                        world.getMinHeight() + s * 16 + (i >> 8), z * 16 + (i >> 4 & 15)).getType()));
        return ids;
    }
}
