// Stand-in for Minecraft's net.minecraft.network.codec.StreamEncoder (plain replacement: only what redstonecircuit calls).
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buffer, T value);
}
