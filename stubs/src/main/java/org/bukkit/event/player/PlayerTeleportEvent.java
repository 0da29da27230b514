// Stand-in for the Bukkit API (see README).
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerTeleportEvent extends PlayerEvent implements Cancellable {
    private final Location from;
    /**
     * Unlike Bukkit's event, there is no setTo or teleport cause.
     */
    private final Location to;
    private boolean cancelled;

    public PlayerTeleportEvent(Player player, Location from, Location to) { super(player); this.from = from; this.to = to; }

    public Location getFrom() { return from; }
    public Location getTo() { return to; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
