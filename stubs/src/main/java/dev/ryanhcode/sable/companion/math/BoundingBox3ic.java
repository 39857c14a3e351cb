// Stand-in for Sable's dev.ryanhcode.sable.companion.math.BoundingBox3ic (plain replacement: only what redstonecircuit calls).
package dev.ryanhcode.sable.companion.math;

/** A read-only block box (inclusive bounds). */
public interface BoundingBox3ic {
    int minX();

    int minY();

    int minZ();

    int maxX();

    int maxY();

    int maxZ();

    default boolean contains(int x, int y, int z) {
        return x >= minX() && x <= maxX() && y >= minY() && y <= maxY() && z >= minZ() && z <= maxZ();
    }
}
