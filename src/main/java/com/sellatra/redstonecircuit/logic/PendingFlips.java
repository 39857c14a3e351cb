package com.sellatra.redstonecircuit.logic;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.ticks.TickPriority;

/**
 * The delayed output changes a network owes, at most one per position, as vanilla keeps one
 * scheduled tick per block.
 */
public final class PendingFlips {

    /** One owed change: at {@code due}, the node at {@code pos} is re-read; {@code target} is the level it was scheduled for. */
    public record Flip(BlockPos pos, long due, TickPriority priority, int target, long order) {
    }

    private static final Comparator<Flip> ORDER = Comparator.comparingLong(Flip::due)
            .thenComparing(Flip::priority)
            .thenComparingLong(Flip::order);

    private final Map<BlockPos, Flip> byPos = new HashMap<>();
    private long scheduled;

    public int size() {
        return byPos.size();
    }

    /** Schedules a flip; a position that already has one keeps it. */
    public void schedule(BlockPos pos, long due, TickPriority priority, int target) {
        BlockPos key = pos.immutable();
        if (byPos.containsKey(key)) return;
        byPos.put(key, new Flip(key, due, priority, target, scheduled++));
    }

    /** Takes out every flip due by {@code now}, earliest first, then by priority, then in scheduling order. */
    public List<Flip> drainDue(long now) {
        List<Flip> due = new ArrayList<>();
        for (Flip flip : byPos.values()) {
            if (flip.due() <= now) due.add(flip);
        }
        if (due.isEmpty()) return due;
        due.sort(ORDER);
        for (Flip flip : due) byPos.remove(flip.pos());
        return due;
    }
}
