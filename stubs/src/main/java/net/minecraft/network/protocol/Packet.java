// Stand-in for the Paper server internals (see README): a packet object as it travels the netty pipeline.
package net.minecraft.network.protocol;

public interface Packet {
}
