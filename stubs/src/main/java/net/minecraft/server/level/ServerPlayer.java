// Stand-in for the Paper server internals (see README): the server player behind a Bukkit player.
package net.minecraft.server.level;

import java.util.function.Consumer;

import net.minecraft.network.Connection;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import org.bukkit.entity.Player;

public class ServerPlayer {
    public final Player bukkit;
    public ServerGamePacketListenerImpl connection;

    /** received gets every packet the client sends, after the channel's other handlers. */
    public ServerPlayer(Player bukkit, Consumer<Object> received) {
        this.bukkit = bukkit;
        connection = new ServerGamePacketListenerImpl(new Connection(received));
    }
}
