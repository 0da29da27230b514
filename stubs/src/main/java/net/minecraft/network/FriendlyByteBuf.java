// Stand-in for the Paper server internals (see README): a byte buffer with the protocol's VarInts and arrays.
package net.minecraft.network;

import java.util.BitSet;

import io.netty.buffer.ByteBuf;

public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
    }

    /**
     * Reads with no length limit, while Minecraft's FriendlyByteBuf throws once a VarInt runs past
     * five bytes.
     */
    public int readVarInt() {
        int result = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = source.readByte();
            result |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return result;
        }
    }

    public void writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
    }

    public byte[] readByteArray() {
        byte[] bytes = new byte[readVarInt()];
        source.readBytes(bytes);
        return bytes;
    }

    public void writeBitSet(BitSet bits) {
        long[] longs = bits.toLongArray();
        writeVarInt(longs.length);
        for (long value : longs) source.writeLong(value);
    }

    public BitSet readBitSet() {
        long[] longs = new long[readVarInt()];
        for (int i = 0; i < longs.length; i++) longs[i] = source.readLong();
        return BitSet.valueOf(longs);
    }
}
