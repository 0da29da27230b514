// Stand-in server (see README): an item dropped in a world, lying where it fell.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class StandInItem implements Item {
    final UUID id = UUID.randomUUID();
    final int entityId = ++StandIn.server.entityIds;
    final long spawned = StandIn.server.scheduler.tick;
    final ItemStack stack;
    Location location;

    StandInItem(Location location, ItemStack stack) { this.location = location.clone(); this.stack = stack.clone(); }

    public ItemStack stack() { return stack; }
    @Override public UUID getUniqueId() { return id; }
    @Override public int getEntityId() { return entityId; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public BoundingBox getBoundingBox() { return new BoundingBox(location.getX() - 0.125, location.getY(), location.getZ() - 0.125, location.getX() + 0.125, location.getY() + 0.25, location.getZ() + 0.125); }
    @Override public double getWidth() { return 0.25; }
    @Override public double getHeight() { return 0.25; }
    /**
     * Always zero here, as the item never moves on its own; a dropped item in the game falls and
     * drifts.
     */
    @Override public Vector getVelocity() { return new Vector(); }
    @Override public List<Entity> getPassengers() { return new ArrayList<>(); }
    /**
     * Always empty here, whereas Bukkit returns the entities within the box around the item.
     */
    @Override public List<Entity> getNearbyEntities(double x, double y, double z) { return new ArrayList<>(); }
    @Override public boolean isInsideVehicle() { return false; }
    @Override public boolean leaveVehicle() { return false; }
    @Override public boolean isGlowing() { return false; }
    @Override public boolean isDead() { return false; }
    @Override public int getTicksLived() { return (int) (StandIn.server.scheduler.tick - spawned); }
    @Override public boolean teleport(Location to) { location = to.clone(); return true; }
    @Override public boolean teleport(Entity destination) { return teleport(destination.getLocation()); }
}
