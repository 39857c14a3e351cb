// Stand-in for Sable's dev.ryanhcode.sable.companion.math.BoundingBox3dc (plain replacement: only what redstonecircuit calls).
package dev.ryanhcode.sable.companion.math;

/** A read-only world-space box (inclusive bounds). */
public interface BoundingBox3dc {
    double minX();

    double minY();

    double minZ();

    double maxX();

    double maxY();

    double maxZ();

    default boolean contains(double x, double y, double z) {
        return x >= minX() && x <= maxX() && y >= minY() && y <= maxY() && z >= minZ() && z <= maxZ();
    }

    default boolean intersects(BoundingBox3dc other) {
        return minX() <= other.maxX() && maxX() >= other.minX()
                && minY() <= other.maxY() && maxY() >= other.minY()
                && minZ() <= other.maxZ() && maxZ() >= other.minZ();
    }
}
