// Stand-in for the Paper server internals (see README): a position vector.
package net.minecraft.world.phys;

public record Vec3(double x, double y, double z) {
}
