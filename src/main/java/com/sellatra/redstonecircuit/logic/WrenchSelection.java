package com.sellatra.redstonecircuit.logic;

import com.sellatra.redstonecircuit.network.RCNetwork;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The host each player has picked with the wrench in the world, kept in memory only.
 *
 * <p>The world twin of {@link com.sellatra.redstonecircuit.carrier.CarriedSelection}; every change is sent to the
 * player's client ({@link RCNetwork.WrenchSelectionPayload}) so it can outline the pick.
 */
public final class WrenchSelection {
    private static final Map<UUID, Selection> SELECTIONS = new HashMap<>();

    /** The pick, with its dimension: after a change of dimension {@link #get} no longer returns it. */
    private record Selection(ResourceKey<Level> dimension, BlockPos pos) {}

    private WrenchSelection() {}

    /** Picks the host at {@code pos} and shows it on the player's client. */
    public static void select(ServerPlayer player, BlockPos pos) {
        SELECTIONS.put(player.getUUID(), new Selection(player.level().dimension(), pos.immutable()));
        PacketDistributor.sendToPlayer(player, new RCNetwork.WrenchSelectionPayload(true, pos.immutable(), true));
    }

    /** The player's pick in the dimension the player is in, or null. */
    @Nullable
    public static BlockPos get(ServerPlayer player) {
        Selection selection = SELECTIONS.get(player.getUUID());
        return selection == null || !selection.dimension().equals(player.level().dimension())
                ? null : selection.pos();
    }

    /** Drops the player's pick and clears it on the client. */
    public static void clear(ServerPlayer player) {
        SELECTIONS.remove(player.getUUID());
        PacketDistributor.sendToPlayer(player, RCNetwork.WrenchSelectionPayload.none());
    }

    /**
     * Drops every player's pick at {@code pos} in this level - the host there changed or went away - and tells
     * each of those players' clients.
     */
    public static void clearIf(ServerLevel level, BlockPos pos) {
        if (SELECTIONS.isEmpty()) return;
        Iterator<Map.Entry<UUID, Selection>> it = SELECTIONS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Selection> entry = it.next();
            Selection selection = entry.getValue();
            if (!selection.dimension().equals(level.dimension()) || !selection.pos().equals(pos)) continue;
            it.remove();
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(entry.getKey());
            if (player != null) PacketDistributor.sendToPlayer(player, RCNetwork.WrenchSelectionPayload.none());
        }
    }
}
