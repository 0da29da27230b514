// Stand-in for the Paper server internals (see README): a sound at a position.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSoundPacket(String sound, double x, double y, double z) implements Packet {
}
