// Stand-in for Minecraft's net.minecraft.world.ticks.LevelTicks (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;

/** Scheduled ticks of one level: due ones run in order of time, priority, then scheduling order. */
public class LevelTicks<T> {
    private record Key(BlockPos pos, Object type) {
    }

    private record Entry(BlockPos pos, Object type, long time, TickPriority priority, long order) {
    }

    private final PriorityQueue<Entry> queue = new PriorityQueue<>((a, b) -> {
        int c = Long.compare(a.time, b.time);
        if (c == 0) {
            c = Integer.compare(a.priority.getValue(), b.priority.getValue());
        }
        return c != 0 ? c : Long.compare(a.order, b.order);
    });
    private final Set<Key> scheduled = new HashSet<>();
    private final Set<Key> runningThisTick = new HashSet<>();
    private long counter;

    /** Adds a tick unless the same type is already waiting at pos. */
    public void schedule(BlockPos pos, T type, long time, TickPriority priority) {
        if (scheduled.add(new Key(pos, type))) {
            queue.add(new Entry(pos, type, time, priority, counter++));
        }
    }

    public boolean hasScheduledTick(BlockPos pos, T type) {
        return scheduled.contains(new Key(pos, type));
    }

    public boolean willTickThisTick(BlockPos pos, T type) {
        return runningThisTick.contains(new Key(pos, type));
    }

    /** A waiting tick as a chunk saves it: its delay counted from the save's game time. */
    public record Waiting<T>(BlockPos pos, T type, long delay, TickPriority priority) {
    }

    /** The ticks still waiting, in the order they would run. */
    @SuppressWarnings("unchecked")
    public List<Waiting<T>> waiting(long gameTime) {
        List<Entry> entries = new ArrayList<>(queue);
        entries.sort(queue.comparator());
        List<Waiting<T>> out = new ArrayList<>();
        for (Entry e : entries) {
            out.add(new Waiting<>(e.pos, (T) e.type, e.time - gameTime, e.priority));
        }
        return out;
    }

    /** Collects every tick due at gameTime, then runs them in order. */
    @SuppressWarnings("unchecked")
    public void tick(long gameTime, int maxTicks, BiConsumer<BlockPos, T> runner) {
        List<Entry> due = new ArrayList<>();
        while (!queue.isEmpty() && queue.peek().time <= gameTime && due.size() < maxTicks) {
            Entry e = queue.poll();
            Key key = new Key(e.pos, e.type);
            scheduled.remove(key);
            runningThisTick.add(key);
            due.add(e);
        }
        try {
            for (Entry e : due) {
                runningThisTick.remove(new Key(e.pos, e.type));
                runner.accept(e.pos, (T) e.type);
            }
        } finally {
            runningThisTick.clear();
        }
    }
}
