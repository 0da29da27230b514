// Stand-in for the Bukkit API (see README): a player who has joined, online or not.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
}
