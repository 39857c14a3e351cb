// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.level.material;

public class Fluid {
    private final FluidState defaultState = new FluidState(this);

    public FluidState defaultFluidState() { return defaultState; }
}
