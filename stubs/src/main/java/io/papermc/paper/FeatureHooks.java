// Stand-in for the Paper server internals (see README): Paper's chunk refresh.
package io.papermc.paper;

import java.util.List;

import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;

public final class FeatureHooks {
    private FeatureHooks() {
    }

    /** Sends the chunk as it is now to each player. */
    public static void sendChunkRefreshPackets(List<ServerPlayer> players, LevelChunk chunk) {
        for (ServerPlayer player : players) player.connection.send(ClientboundLevelChunkWithLightPacket.of(chunk));
    }
}
