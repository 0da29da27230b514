// Stand-in for the Paper server internals (see README): the client swung its arm.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundSwingPacket() implements Packet {
}
