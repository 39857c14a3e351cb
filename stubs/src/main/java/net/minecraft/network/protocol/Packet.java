// Stand-in for Minecraft's net.minecraft.network.protocol.Packet (plain replacement: only what redstonecircuit calls).
package net.minecraft.network.protocol;

/** A packet handled by a listener of type T (nothing is sent over a wire here). */
public interface Packet<T> {
}
