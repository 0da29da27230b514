// Stand-in server (see README): the block data of a material.
package standin;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public record StandInBlockData(Material getMaterial) implements BlockData {
}
