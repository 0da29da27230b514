// Stand-in for the Paper server internals (see README): writes a value into a buffer.
package net.minecraft.network.codec;

public interface StreamEncoder<B, V> {
    void encode(B buffer, V value);
}
