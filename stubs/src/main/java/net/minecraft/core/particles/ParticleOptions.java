// Stand-in for Minecraft's net.minecraft.core.particles.ParticleOptions (plain replacement: only what redstonecircuit calls).
package net.minecraft.core.particles;

public interface ParticleOptions {
}
