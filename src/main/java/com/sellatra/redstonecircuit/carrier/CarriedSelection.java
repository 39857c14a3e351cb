/*
 * Keeps each player's selected carrier cell in a static map keyed by player id; the map lives only
 * in memory. A selection is tied to the dimension it was made in: lookups from another dimension
 * return null but leave the entry stored. Entries are removed per player, per carrier, or all at
 * once.
 */
package com.sellatra.redstonecircuit.carrier;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * 每个玩家当前选中的运载体格子，只存在内存里。
 */
public final class CarriedSelection {
    /**
     * Holds at most one selection per player id, so a new select replaces the previous one.
     */
    private static final Map<UUID, Selection> SELECTIONS = new HashMap<>();

    /** 连维度一起记：换了维度后 {@link #get} 就不再返回它。 */
    public record Selection(ResourceKey<Level> dimension, CarrierId carrier, BlockPos localPos, BlockPos worldPos) {
    }

    private CarriedSelection() {
    }

    public static void select(ServerPlayer player, CarrierId carrier, BlockPos localPos, BlockPos worldPos) {
        select(player.getUUID(), player.level().dimension(), carrier, localPos, worldPos);
    }

    /** 任一参数为空时不记录。 */
    public static void select(UUID playerId, ResourceKey<Level> dimension, CarrierId carrier,
                              BlockPos localPos, BlockPos worldPos) {
        if (playerId == null || dimension == null || carrier == null || localPos == null || worldPos == null) {
            return;
        }
        // Stored positions are immutable copies, so a mutable position passed in cannot shift the
        // selection later.
        SELECTIONS.put(playerId, new Selection(dimension, carrier, localPos.immutable(), worldPos.immutable()));
    }

    @Nullable
    public static Selection get(ServerPlayer player) {
        if (player == null) {
            return null;
        }
        return get(player.getUUID(), player.level().dimension());
    }

    /**
     * 记录不在这个维度时返回 null，但不删掉它：回到那个维度后它照样有效。
     */
    @Nullable
    public static Selection get(@Nullable UUID playerId, @Nullable ResourceKey<Level> dimension) {
        if (playerId == null || dimension == null) {
            return null;
        }
        Selection selection = SELECTIONS.get(playerId);
        // Example: a selection made in the Overworld and read from the Nether returns null; read
        // again from the Overworld, it is returned unchanged.
        if (selection == null || !selection.dimension().equals(dimension)) {
            return null;
        }
        return selection;
    }

    public static void clear(ServerPlayer player) {
        if (player != null) {
            SELECTIONS.remove(player.getUUID());
        }
    }

    /**
     * 清掉所有指向这个运载体的选择，不管维度。
     */
    public static void clearCarrier(CarrierId carrier) {
        if (carrier == null) {
            return;
        }
        // removeIf on the values view removes the matching entries from the map itself.
        SELECTIONS.values().removeIf(selection -> carrier.equals(selection.carrier()));
    }

    /** 当前记着的选择数。 */
    public static int size() {
        return SELECTIONS.size();
    }

    /**
     * 清掉全部选择。
     */
    public static void clearAll() {
        SELECTIONS.clear();
    }

    /**
     * 清掉这个玩家的选择。
     */
    public static void forget(UUID playerId) {
        // Same effect as clear, but it works from a bare id, so no player object is needed.
        if (playerId != null) {
            SELECTIONS.remove(playerId);
        }
    }

    /**
     * 一行简短描述，没有选择时为 {@code "-"}。
     */
    public static String describe(@Nullable Selection selection) {
        if (selection == null) {
            return "-";
        }
        // Uses the carrier's short id and compact positions; the dimension is not shown.
        return selection.carrier().shortId()
                + " local=" + selection.localPos().toShortString()
                + " world=" + selection.worldPos().toShortString();
    }
}
