// Stand-in for the Paper server internals (see README): the light of a chunk column: one light section below and above the block sections.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.Block;
import org.bukkit.Material;

public record ClientboundLightUpdatePacketData(BitSet skyYMask, BitSet blockYMask, BitSet emptySkyYMask,
        BitSet emptyBlockYMask, List<byte[]> skyUpdates, List<byte[]> blockUpdates) {

    /** Full sky light in every light section; full block light in the sections holding lava. */
    public static ClientboundLightUpdatePacketData of(int[][] sections) {
        // Built from block ids alone, not from a light engine as the server does.
        var light = new ClientboundLightUpdatePacketData(new BitSet(), new BitSet(), new BitSet(), new BitSet(),
                new ArrayList<>(), new ArrayList<>());
        byte[] full = new byte[2048];
        Arrays.fill(full, (byte) 0xFF);
        int lava = Block.getId(Block.stateOf(Material.LAVA));
        for (int i = 0; i < sections.length + 2; i++) {
            light.skyYMask.set(i);
            light.skyUpdates.add(full.clone());
            if (i > 0 && i <= sections.length && Arrays.stream(sections[i - 1]).anyMatch(id -> id == lava)) {
                light.blockYMask.set(i);
                light.blockUpdates.add(full.clone());
            } else
                light.emptyBlockYMask.set(i);
        }
        return light;
    }

    public static ClientboundLightUpdatePacketData read(FriendlyByteBuf buffer) {
        return new ClientboundLightUpdatePacketData(buffer.readBitSet(), buffer.readBitSet(), buffer.readBitSet(),
                buffer.readBitSet(), readUpdates(buffer), readUpdates(buffer));
    }

    public void write(FriendlyByteBuf buffer) {
        for (BitSet mask : List.of(skyYMask, blockYMask, emptySkyYMask, emptyBlockYMask)) buffer.writeBitSet(mask);
        for (List<byte[]> updates : List.of(skyUpdates, blockUpdates)) {
            buffer.writeVarInt(updates.size());
            updates.forEach(buffer::writeByteArray);
        }
    }

    private static List<byte[]> readUpdates(FriendlyByteBuf buffer) {
        List<byte[]> updates = new ArrayList<>();
        // Each array is read at whatever length its prefix gives, where the server caps each light
        // array at 2048 bytes.
        for (int n = buffer.readVarInt(); n > 0; n--) updates.add(buffer.readByteArray());
        return updates;
    }
}
