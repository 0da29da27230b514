// Stand-in for the Bukkit API (see README).
package org.bukkit.potion;

import org.bukkit.NamespacedKey;

/** Effect types as constants. */
public final class PotionEffectType {
    public static final PotionEffectType LEVITATION = new PotionEffectType("levitation");
    public static final PotionEffectType SLOW_FALLING = new PotionEffectType("slow_falling");

    private final NamespacedKey key;

    private PotionEffectType(String key) { this.key = NamespacedKey.minecraft(key); }

    public NamespacedKey getKey() { return key; }
    @Override public String toString() { return key.toString(); }
}
