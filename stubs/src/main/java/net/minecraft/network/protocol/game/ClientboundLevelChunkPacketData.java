// Stand-in for the Paper server internals (see README): a chunk packet's sections (in the format of standin.paper.Sections) and block entities.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.world.level.block.Block;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import standin.paper.Sections;

public class ClientboundLevelChunkPacketData {
    private static final EnumSet<Material> BLOCK_ENTITIES =
            EnumSet.of(Material.CHEST, Material.BARREL, Material.ENDER_CHEST, Material.HOPPER, Material.SHULKER_BOX);

    public final byte[] buffer;
    public final List<BlockEntityInfo> blockEntitiesData = new ArrayList<>();

    public ClientboundLevelChunkPacketData(World world, int[][] sections) {
        int[][] biomes = new int[sections.length][64];
        // Every biome id is the environment's ordinal, not the chunk's real biomes.
        for (int[] biome : biomes) Arrays.fill(biome, world.getEnvironment().ordinal());
        buffer = Sections.encode(sections, biomes, !Bukkit.getMinecraftVersion().startsWith("1."));
        for (int s = 0; s < sections.length; s++)
            for (int i = 0; i < 4096; i++) {
                Material type = Block.byId(sections[s][i]).material();
                // Only these five materials yield block entities, unlike the server.
                if (BLOCK_ENTITIES.contains(type))
                    blockEntitiesData.add(new BlockEntityInfo(i & 255, world.getMinHeight() + s * 16 + (i >> 8), type));
            }
    }

    /** packedXZ: z * 16 + x within the chunk. */
    public record BlockEntityInfo(int packedXZ, int y, Material type) {
    }
}
