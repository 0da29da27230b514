// Stand-in for the Bukkit API (see README).
package org.bukkit.attribute;

import org.bukkit.NamespacedKey;

/** Attributes as constants; the plug-in looks them up by field name. */
public final class Attribute {
    public static final Attribute MAX_HEALTH = new Attribute("max_health", 20.0);
    public static final Attribute MOVEMENT_SPEED = new Attribute("movement_speed", 0.1);
    public static final Attribute ENTITY_INTERACTION_RANGE = new Attribute("entity_interaction_range", 3.0);
    public static final Attribute BLOCK_INTERACTION_RANGE = new Attribute("block_interaction_range", 4.5);

    private final NamespacedKey key;
    private final double defaultValue;

    private Attribute(String key, double defaultValue) { this.key = NamespacedKey.minecraft(key); this.defaultValue = defaultValue; }

    public NamespacedKey getKey() { return key; }
    public double getDefaultValue() { return defaultValue; }
    @Override public String toString() { return key.toString(); }
}
