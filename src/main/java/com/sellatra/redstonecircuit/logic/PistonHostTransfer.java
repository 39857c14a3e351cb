package com.sellatra.redstonecircuit.logic;

import com.sellatra.redstonecircuit.InnerRedstoneInteraction;
import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.carrier.CarrierStore;
import com.sellatra.redstonecircuit.data.HostEntry;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.data.Slot;
import com.sellatra.redstonecircuit.network.HostSync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Carries installed components and sync torch channels along with the blocks
 * a piston moves.
 *
 * <p>Without this, the {@link InnerRedstoneStore} would still hold a moved
 * component under its old position.
 *
 * <p>This only relocates state. The world edits themselves are not touched, so
 * the piston keeps doing what it was always going to do.
 */
public final class PistonHostTransfer {
    /**
     * One planned relocation, resolved against the live store before anything
     * moves.
     *
     * @param from   Source position.
     * @param to     Destination position.
     * @param stored What is taking the hop.
     */
    record Move(BlockPos from, BlockPos to, InnerRedstoneStore.Stored stored) {}

    /** One piston: which dimension it is in, and where it stands. */
    private record PistonKey(ResourceKey<Level> dimension, BlockPos pos) {}

    /** Host changes owed to clients, sent per dimension by {@link #flushDeferred}. */
    private static final Map<ResourceKey<Level>, List<HostEntry>> DEFERRED_MESSAGES = new HashMap<>();
    /** Cells whose neighbourhood is refreshed per dimension by {@link #flushDeferred}. */
    private static final Map<ResourceKey<Level>, Set<BlockPos>> DEFERRED_REFRESH = new HashMap<>();

    /** How many pushes are being carried out right now. */
    private static int moveDepth;
    /**
     * Relocates every installed component across the cells a piston is about
     * to move.
     *
     * @param level     Level the piston sits in.
     * @param pistonPos Where the piston block stands.
     * @param travel    Way the blocks move; nothing happens when {@code null}.
     * @param toPush    Cells whose blocks are about to move.
     */
    public static void blocksAreAboutToMove(Level level, BlockPos pistonPos, Direction travel, List<BlockPos> toPush) {
        if (!(level instanceof ServerLevel serverLevel) || travel == null || toPush == null || toPush.isEmpty()) return;

        InnerRedstoneStore store = InnerRedstoneStore.get(serverLevel);
        List<BlockPos> sources = List.copyOf(toPush);

        // Carriers are told about the move even when the store holds nothing.
        CarrierStore.blocksMovedInStructure(serverLevel, sources, travel);

        if (store.isEmpty()) return;

        Set<BlockPos> leaving = new HashSet<>(sources);

        carrySyncTorchChannels(store, sources, leaving, travel, pistonPos);

        List<Move> moves = new ArrayList<>();
        for (BlockPos from : sources) {
            InnerRedstoneStore.Stored stored = store.peek(from);
            if (stored.isEmpty()) continue;
            BlockPos to = from.relative(travel);
            // A component refused ahead stays, so its cell is not vacated either: look past the ones that move on.
            BlockPos ahead = to;
            while (leaving.contains(ahead) && !store.peek(ahead).isEmpty()) ahead = ahead.relative(travel);

            // A destination that is not being vacated and already holds a
            // component keeps it; the moved component stays where it was.
            if (!leaving.contains(ahead) && !store.peek(ahead).isEmpty()) {
                if (RCConfig.debugLog()) {
                    RCConfig.LOGGER.info(
                        "[redstonecircuit] the piston at {} moves a block into {} from {}, and that cell keeps a component of its own, so the moved block's component stays at {}",
                        pistonPos.toShortString(), to.toShortString(), from.toShortString(), from.toShortString());
                }
                continue;
            }
            moves.add(new Move(from, to, stored));
        }
        if (moves.isEmpty()) return;

        // Every cell comes free before anything lands: one move's destination
        // may be another move's source.
        for (Move m : moves) store.forgetAll(m.from());
        for (Move m : moves) store.put(m.to(), m.stored());

        ResourceKey<Level> dim = serverLevel.dimension();
        DEFERRED_MESSAGES.computeIfAbsent(dim, x -> new ArrayList<>()).addAll(clientMessagesFor(moves).values());
        Set<BlockPos> touched = DEFERRED_REFRESH.computeIfAbsent(dim, x -> new LinkedHashSet<>());
        for (Move m : moves) {
            touched.add(m.from());
            touched.add(m.to());
        }
    }

    /**
     * Moves the channels of every sync torch the moving blocks carry.
     *
     * <p>A torch whose destination already holds a sync torch that stays
     * keeps its channel at its origin. The origins that are left are removed before
     * any destination is written, so one torch's destination being another's
     * origin cannot erase a freshly written channel.
     */
    private static void carrySyncTorchChannels(InnerRedstoneStore store, List<BlockPos> sources, Set<BlockPos> leaving, Direction travel, BlockPos pistonPos) {
        Map<BlockPos, Integer> moving = new LinkedHashMap<>();
        for (BlockPos from : sources) {
            if (!store.hasSyncTorch(from)) continue;
            moving.put(from, store.syncTorchChannelAt(from));
        }
        if (moving.isEmpty()) return;

        Map<BlockPos, Integer> moves = channelMovesFor(moving, leaving, travel, store::hasSyncTorch);
        for (BlockPos from : moving.keySet()) {
            BlockPos to = from.relative(travel);
            if (moves.containsKey(to)) continue;
            if (RCConfig.debugLog()) {
                RCConfig.LOGGER.info(
                    "[redstonecircuit] the piston at {} moves a sync torch into {} from {}, and that cell already holds a sync torch, so the moved torch's channel stays at {}",
                    pistonPos.toShortString(), to.toShortString(), from.toShortString(),
                    from.toShortString());
            }
        }
        for (BlockPos from : moving.keySet()) {
            if (moves.containsKey(from.relative(travel))) store.removeSyncTorch(from);
        }
        for (Map.Entry<BlockPos, Integer> move : moves.entrySet()) {
            store.putSyncTorch(move.getKey(), move.getValue());
        }
    }

    /**
     * The destinations and channels of the sync torches that may move: a
     * destination whose torch stays, because it is not leaving or its own
     * move is refused, refuses the move.
     */
    static Map<BlockPos, Integer> channelMovesFor(Map<BlockPos, Integer> moving, Set<BlockPos> leaving, Direction travel, Predicate<BlockPos> occupied) {
        Map<BlockPos, Integer> out = new LinkedHashMap<>();
        for (Map.Entry<BlockPos, Integer> e : moving.entrySet()) {
            BlockPos to = e.getKey().relative(travel);
            BlockPos ahead = to;
            while (leaving.contains(ahead) && occupied.test(ahead)) ahead = ahead.relative(travel);
            if (!leaving.contains(ahead) && occupied.test(ahead)) continue;
            out.put(to, e.getValue());
        }
        return out;
    }

    /**
     * Sends the deferred host changes for this dimension and refreshes the
     * cells the moves touched.
     *
     * @param level Level the blocks moved in.
     */
    public static void flushDeferred(ServerLevel level) {
        ResourceKey<Level> dim = level.dimension();
        List<HostEntry> messages = DEFERRED_MESSAGES.remove(dim);
        if (messages != null && !messages.isEmpty()) {
            HostSync.broadcast(level, List.copyOf(messages));
        }
        Set<BlockPos> touched = DEFERRED_REFRESH.remove(dim);
        if (touched == null) return;
        for (BlockPos pos : touched) refresh(level, pos);
    }

    /** Marks a push as being carried out. */
    public static void enteredMove() {
        moveDepth++;
    }

    /** Marks a push as finished. */
    public static void leftMove() {
        if (moveDepth > 0) moveDepth--;
    }

    /** Whether a push is being carried out right now. */
    public static boolean insideAMove() {
        return moveDepth > 0;
    }

    /**
     * The host message each move implies: the cell it left is removed, the
     * cell it landed on gets a copy of the slot.
     */
    static Map<BlockPos, HostEntry> clientMessagesFor(List<Move> moves) {
        Map<BlockPos, HostEntry> out = new LinkedHashMap<>();
        for (Move m : moves) out.put(m.from(), HostEntry.removed(m.from()));
        for (Move m : moves) out.put(m.to(),
            new HostEntry(m.to(), m.stored().slot() == null ? null : m.stored().slot().copy()));
        return out;
    }

    /** Re-evaluates one cell and its neighbours and drops cached state about it. */
    private static void refresh(ServerLevel level, BlockPos pos) {
        InnerRedstoneNetwork.markDirtyWithNeighbours(level, pos);
        InnerRedstoneInteraction.notifyNeighbours(level, pos);
        BlockAnswerCache.forget(level, pos);
        ExtenderDeadlines.forget(level, pos);
        WrenchSelection.clearIf(level, pos);
    }

    static void clearForTests() {
        DEFERRED_MESSAGES.clear();
        DEFERRED_REFRESH.clear();
    }
}
