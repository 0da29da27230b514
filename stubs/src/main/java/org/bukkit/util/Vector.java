// Stand-in for the Bukkit API (see README).
package org.bukkit.util;

import org.bukkit.Location;
import org.bukkit.World;

/** A mutable 3D vector; the arithmetic methods change this vector and return it. */
public class Vector implements Cloneable {
    private double x, y, z;

    public Vector() {}
    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }

    public Vector add(Vector v) { x += v.x; y += v.y; z += v.z; return this; }
    public Vector subtract(Vector v) { x -= v.x; y -= v.y; z -= v.z; return this; }
    public Vector multiply(double m) { x *= m; y *= m; z *= m; return this; }
    public Vector normalize() { double l = length(); x /= l; y /= l; z /= l; return this; }
    public double length() { return Math.sqrt(lengthSquared()); }
    public double lengthSquared() { return x * x + y * y + z * z; }
    public double distance(Vector v) { return Math.sqrt(distanceSquared(v)); }
    public double distanceSquared(Vector v) { double dx = x - v.x, dy = y - v.y, dz = z - v.z; return dx * dx + dy * dy + dz * dz; }
    public Location toLocation(World world) { return new Location(world, x, y, z); }

    @Override public Vector clone() {
        try { return (Vector) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
    /**
     * This compares exactly, while Bukkit counts components within a small epsilon as equal, so
     * vectors that are nearly equal match only there.
     */
    @Override public boolean equals(Object o) { return o instanceof Vector v && x == v.x && y == v.y && z == v.z; }
    @Override public int hashCode() { return Double.hashCode(x) * 961 + Double.hashCode(y) * 31 + Double.hashCode(z); }
    @Override public String toString() { return x + "," + y + "," + z; }
}
