// Stand-in for the Paper server internals (see README): the chunk section format of chunk packets.
package standin.paper;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.IntStream;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Each section: a short block count, a short fluid count (when fluids), a block container of 4096
 * entries and a biome container of 64. A container is a byte of bits per entry, then for 0 bits
 * one VarInt value, for palette bits a VarInt length and VarInt ids, else nothing (direct ids);
 * then the entries packed in big-endian longs, entry 0 in the low bits, none spanning two longs.
 */
public final class Sections {
    public static final int BIOME_BITS = 6;

    private Sections() {
    }

    /** Encodes sections of block state ids (4096 each) and biome ids (64 each). */
    public static byte[] encode(int[][] blocks, int[][] biomes, boolean fluids) {
        ByteBuf out = Unpooled.buffer();
        for (int s = 0; s < blocks.length; s++) {
            out.writeShort((int) IntStream.of(blocks[s]).filter(id -> !is(id, "AIR")).count());
            if (fluids) out.writeShort((int) IntStream.of(blocks[s]).filter(id -> is(id, "WATER") || is(id, "LAVA")).count());
            container(out, blocks[s], 4, 8, 32 - Integer.numberOfLeadingZeros(Block.count() - 1));
            container(out, biomes[s], 1, 3, BIOME_BITS);
        }
        byte[] bytes = new byte[out.readableBytes()];
        out.readBytes(bytes);
        return bytes;
    }

    /** The block state ids of each section. */
    public static int[][] decode(byte[] buffer, int sections, boolean fluids) {
        ByteBuf in = Unpooled.wrappedBuffer(buffer);
        int[][] blocks = new int[sections][];
        for (int s = 0; s < sections; s++) {
            in.skipBytes(fluids ? 4 : 2);
            blocks[s] = container(in, 4096, 8);
            container(in, 64, 3);
        }
        return blocks;
    }

    /** Counts per block, e.g. "STONE x4000, DIAMOND_ORE x96". */
    public static String describe(int[] ids) {
        Map<String, Integer> counts = new TreeMap<>();
        for (int id : ids) {
            BlockState state = Block.byId(id);
            counts.merge(state == null ? "#" + id : state.material().name(), 1, Integer::sum);
        }
        return counts.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue())
                .map(e -> e.getKey() + " x" + e.getValue()).reduce((a, b) -> a + ", " + b).orElse("");
    }

    private static boolean is(int id, String kind) {
        BlockState state = Block.byId(id);
        return state != null && (kind.equals("AIR") ? state.material().isAir() : state.material().name().equals(kind));
    }

    /** Direct ids take the global width, at least one bit more than the widest palette. */
    private static void container(ByteBuf out, int[] values, int minBits, int paletteBits, int globalBits) {
        FriendlyByteBuf varInts = new FriendlyByteBuf(out);
        int[] palette = IntStream.of(values).distinct().sorted().toArray();
        if (palette.length == 1) {
            out.writeByte(0);
            varInts.writeVarInt(palette[0]);
            return;
        }
        int bits = Math.max(minBits, 32 - Integer.numberOfLeadingZeros(palette.length - 1));
        boolean direct = bits > paletteBits;
        if (direct) bits = Math.max(paletteBits + 1, globalBits);
        out.writeByte(bits);
        if (!direct) {
            varInts.writeVarInt(palette.length);
            for (int id : palette) varInts.writeVarInt(id);
        }
        int perLong = 64 / bits;
        long word = 0;
        for (int i = 0; i < values.length; i++) {
            long entry = direct ? values[i] : Arrays.binarySearch(palette, values[i]);
            word |= entry << (i % perLong * bits);
            if (i % perLong == perLong - 1 || i == values.length - 1) {
                out.writeLong(word);
                word = 0;
            }
        }
    }

    private static int[] container(ByteBuf in, int size, int paletteBits) {
        FriendlyByteBuf varInts = new FriendlyByteBuf(in);
        int bits = in.readUnsignedByte();
        int[] values = new int[size];
        if (bits == 0) {
            Arrays.fill(values, varInts.readVarInt());
            return values;
        }
        int[] palette = null;
        if (bits <= paletteBits) {
            palette = new int[varInts.readVarInt()];
            for (int p = 0; p < palette.length; p++) palette[p] = varInts.readVarInt();
        }
        int perLong = 64 / bits;
        long word = 0;
        for (int i = 0; i < size; i++) {
            if (i % perLong == 0) word = in.readLong();
            int entry = (int) (word >>> (i % perLong * bits) & ((1L << bits) - 1));
            values[i] = palette == null ? entry : palette[entry];
        }
        return values;
    }
}
