package com.sellatra.redstonecircuit.carrier;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * Decisions for moving a host between world storage and its carrier.
 */
public final class WorldHostTransfer {

    public enum Broadcast { RESTORE_WORLD_HOST, DROP_OLD_WORLD_HOST, CARRIER }

    private WorldHostTransfer() {}

    /** Whether the world holds a slot at the position, so a world host is restored there. */
    public static boolean restoresHost(@Nullable CarriedHostIndex.SlotWorld world, @Nullable BlockPos worldPosition) {
        // With a null world or position, both this and suppressesWorldHost return false; they are
        // complements only when both arguments are present.
        return world != null && worldPosition != null && world.get(worldPosition) != null;
    }

    /** Whether the world holds no slot at the position, so no world host is shown there. */
    public static boolean suppressesWorldHost(@Nullable CarriedHostIndex.SlotWorld world, @Nullable BlockPos worldPosition) {
        return world != null && worldPosition != null && world.get(worldPosition) == null;
    }

    /**
     * The broadcasts for a landing: restore the world host if the landing has
     * a slot, drop the old world host if the origin differs from the landing,
     * and always the carrier broadcast.
     */
    public static List<Broadcast> broadcastsFor(
        @Nullable BlockPos landing,
        @Nullable BlockPos origin,
        @Nullable CarriedHostIndex.SlotWorld world
    ) {
        // There are at most three broadcasts, always in the order restore, drop, carrier.
        List<Broadcast> out = new ArrayList<>(3);
        boolean lands = restoresHost(world, landing);
        if (lands) {
            out.add(Broadcast.RESTORE_WORLD_HOST);
        }
        // A null landing with a known origin counts as different, so the old world host is
        // dropped.
        if (origin != null && !origin.equals(landing)) {
            out.add(Broadcast.DROP_OLD_WORLD_HOST);
        }
        out.add(Broadcast.CARRIER);
        // The returned list is unmodifiable.
        return List.copyOf(out);
    }

    /** How many of the positions would restore a world host. */
    public static int restorableCount(@Nullable CarriedHostIndex.SlotWorld world, List<BlockPos> positions) {
        if (world == null || positions == null || positions.isEmpty()) {
            return 0;
        }
        int total = 0;
        for (BlockPos pos : positions) {
            if (restoresHost(world, pos)) {
                ++total;
            }
        }
        return total;
    }
}
