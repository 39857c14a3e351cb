// Stand-in for Minecraft's net.minecraft.client.DeltaTracker (plain replacement: only what redstonecircuit calls).
package net.minecraft.client;

/** How far the frame being drawn is between two game ticks. */
@FunctionalInterface
public interface DeltaTracker {
    DeltaTracker ZERO = runsNormally -> 0.0F;
    DeltaTracker ONE = runsNormally -> 1.0F;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
