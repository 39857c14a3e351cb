// Stand-in for NeoForge's PacketDistributor: payloads go through their stream codec (encoded to bytes and decoded
// again) and are handed to the other side of the in-process connection (net.neoforged.standin.LocalConnection).
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.standin.LocalConnection;

public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        LocalConnection.toClient(player, payload);
        for (CustomPacketPayload more : payloads) {
            LocalConnection.toClient(player, more);
        }
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        LocalConnection.toServer(payload);
        for (CustomPacketPayload more : payloads) {
            LocalConnection.toServer(more);
        }
    }
}
