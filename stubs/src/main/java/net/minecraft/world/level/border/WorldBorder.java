// Stand-in for Minecraft's net.minecraft.world.level.border.WorldBorder (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

/** A square border around a centre; the default size leaves every reachable position inside. */
public class WorldBorder {
    private final double centerX = 0.0;
    private final double centerZ = 0.0;
    private final double size = 5.9999968E7;

    public boolean isWithinBounds(BlockPos pos) {
        return isWithinBounds(pos.getX(), pos.getZ());
    }

    public boolean isWithinBounds(double x, double z) {
        double half = size / 2.0;
        return x + 1 > centerX - half && x < centerX + half && z + 1 > centerZ - half && z < centerZ + half;
    }
}
