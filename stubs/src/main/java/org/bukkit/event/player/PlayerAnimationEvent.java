// Stand-in for the Bukkit API (see README).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerAnimationEvent extends PlayerEvent implements Cancellable {
    private final PlayerAnimationType type;
    private boolean cancelled;

    public PlayerAnimationEvent(Player player, PlayerAnimationType type) { super(player); this.type = type; }

    public PlayerAnimationType getAnimationType() { return type; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
