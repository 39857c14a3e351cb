// Stand-in for Minecraft's net.minecraft.core.Position (plain replacement: only what redstonecircuit calls).
package net.minecraft.core;

public interface Position {
    double x();
    double y();
    double z();
}
