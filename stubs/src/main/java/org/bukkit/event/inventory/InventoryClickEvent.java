// Stand-in for the Bukkit API (see README).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final HumanEntity who;
    private final Inventory clicked;
    private final int rawSlot;
    private final ClickType click;
    private final boolean shift;
    private boolean cancelled;

    /** clicked is null for a click outside the window. */
    public InventoryClickEvent(InventoryView view, HumanEntity who, Inventory clicked, int rawSlot, ClickType click, boolean shift) {
        this.view = view; this.who = who; this.clicked = clicked; this.rawSlot = rawSlot; this.click = click; this.shift = shift;
    }

    public InventoryView getView() { return view; }
    public HumanEntity getWhoClicked() { return who; }
    public Inventory getClickedInventory() { return clicked; }
    public int getRawSlot() { return rawSlot; }
    public ClickType getClick() { return click; }
    /**
     * Returns the stored flag, while Bukkit derives it from the click type, so SHIFT_LEFT with
     * shift false disagrees there.
     */
    public boolean isShiftClick() { return shift; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
