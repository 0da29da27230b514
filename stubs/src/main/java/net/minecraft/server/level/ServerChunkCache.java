// Stand-in for the Paper server internals (see README): a level's chunk source.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final ServerLevel level;

    ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** The loaded chunk, or null; never loads one. */
    public LevelChunk getChunkNow(int x, int z) {
        return level.world.isChunkLoaded(x, z) ? new LevelChunk(level, x, z) : null;
    }
}
