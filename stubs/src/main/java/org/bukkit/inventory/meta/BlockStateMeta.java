// Stand-in for the Bukkit API (see README).
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

public interface BlockStateMeta extends ItemMeta {
    boolean hasBlockState();
    BlockState getBlockState();
}
