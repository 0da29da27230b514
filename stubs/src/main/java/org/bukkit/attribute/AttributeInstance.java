// Stand-in for the Bukkit API (see README).
package org.bukkit.attribute;

public interface AttributeInstance {
    Attribute getAttribute();
    double getBaseValue();
    void setBaseValue(double value);
    double getValue();
}
