// Stand-in server (see README): an open window, the top inventory above the player's own.
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public record StandInView(Inventory top, StandInPlayer player, String title) implements InventoryView {
    @Override public Inventory getTopInventory() { return top; }
    @Override public HumanEntity getPlayer() { return player; }
    @Override public String getTitle() { return title; }
}
