// Stand-in for the Bukkit API (see README).
package org.bukkit.block.data;

public interface BlockData {
}
