// Stand-in for the Paper server internals (see README): particles at a position.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundLevelParticlesPacket(String particle, double x, double y, double z) implements Packet {
}
