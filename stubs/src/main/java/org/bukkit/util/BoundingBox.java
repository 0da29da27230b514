// Stand-in for the Bukkit API (see README).
package org.bukkit.util;

/** An axis-aligned box; expand changes this box and returns it. */
public class BoundingBox implements Cloneable {
    private double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
    }

    public double getMinX() { return minX; }
    public double getMinY() { return minY; }
    public double getMinZ() { return minZ; }
    public double getMaxX() { return maxX; }
    public double getMaxY() { return maxY; }
    public double getMaxZ() { return maxZ; }
    public double getWidthX() { return maxX - minX; }
    public double getHeight() { return maxY - minY; }
    public double getWidthZ() { return maxZ - minZ; }
    public double getCenterX() { return minX + getWidthX() / 2; }
    public double getCenterY() { return minY + getHeight() / 2; }
    public double getCenterZ() { return minZ + getWidthZ() / 2; }
    public Vector getCenter() { return new Vector(getCenterX(), getCenterY(), getCenterZ()); }

    /** Grows the box by the amount on every side. */
    public BoundingBox expand(double amount) {
        // A negative amount larger than half a width leaves min above max here; Bukkit stops
        // shrinking where opposite faces meet.
        minX -= amount; minY -= amount; minZ -= amount; maxX += amount; maxY += amount; maxZ += amount;
        return this;
    }

    @Override public BoundingBox clone() {
        try { return (BoundingBox) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
    @Override public String toString() { return "BoundingBox[" + minX + "," + minY + "," + minZ + " -> " + maxX + "," + maxY + "," + maxZ + "]"; }
}
