// Stand-in for the Paper server internals (see README): an explosion.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.phys.Vec3;

public record ClientboundExplodePacket(Vec3 center) implements Packet {
}
