// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.level.material;

public final class FluidState {
    private final Fluid type;

    FluidState(Fluid type) { this.type = type; }
}
