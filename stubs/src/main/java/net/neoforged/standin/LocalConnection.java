// Part of the stand-in host: the in-process connection between the server and the one client that may run beside it.
// A payload is written with its stream codec, read back from the bytes, and handled on the other side at once.
package net.neoforged.standin;

import java.util.concurrent.CompletableFuture;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.jetbrains.annotations.Nullable;

public final class LocalConnection {
    @Nullable
    private static ServerPlayer serverPlayer;
    @Nullable
    private static Player clientPlayer;

    private LocalConnection() {}

    /** Joins a client-side player to its server-side player; null for both disconnects. */
    public static void attach(@Nullable ServerPlayer server, @Nullable Player client) {
        serverPlayer = server;
        clientPlayer = client;
    }

    /** What the login packet does: the client gets a copy of the player's level and a player of its own in it. */
    public static void join(ServerPlayer server) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.level = new ClientLevel(server.serverLevel());
        minecraft.player = new LocalPlayer(minecraft.level, server.getGameProfile(), server.blockPosition());
        attach(server, minecraft.player);
    }

    /** What the respawn packet does: the client of {@code from}, if it runs here, joins again as {@code to}. */
    public static void respawn(ServerPlayer from, ServerPlayer to) {
        if (from == serverPlayer && clientPlayer != null) {
            join(to);
        }
    }

    @Nullable
    public static ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    /**
     * What the server tells the client about its own player, as the teleport and inventory-slot packets do: where it
     * stands (the console moves the server's player) and what it holds and wears.
     */
    public static void syncPlayer() {
        if (serverPlayer == null || clientPlayer == null) {
            return;
        }
        clientPlayer.setPos(serverPlayer.position());
        Inventory from = serverPlayer.getInventory();
        Inventory to = clientPlayer.getInventory();
        for (int slot = 0; slot < from.getContainerSize(); slot++) {
            to.setItem(slot, from.getItem(slot).copy());
        }
        to.selected = from.selected;
    }

    /** Server to client: dropped unless the target's client runs in this process. */
    public static void toClient(ServerPlayer target, CustomPacketPayload payload) {
        if (target != serverPlayer || clientPlayer == null) {
            return;
        }
        deliver(target, payload, true, clientPlayer);
    }

    /** Client to server: handled for the attached player. */
    public static void toServer(CustomPacketPayload payload) {
        if (serverPlayer == null) {
            throw new IllegalStateException("no client is connected to send " + payload.type().id());
        }
        deliver(serverPlayer, payload, false, serverPlayer);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void deliver(ServerPlayer link, CustomPacketPayload payload, boolean toClient, Player receiver) {
        PayloadRegistrar.Registration<?> registration = PayloadRegistrar.registration(payload.type().id());
        if (registration == null || registration.toClient() != toClient) {
            throw new IllegalStateException("payload " + payload.type().id() + " is not registered for this direction");
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), link.registryAccess());
        StreamCodec codec = registration.codec();
        codec.encode(buf, payload);
        Object received = codec.decode(buf);
        ((IPayloadHandler) registration.handler()).handle(received, new IPayloadContext() {
            @Override
            public Player player() {
                return receiver;
            }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable work) {
                work.run();
                return CompletableFuture.completedFuture(null);
            }
        });
    }
}
