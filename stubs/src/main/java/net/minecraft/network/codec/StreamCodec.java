// Stand-in for the Paper server internals (see README): a packet's encoder and decoder together.
package net.minecraft.network.codec;

public interface StreamCodec<B, V> extends StreamEncoder<B, V>, StreamDecoder<B, V> {
    static <B, V> StreamCodec<B, V> of(StreamEncoder<B, V> encoder, StreamDecoder<B, V> decoder) {
        return new StreamCodec<>() {
            public void encode(B buffer, V value) {
                encoder.encode(buffer, value);
            }

            public V decode(B buffer) {
                return decoder.decode(buffer);
            }
        };
    }
}
