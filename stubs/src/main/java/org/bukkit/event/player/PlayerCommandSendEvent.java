// Stand-in for the Bukkit API (see README).
package org.bukkit.event.player;

import java.util.Collection;

import org.bukkit.entity.Player;

/** Sent when the player's command list is (re)sent; handlers may remove entries from the mutable collection. */
public class PlayerCommandSendEvent extends PlayerEvent {
    private final Collection<String> commands;

    public PlayerCommandSendEvent(Player player, Collection<String> commands) { super(player); this.commands = commands; }

    public Collection<String> getCommands() { return commands; }
}
