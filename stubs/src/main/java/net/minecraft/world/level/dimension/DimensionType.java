// Stand-in for Minecraft's net.minecraft.world.level.dimension.DimensionType (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.level.dimension;

/** A dimension's shape; every level of this host has the overworld's build range. */
public record DimensionType(int minY, int height) {
}
