package com.sellatra.redstonecircuit.logic;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Where an extender's countdown has got to, held here rather than on the block entity.
 *
 * <p>Kept per dimension and per position, so it survives the extender being unloaded.</p>
 */
public final class ExtenderDeadlines {

    /**
     * Keyed by dimension, then by the packed BlockPos.asLong(). Being static, entries outlive any
     * block entity and leave only through forget or clear.
     */
    private static final Map<ResourceKey<Level>, Map<Long, Long>> DEADLINES = new HashMap<>();

    private ExtenderDeadlines() {}

    /** The deadline recorded for {@code pos}, or {@link ExtenderRule#NO_DEADLINE} when none is. */
    public static long get(ServerLevel level, BlockPos pos) {
        Map<Long, Long> deadlines = DEADLINES.get(level.dimension());
        if (deadlines == null) return ExtenderRule.NO_DEADLINE;
        // An unknown position reads as NO_DEADLINE, the same as a dimension with no map.
        Long deadline = deadlines.get(pos.asLong());
        return deadline == null ? ExtenderRule.NO_DEADLINE : deadline;
    }

    public static void put(ServerLevel level, BlockPos pos, long deadline) {
        DEADLINES.computeIfAbsent(level.dimension(), dimension -> new HashMap<>())
                .put(pos.asLong(), deadline);
    }

    /** The extender is gone; nothing remembers how long it had left. */
    public static void forget(ServerLevel level, BlockPos pos) {
        Map<Long, Long> deadlines = DEADLINES.get(level.dimension());
        if (deadlines != null) deadlines.remove(pos.asLong());
    }

    /**
     * This drops every deadline in the dimension at once.
     */
    public static void clear(ResourceKey<Level> dimension) { DEADLINES.remove(dimension); }

    /** The number of deadlines held for {@code level}. */
    public static int size(ServerLevel level) {
        Map<Long, Long> deadlines = DEADLINES.get(level.dimension());
        return deadlines == null ? 0 : deadlines.size();
    }
}
