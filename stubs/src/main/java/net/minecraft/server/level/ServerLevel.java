// Stand-in for the Paper server internals (see README): the server level behind a Bukkit world.
package net.minecraft.server.level;

import org.bukkit.World;

public class ServerLevel {
    public final World world;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);

    public ServerLevel(World world) {
        this.world = world;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }
}
