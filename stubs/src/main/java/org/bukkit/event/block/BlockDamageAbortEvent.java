// Stand-in for the Bukkit API (see README).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * Unlike Bukkit's event, there is no item-in-hand getter.
 */
public class BlockDamageAbortEvent extends Event {
    private final Player player;
    private final Block block;

    public BlockDamageAbortEvent(Player player, Block block) { this.player = player; this.block = block; }

    public Player getPlayer() { return player; }
    public Block getBlock() { return block; }
}
