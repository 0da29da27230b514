// Stand-in for the Bukkit API (see README).
package org.bukkit.block;

import org.bukkit.Material;

public interface BlockState {
    Material getType();
}
