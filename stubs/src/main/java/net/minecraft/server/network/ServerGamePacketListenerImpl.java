// Stand-in for the Paper server internals (see README): a player's game packet listener.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;

public class ServerGamePacketListenerImpl {
    public final Connection connection;

    public ServerGamePacketListenerImpl(Connection connection) {
        this.connection = connection;
    }

    public void send(Packet packet) {
        connection.channel.writeAndFlush(packet);
    }
}
