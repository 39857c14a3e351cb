// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientGamePacketListener (plain replacement: only what redstonecircuit calls).
package net.minecraft.network.protocol.game;

/** The client's handler of play packets (a marker here). */
public interface ClientGamePacketListener {
}
