package com.sellatra.redstonecircuit.blueprint;

import com.sellatra.redstonecircuit.HostRules;
import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.block.ClockBlock;
import com.sellatra.redstonecircuit.block.ExtenderBlock;
import com.sellatra.redstonecircuit.data.ComponentType;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.data.Slot;
import com.sellatra.redstonecircuit.logic.ClockRule;
import com.sellatra.redstonecircuit.logic.ExtenderRule;
import com.sellatra.redstonecircuit.logic.InnerRedstoneNetwork;
import com.sellatra.redstonecircuit.network.HostSync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * Puts back the circuitry a blueprint holds.
 *
 * <p>Component settings are not written when a blueprint is placed. They wait, per dimension and
 * per anchor, until a block appears at their position ({@link #settle}) or the placement is
 * finished ({@link #finish}).
 *
 * <p>Three things are kept in memory: the waiting entries themselves ({@link #PENDING}), which
 * cannon position is placing which blueprint ({@link #AWAITING_LAST}), and which captured sync
 * channel was given which fresh channel ({@link #FRESH_CHANNELS}).
 */
public final class BlueprintRestore {

    private static final Object LOCK = new Object();

    private static final Map<ResourceKey<Level>, List<Pending>> PENDING = new HashMap<>();

    /** Cannon position → anchor of the blueprint it is placing. */
    private static final Map<ResourceKey<Level>, Map<BlockPos, BlockPos>> AWAITING_LAST = new HashMap<>();

    /** The sync channel captured in a blueprint → the fresh channel allocated for it. */
    private static final Map<ResourceKey<Level>, Map<Integer, Integer>> FRESH_CHANNELS = new HashMap<>();

    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    /** Most waiting blueprints one dimension may hold; the oldest ones are dropped. */
    static final int MAX_PENDING_PER_DIMENSION = 8;

    private BlueprintRestore() {
    }

    /** One blueprint placed somewhere: its anchor and what is still owed. */
    private static final class Pending {
        final BlockPos anchor;
        final Map<BlockPos, Slot> nodes;
        final Map<BlockPos, ClockRule.Setting> clocks;
        final Map<BlockPos, ExtenderRule.Setting> extenders;

        Pending(BlockPos anchor, BlueprintPlacement.Budget budget) {
            this.anchor = anchor;
            this.nodes = new LinkedHashMap<>(budget.nodes());
            this.clocks = new LinkedHashMap<>(budget.clocks());
            this.extenders = new LinkedHashMap<>(budget.extenders());
        }

        int size() {
            return nodes.size() + clocks.size() + extenders.size();
        }

        boolean isEmpty() {
            return nodes.isEmpty() && clocks.isEmpty() && extenders.isEmpty();
        }
    }

    /** Hand over a blueprint to wait for its blocks. */
    public static void remember(ResourceKey<Level> dimension, BlockPos anchor, BlueprintPlacement.Budget budget) {
        // An empty budget is never stored, so every stored blueprint starts with at least one
        // entry.
        if (dimension == null || anchor == null || budget == null || budget.isEmpty()) {
            return;
        }
        // LOCK guards PENDING and AWAITING_LAST, which are plain HashMaps.
        synchronized (LOCK) {
            List<Pending> list = PENDING.computeIfAbsent(dimension, d -> new ArrayList<>());
            // A new placement at the same anchor replaces the old one.
            list.removeIf(p -> p.anchor.equals(anchor));
            // Entries are appended at the end, so index 0 is the oldest. The check uses >= because
            // the new entry is added after the loop: with 8 waiting, a ninth evicts one first.
            while (list.size() >= MAX_PENDING_PER_DIMENSION) {
                Pending oldest = list.remove(0);
                // Dropped, not restored.
                report("evicted", "a blueprint at " + oldest.anchor.toShortString()
                        + " stopped landing with " + oldest.size() + " component(s) still waiting");
            }
            list.add(new Pending(anchor, budget));
        }
    }

    /**
     * A block has just appeared at this position.
     *
     * <p>Each kind is checked against the block now standing there: a node needs a host, a clock
     * setting a clock block and an extender setting an extender block.
     */
    public static void settle(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return;
        }
        try {
            Slot slot = null;
            ClockRule.Setting clock = null;
            ExtenderRule.Setting extender = null;
            boolean landed;

            synchronized (LOCK) {
                List<Pending> list = PENDING.get(level.dimension());
                if (list == null) {
                    return;
                }
                // Removed from every set, but only the first set carrying this position is written.
                for (Pending pending : list) {
                    Slot s = pending.nodes.remove(pos);
                    ClockRule.Setting c = pending.clocks.remove(pos);
                    ExtenderRule.Setting e = pending.extenders.remove(pos);
                    // Once any kind has been taken from one blueprint, entries at this position in
                    // later blueprints are still removed but discarded, never written.
                    if (slot == null && clock == null && extender == null) {
                        slot = s;
                        clock = c;
                        extender = e;
                    }
                }

                int before = list.size();
                prune(level.dimension(), list);
                // True only when at least one blueprint became empty and was pruned, so sync
                // groups are broadcast once per completed blueprint rather than once per block.
                landed = list.size() < before;
            }

            // The writes run outside LOCK. By now the entries are already gone from PENDING, so a
            // refused or failed write loses that setting for good.
            if (slot != null) {
                if (hostAccepts(level, pos)) {
                    writeNode(level, pos, slot);
                } else {
                    report("refused-node", "a component was not put back at " + pos.toShortString()
                            + ": that block cannot hold one");
                }
            }
            if (clock != null) {
                if (blockAt(level, pos) instanceof ClockBlock) {
                    writeClock(level, pos, clock);
                } else {
                    report("refused-clock", "a clock's settings were not put back at " + pos.toShortString()
                            + ": no clock stands there");
                }
            }
            if (extender != null) {
                if (blockAt(level, pos) instanceof ExtenderBlock) {
                    writeExtender(level, pos, extender);
                } else {
                    report("refused-extender", "an extender's settings were not put back at " + pos.toShortString()
                            + ": no extender stands there");
                }
            }

            if (landed) {
                HostSync.broadcastSyncGroups(level);
            }
        } catch (RuntimeException e) {
            // Entries already removed under LOCK are not put back after a failure.
            report("settle", "a component could not be put back at " + pos.toShortString() + ": " + e);
        }
    }

    /**
     * Finish the blueprint at this anchor: write whatever can be written now and drop the rest.
     *
     * <p>Only this blueprint's own entries are swept.
     */
    public static void finish(ServerLevel level, BlockPos anchor) {
        if (level == null || anchor == null) {
            return;
        }
        try {
            int left;
            synchronized (LOCK) {
                List<Pending> list = PENDING.get(level.dimension());
                if (list == null) {
                    return;
                }
                Pending pending = null;
                for (Pending candidate : list) {
                    if (candidate.anchor.equals(anchor)) {
                        pending = candidate;
                        break;
                    }
                }
                if (pending == null) {
                    return;
                }

                // Unlike settle, the sweep writes to the level while LOCK is held.
                sweep(level, pending);
                // Entries whose block never appeared; they are discarded along with the blueprint
                // below.
                left = pending.size();

                list.remove(pending);
                prune(level.dimension(), list);
            }
            if (left > 0) {
                report("unsent", "a blueprint at " + anchor.toShortString() + " left " + left
                        + " component(s) with no block to live in");
            }
        } catch (RuntimeException e) {
            report("finish", "a blueprint at " + anchor.toShortString() + " could not be settled: " + e);
        }
    }

    /** Tie a cannon position to the anchor of the blueprint it is placing. */
    public static void markFinal(ResourceKey<Level> dimension, BlockPos cannon, BlockPos anchor) {
        if (dimension == null || cannon == null || anchor == null) {
            return;
        }
        synchronized (LOCK) {
            AWAITING_LAST.computeIfAbsent(dimension, d -> new HashMap<>()).put(cannon, anchor);
        }
    }

    /** Which blueprint anchor this cannon was tied to, once only. */
    @Nullable
    public static BlockPos takeFinal(ResourceKey<Level> dimension, BlockPos cannon) {
        if (dimension == null || cannon == null) {
            return null;
        }
        synchronized (LOCK) {
            Map<BlockPos, BlockPos> marks = AWAITING_LAST.get(dimension);
            if (marks == null) {
                return null;
            }
            // Removing the mark makes each tie answerable once. An emptied inner map is dropped so
            // that a missing dimension means no marks.
            BlockPos anchor = marks.remove(cannon);
            if (marks.isEmpty()) {
                AWAITING_LAST.remove(dimension);
            }
            return anchor;
        }
    }

    private static void sweep(ServerLevel level, Pending pending) {
        // Iterate over a copy because entries are removed from the map inside the loop.
        for (Map.Entry<BlockPos, Slot> entry : new ArrayList<>(pending.nodes.entrySet())) {
            if (hostAccepts(level, entry.getKey())) {
                pending.nodes.remove(entry.getKey());
                writeNode(level, entry.getKey(), entry.getValue());
            }
        }
        for (Map.Entry<BlockPos, ClockRule.Setting> entry : new ArrayList<>(pending.clocks.entrySet())) {
            if (blockAt(level, entry.getKey()) instanceof ClockBlock) {
                pending.clocks.remove(entry.getKey());
                writeClock(level, entry.getKey(), entry.getValue());
            }
        }
        for (Map.Entry<BlockPos, ExtenderRule.Setting> entry : new ArrayList<>(pending.extenders.entrySet())) {
            if (blockAt(level, entry.getKey()) instanceof ExtenderBlock) {
                pending.extenders.remove(entry.getKey());
                writeExtender(level, entry.getKey(), entry.getValue());
            }
        }
        // Broadcast only when every entry of this blueprint has been written.
        if (pending.isEmpty()) {
            HostSync.broadcastSyncGroups(level);
        }
    }

    /**
     * A fresh channel for a sync torch that carried {@code captured}.
     *
     * <p>The mapping is remembered per dimension, so every torch that shared a captured channel
     * gets the same fresh one. Channels of zero or less are kept as they are.
     */
    static int freshChannel(InnerRedstoneStore store, ResourceKey<Level> dimension, int captured) {
        // Zero or negative channels are passed through and never allocate or record a mapping.
        if (captured <= 0) {
            return captured;
        }
        Map<Integer, Integer> map = FRESH_CHANNELS.computeIfAbsent(dimension, key -> new HashMap<>());
        Integer existing = map.get(captured);
        // The first torch carrying a captured channel allocates; later torches reuse that channel.
        // If captured 5 is first given 12, every later torch with 5 also gets 12.
        if (existing == null) {
            existing = store.allocateSyncChannel();
            map.put(captured, existing);
        }
        return existing;
    }

    /** Forget a dimension's channel mappings. */
    public static void forgetChannels(ResourceKey<Level> dimension) {
        // After this, the next placement allocates new channels even for captured channels that
        // were seen before.
        FRESH_CHANNELS.remove(dimension);
    }

    private static void writeNode(ServerLevel level, BlockPos pos, Slot slot) {
        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        Slot written = slot;
        // Only sync torches get their channel rewritten; the copy carries the new channel, while
        // the pending slot still holds the captured one.
        if (slot.type == ComponentType.SYNC_TORCH) {
            written = slot.copy();
            written.syncGroup = freshChannel(store, level.dimension(), slot.syncGroup);
        }
        // The slot is stored and marked dirty before it is broadcast to clients and the neighbours
        // are re-evaluated.
        store.getOrCreate(pos).setSlot(written);
        store.markDirty();
        HostSync.broadcast(level, pos, written);
        InnerRedstoneNetwork.markDirtyWithNeighbours(level, pos);
    }

    private static void writeClock(ServerLevel level, BlockPos pos, ClockRule.Setting setting) {
        InnerRedstoneStore.get(level).putClock(pos, setting);
        InnerRedstoneNetwork.markDirtyWithNeighbours(level, pos);
    }

    private static void writeExtender(ServerLevel level, BlockPos pos, ExtenderRule.Setting setting) {
        InnerRedstoneStore.get(level).putExtender(pos, setting);
        InnerRedstoneNetwork.markDirtyWithNeighbours(level, pos);
    }

    /** Whether the block at {@code pos} may hold a component: a valid host, or with validation off anything but air. */
    public static boolean hostAccepts(ServerLevel level, BlockPos pos) {
        if (RCConfig.validateHosts()) {
            return HostRules.isValidHost(level, pos);
        }
        return !level.getBlockState(pos).isAir();
    }

    private static Block blockAt(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).getBlock();
    }

    /**
     * Callers hold LOCK. Empty blueprints are removed, and an empty list drops the dimension, so a
     * null lookup in PENDING means nothing is waiting.
     */
    private static void prune(ResourceKey<Level> dimension, List<Pending> list) {
        list.removeIf(Pending::isEmpty);
        if (list.isEmpty()) {
            PENDING.remove(dimension);
        }
    }

    /** Components still waiting in a dimension, across every blueprint not yet swept. */
    public static int pending(ResourceKey<Level> dimension) {
        synchronized (LOCK) {
            List<Pending> list = PENDING.get(dimension);
            if (list == null) {
                return 0;
            }
            int total = 0;
            for (Pending pending : list) {
                total += pending.size();
            }
            return total;
        }
    }

    /** Drop everything waiting for a dimension, and its cannon marks. */
    public static void forgetAll(ResourceKey<Level> dimension) {
        synchronized (LOCK) {
            PENDING.remove(dimension);
            AWAITING_LAST.remove(dimension);
        }
    }

    /** Logged once per key rather than once per component. */
    private static void report(String key, String message) {
        // WARNED is never cleared, so each key logs at most once for the whole run; a second
        // eviction, for example, is silent.
        if (WARNED.add(key)) {
            RCConfig.LOGGER.warn("[redstonecircuit] blueprint placement: {}", message);
        }
    }

}
