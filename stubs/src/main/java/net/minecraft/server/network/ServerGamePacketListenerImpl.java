// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl (plain replacement: only what redstonecircuit calls).
package net.minecraft.server.network;

public class ServerGamePacketListenerImpl {
    /** Squared reach a player's action may have (6 blocks). */
    public static final double MAX_INTERACTION_DISTANCE = 36.0;
}
