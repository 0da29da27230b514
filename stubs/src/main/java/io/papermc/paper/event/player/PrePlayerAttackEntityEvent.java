// Stand-in for the Paper API (see README).
package io.papermc.paper.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

/** Fired before a player's attack is processed; cancelling stops the attack. */
public class PrePlayerAttackEntityEvent extends PlayerEvent implements Cancellable {
    private final Entity attacked;
    private boolean cancelled;

    public PrePlayerAttackEntityEvent(Player player, Entity attacked) { super(player); this.attacked = attacked; }

    public Entity getAttacked() { return attacked; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
