// Stand-in for the Bukkit API (see README).
package org.bukkit.attribute;

public interface AttributeInstance {
    double getValue();
}
