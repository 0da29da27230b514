// Stand-in for the Paper server internals (see README): packets the client handles together.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundBundlePacket(Iterable<Packet> subPackets) implements Packet {
}
