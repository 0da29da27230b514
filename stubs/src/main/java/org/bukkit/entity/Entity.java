// Stand-in for the Bukkit API (see README).
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public interface Entity {
    UUID getUniqueId();
    int getEntityId();
    Location getLocation();
    World getWorld();
    BoundingBox getBoundingBox();
    double getWidth();
    double getHeight();
    Vector getVelocity();
    List<Entity> getPassengers();
    List<Entity> getNearbyEntities(double x, double y, double z);
    boolean isInsideVehicle();
    boolean leaveVehicle();
    boolean isGlowing();
    boolean isDead();
    int getTicksLived();
    boolean teleport(Location location);
    boolean teleport(Entity destination);
}
