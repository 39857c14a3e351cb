package com.sellatra.redstonecircuit.client;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.structure.StructureLiveView;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * The client's live pictures of structures, keyed by controller position: the
 * block state of each cell index, the slides in flight, and a revision number
 * per controller.
 *
 * <p>Each table keeps at most {@link #LIMIT} controllers; the least recently
 * accessed one is forgotten first.
 */
@OnlyIn(Dist.CLIENT)
public final class StructureLiveViews {

    /** The controllers remembered at once, oldest accessed forgotten first. */
    public static final int LIMIT = 32;

    /** Every this many patches, a patch that changed cells is logged. */
    private static final int LOG_EVERY = 20;

    /** Patches received, for the periodic log line. */
    private static int packets;

    /** Whether the previous patch was a restart. */
    private static boolean afterRestart;

    /** One slide: the moving state id, the cell it comes from and the tick it began. */
    record Move(int stateId, int from, long startTick) {}

    /** The slides in flight per controller, by cell index. */
    private static final Map<BlockPos, Map<Integer, Move>> MOVES = new LinkedHashMap<BlockPos, Map<Integer, Move>>(16,
            0.75F, true) {
        // The map is access-ordered (third constructor argument true), so movesAt also refreshes a
        // controller. The 33rd controller's insert evicts the least recently used.
        @Override
        protected boolean removeEldestEntry(Map.Entry<BlockPos, Map<Integer, Move>> eldest) {
            return size() > LIMIT;
        }
    };

    /**
     * Starts a slide for each cell in {@code indices}, from {@code from[i]} with
     * state {@code states[i]}. Finished slides are dropped first; extra entries
     * in the longer arrays are ignored.
     */
    public static void applyMoves(BlockPos controller, int[] indices, int[] states, int[] from) {
        long now = nowTick();
        // Keys are made immutable so that a mutable BlockPos changed by the caller cannot strand
        // the entry.
        Map<Integer, Move> moves = MOVES.computeIfAbsent(
                controller.immutable(), k -> new LinkedHashMap<>());
        // Finished slides (progress at or past 1) are pruned before new ones go in, so the map
        // only holds slides still in flight.
        moves.values().removeIf(m -> StructureLiveView.slideProgress(m.startTick(), now, 0f) >= 1f);
        // Only the shortest length counts; for lengths 5, 4 and 6, four slides start.
        int carried = Math.min(indices.length, Math.min(states.length, from.length));
        for (int i = 0; i < carried; i++) {
            // A new slide at an index already sliding replaces it and restarts at now.
            moves.put(indices[i], new Move(states[i], from[i], now));
        }
        // The revision changes even when no slide was carried.
        bumped(controller);
    }

    /** The slides a controller holds now, or {@code null} when none. */
    @Nullable
    static Map<Integer, Move> movesAt(BlockPos controller) {
        return MOVES.get(controller);
    }

    /** The current game time of the client level, or 0 without one. */
    private static long nowTick() {
        ClientLevel level = Minecraft.getInstance().level;
        // Without a level, slides start at tick 0.
        return level == null ? 0L : level.getGameTime();
    }

    /** The picture at each controller, by cell index. */
    private static final Map<BlockPos, Map<Integer, BlockState>> VIEWS = new LinkedHashMap<BlockPos, Map<Integer, BlockState>>(16,
            0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<BlockPos, Map<Integer, BlockState>> eldest) {
            return size() > LIMIT;
        }
    };

    /**
     * Applies a patch of cells at {@code controller}. Each known state ends the
     * cell's slide; moving-piston states are not stored. {@code restart} clears
     * the picture and its slides before the patch is applied.
     */
    public static void apply(BlockPos controller, int[] indices, int[] blockStateIds, boolean restart) {
        // A controller entry is made even when nothing applies, and it counts toward LIMIT.
        Map<Integer, BlockState> view = VIEWS.computeIfAbsent(controller.immutable(), k -> new LinkedHashMap<>());
        int applied = 0;
        if (restart) {
            view.clear();
            MOVES.remove(controller);
        }
        for (int i = 0; i < indices.length && i < blockStateIds.length; i++) {
            BlockState state = Block.BLOCK_STATE_REGISTRY.byId(blockStateIds[i]);
            if (state == null) {
                // Unknown state id: skip the cell.
                continue;
            }
            // The slide ends before the moving-piston check, so a moving-piston state still ends
            // the slide. The cell then keeps its earlier stored state unless this is a restart.
            Map<Integer, Move> moves = MOVES.get(controller);
            if (moves != null) {
                moves.remove(indices[i]);
            }
            if (state.is(Blocks.MOVING_PISTON)) {
                continue;  // a moving piston block is not stored
            }
            view.put(indices[i], state);
            applied++;
        }
        // A restart bumps the revision even with no cells applied.
        if (applied > 0 || restart) {
            bumped(controller);
        }
        // Log a restart, the patch right after one, and every LOG_EVERY-th
        // patch, as long as it applied something.
        boolean reopened = afterRestart;
        // This patch's restart flag is kept for the next call, so the patch right after a restart
        // is also a candidate for logging.
        afterRestart = restart;
        // Because of short-circuiting, packets only counts patches that are neither a restart nor
        // right after one.
        boolean news = restart || reopened || ++packets % LOG_EVERY == 0;
        if (applied > 0 && news && RCConfig.debugLog()) {
            RCConfig.LOGGER.info(
                    "[redstonecircuit] live view of the structure at {}: {} of {} cell(s) {}, {} cell(s) known",
                    controller.toShortString(), applied, indices.length,
                    restart ? "replaced (a whole picture begins)" : "changed", view.size());
        }
    }

    /** The revision of each controller's picture. */
    private static final Map<BlockPos, Integer> REVISIONS = new LinkedHashMap<BlockPos, Integer>(16, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<BlockPos, Integer> eldest) {
            return size() > LIMIT;
        }
    };

    /**
     * One counter serves all controllers and clear() does not reset it, so a new revision is
     * always larger than any earlier one until the int wraps.
     */
    private static int revisions;

    /** The latest revision at {@code controller}, or 0 when none. */
    static int revisionAt(BlockPos controller) {
        Integer revision = REVISIONS.get(controller);
        // Bumps start at 1, so 0 only means the controller has had no bump or was forgotten.
        return revision == null ? 0 : revision;
    }

    /** Gives the controller a new revision number. */
    private static void bumped(BlockPos controller) {
        REVISIONS.put(controller.immutable(), ++revisions);
    }

    /** The state known at {@code index}, or {@code null} when none. */
    @Nullable
    public static BlockState stateAt(BlockPos controller, int index) {
        Map<Integer, BlockState> view = VIEWS.get(controller);
        return view == null ? null : view.get(index);
    }

    /** Whether any cell is known at a controller. */
    public static boolean has(BlockPos controller) {
        Map<Integer, BlockState> view = VIEWS.get(controller);
        return view != null && !view.isEmpty();
    }

    /** Forgets every picture, slide and revision. */
    public static void clear() {
        // The patch counter, the restart flag and the revision counter are kept.
        VIEWS.clear();
        MOVES.clear();
        REVISIONS.clear();
    }

    private StructureLiveViews() {
    }
}
