// Stand-in for the Paper server internals (see README): a chunk column's light on its own.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

public record ClientboundLightUpdatePacket(int x, int z, ClientboundLightUpdatePacketData lightData) implements Packet {
    public static final StreamCodec<FriendlyByteBuf, ClientboundLightUpdatePacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> {
                buffer.writeVarInt(packet.x);
                buffer.writeVarInt(packet.z);
                packet.lightData.write(buffer);
            },
            buffer -> new ClientboundLightUpdatePacket(buffer.readVarInt(), buffer.readVarInt(),
                    ClientboundLightUpdatePacketData.read(buffer)));
}
