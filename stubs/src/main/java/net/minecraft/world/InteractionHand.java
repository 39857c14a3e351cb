// Stand-in for Minecraft's net.minecraft.world.InteractionHand (plain replacement: only what redstonecircuit calls).
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
