// Stand-in for the Bukkit API (see README).
package org.bukkit.event.inventory;

import java.util.Set;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final HumanEntity who;
    /**
     * Only the raw slots are kept, while Bukkit's event also carries the new items and the cursor.
     */
    private final Set<Integer> rawSlots;
    private boolean cancelled;

    public InventoryDragEvent(InventoryView view, HumanEntity who, Set<Integer> rawSlots) { this.view = view; this.who = who; this.rawSlots = rawSlots; }

    public InventoryView getView() { return view; }
    public HumanEntity getWhoClicked() { return who; }
    public Set<Integer> getRawSlots() { return rawSlots; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
