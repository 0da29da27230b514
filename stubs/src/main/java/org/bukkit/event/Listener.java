// Stand-in for the Bukkit API (see README).
package org.bukkit.event;

/** Marker for classes with @EventHandler methods. */
public interface Listener {
}
