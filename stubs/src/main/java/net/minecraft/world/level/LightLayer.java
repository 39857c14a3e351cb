// Stand-in for Minecraft's net.minecraft.world.level.LightLayer (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.level;

public enum LightLayer {
    SKY,
    BLOCK
}
