// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.level.material;

public final class Fluids {
    private Fluids() {}

    public static final Fluid EMPTY = new Fluid();
}
