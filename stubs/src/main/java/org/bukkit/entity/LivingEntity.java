// Stand-in for the Bukkit API (see README).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.potion.PotionEffectType;

public interface LivingEntity extends Entity {
    Location getEyeLocation();
    double getHealth();
    AttributeInstance getAttribute(Attribute attribute);
    /** First non-air block in the line of sight within maxDistance, or null. */
    Block getTargetBlockExact(int maxDistance);
    boolean hasPotionEffect(PotionEffectType type);
    int getNoDamageTicks();
    boolean isGliding();
    boolean isRiptiding();
    boolean isSleeping();
    boolean isClimbing();
}
