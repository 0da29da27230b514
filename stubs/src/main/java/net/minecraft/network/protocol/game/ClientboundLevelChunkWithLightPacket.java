// Stand-in for the Paper server internals (see README): a chunk column with its light.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;

public record ClientboundLevelChunkWithLightPacket(int x, int z, ClientboundLevelChunkPacketData chunkData,
        ClientboundLightUpdatePacketData lightData) implements Packet {

    public static ClientboundLevelChunkWithLightPacket of(LevelChunk chunk) {
        int[][] sections = chunk.sections();
        return new ClientboundLevelChunkWithLightPacket(chunk.x, chunk.z,
                new ClientboundLevelChunkPacketData(chunk.level.world, sections), ClientboundLightUpdatePacketData.of(sections));
    }
}
