package com.sellatra.redstonecircuit.structure;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Deque;
import java.util.List;

/**
 * Hands out and takes back plot indices.
 *
 * <p>Freed indices are reused first, most recent first; otherwise the next unused index is taken.
 *
 * <p>Not thread-safe.
 */
public final class PlotAllocator {

    /** The width of a chunk column in blocks. */
    public static final int CHUNK = 16;

    /** The side length of one plot. */
    public static final int CELL_SIZE = 64;

    /** Plots per row of the grid. */
    public static final int CELLS_PER_ROW = 1024 / CELL_SIZE;

    /**
     * live is the only record of which indices are handed out. recycled only holds candidates for
     * reuse.
     */
    private final BitSet live = new BitSet();
    private final Deque<Integer> recycled = new ArrayDeque<>();

    /** Where the sequential scan for a never-used index resumes. */
    private int highWater;

    /** Allocates the most recently freed index, otherwise the next index not yet used. */
    public int allocate() {
        // addFirst in free() and pollFirst here make reuse last in, first out.
        Integer reused = recycled.pollFirst();
        if (reused != null) {
            live.set(reused);
            return reused;
        }
        // Skips indices that reserve() marked live at or above the high-water mark.
        while (live.get(highWater)) {
            highWater++;
        }
        int index = highWater++;
        live.set(index);
        return index;
    }

    /** @return false when the index was not live, so a double-release is harmless */
    public boolean free(int index) {
        // Negative indices are rejected here because BitSet.get throws on them.
        if (index < 0 || !live.get(index)) {
            return false;
        }
        live.clear(index);
        recycled.addFirst(index);
        return true;
    }

    /** Marks a free index live without going through {@link #allocate}. */
    public boolean reserve(int index) {
        // Negative indices are rejected here because BitSet.get throws on them.
        if (index < 0 || live.get(index)) {
            return false;
        }
        // The index is boxed, so this removes by value. A reserved index must leave the queue, or
        // allocate() would hand it out while it is live.
        recycled.remove(index);
        live.set(index);
        return true;
    }

    public boolean isLive(int index) {
        return index >= 0 && live.get(index);
    }

    public int liveCount() {
        return live.cardinality();
    }

    /** Every live index in ascending order. */
    public List<Integer> liveIndices() {
        List<Integer> out = new ArrayList<>(live.cardinality());
        for (int index = live.nextSetBit(0); index >= 0; index = live.nextSetBit(index + 1)) {
            out.add(index);
        }
        return out;
    }

    /** The x origin of plot {@code index}. */
    public static int originX(int index) {
        // There are 16 plots per row, each 64 blocks wide. For example, index 17 starts at x 64, z
        // 64.
        return Math.floorMod(index, CELLS_PER_ROW) * CELL_SIZE;
    }

    /** The z origin of plot {@code index}. */
    public static int originZ(int index) {
        return Math.floorDiv(index, CELLS_PER_ROW) * CELL_SIZE;
    }

    /** The index of the plot containing {@code (x, z)}, or -1 for negative coordinates. */
    public static int indexAt(int x, int z) {
        if (x < 0 || z < 0) {
            return -1;
        }
        // For example, (130, 70) is in row 1, column 2, which is index 18.
        return Math.floorDiv(z, CELL_SIZE) * CELLS_PER_ROW + Math.floorDiv(x, CELL_SIZE);
    }

    /**
     * The number of chunk columns a square body of side {@code size} covers.
     *
     * @param shell whether a one-block ring around the body is counted as well
     */
    public static int columnsNeeded(int size, boolean shell) {
        int span = size + (shell ? 2 : 0);
        // Ceiling division per side. For example, size 30 with a shell spans 32 blocks, which is 2
        // chunks per side and 4 columns. Size 33 spans 3 per side, which is 9 columns.
        int side = (span + CHUNK - 1) / CHUNK;
        return side * side;
    }
}
