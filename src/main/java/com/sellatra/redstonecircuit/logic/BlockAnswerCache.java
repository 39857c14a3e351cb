package com.sellatra.redstonecircuit.logic;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * The last recorded signal answer of each block, by {@link BlockPos}, kept per dimension.
 */
public final class BlockAnswerCache {

    /** The value returned for a position that has no recorded answer. */
    public static final int ABSENT = -1;

    /**
     * Plain HashMaps with no locking: all access must stay on one thread. Positions are keyed by
     * BlockPos.asLong.
     */
    private static final Map<ResourceKey<Level>, Map<Long, Integer>> ANSWERS = new HashMap<>();

    private BlockAnswerCache() {}

    public static int get(ServerLevel level, BlockPos pos) {
        Map<Long, Integer> answers = ANSWERS.get(level.dimension());
        if (answers == null) return ABSENT;
        Integer answer = answers.get(pos.asLong());
        // ABSENT (-1) keeps "never recorded" apart from a recorded 0.
        return answer == null ? ABSENT : answer;
    }

    public static void put(ServerLevel level, BlockPos pos, int power) {
        // The dimension map is made on first put. A later put at the same position overwrites.
        ANSWERS.computeIfAbsent(level.dimension(), key -> new HashMap<>())
                .put(pos.asLong(), power);
    }

    /** Drops the answer recorded at a position. */
    public static void forget(ServerLevel level, BlockPos pos) {
        Map<Long, Integer> answers = ANSWERS.get(level.dimension());
        // Forgetting the last position leaves an empty map behind. Only clear removes the
        // dimension.
        if (answers != null) answers.remove(pos.asLong());
    }

    public static void clear(ResourceKey<Level> dimension) {
        ANSWERS.remove(dimension);
    }

    public static int size(ServerLevel level) {
        Map<Long, Integer> answers = ANSWERS.get(level.dimension());
        return answers == null ? 0 : answers.size();
    }
}
