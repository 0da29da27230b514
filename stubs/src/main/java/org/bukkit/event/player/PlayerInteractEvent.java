// Stand-in for the Bukkit API (see README).
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final EquipmentSlot hand;
    private final Block clickedBlock;
    private boolean cancelled;

    /** clickedBlock is null for clicks in the air. */
    public PlayerInteractEvent(Player player, Action action, EquipmentSlot hand, Block clickedBlock) { super(player); this.action = action; this.hand = hand; this.clickedBlock = clickedBlock; }

    public Action getAction() { return action; }
    public EquipmentSlot getHand() { return hand; }
    public Block getClickedBlock() { return clickedBlock; }
    @Override public boolean isCancelled() { return cancelled; }
    /**
     * A plain flag here, while Bukkit's setCancelled denies both block and item use.
     */
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
