// Stand-in for the Paper server internals (see README): reads a value from a buffer.
package net.minecraft.network.codec;

public interface StreamDecoder<B, V> {
    V decode(B buffer);
}
