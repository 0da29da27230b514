// Stand-in for the Paper server internals (see README): a block state with its global id.
package net.minecraft.world.level.block.state;

import org.bukkit.Material;

public record BlockState(Material material, int id) {
}
