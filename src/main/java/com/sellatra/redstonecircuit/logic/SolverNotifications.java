package com.sellatra.redstonecircuit.logic;

import com.sellatra.redstonecircuit.RCConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Per-dimension sessions around output notifications.
 * <p>
 * {@link #begin} opens a session (or joins the one already open) when
 * {@code solverCoalesceNotifications} is on; while it is open, notified
 * positions are collected and each one is sent once when {@link #end}
 * closes the session. Without a session, {@link #offer} sends right away.
 * <p>
 * All state is static and meant for the server thread only.
 */
public final class SolverNotifications {
    /**
     * Counters of the last ended session.
     *
     * @param rounds        rounds reported by the solve, 0 if none was reported
     * @param recomputes    recomputes reported by the solve
     * @param flushed       positions sent by the final flush plus those sent by
     *                      {@link #flushKeepingOpen}
     * @param ranSolve      whether a solve reported its counts this session
     * @param cascades      cascades counted this session
     * @param capped        whether the cascade budget was exhausted
     */
    public record TickStats(int rounds, int recomputes, int flushed, boolean ranSolve,
                            int cascades, boolean capped) {
        /**
         * What lastStats returns for a dimension where no end has published.
         */
        static TickStats nothing() {
            return new TickStats(0, 0, 0, false, 0, false);
        }
    }

    /** One open session and the consumer its notifications are flushed to. */
    public static final class Session {
        private final Consumer<BlockPos> flush;
        private final boolean coalesce;
        /** Insertion order: positions are flushed in the order they were first queued. */
        private final Set<BlockPos> pending = new LinkedHashSet<>();
        private int sent;
        /** Positions handed over by {@link #flushKeepingOpen}; folded into {@link TickStats#flushed}. */
        private int sentKeepingOpen;
        private int cascades;
        private boolean capped;
        private int rounds;
        private int recomputes;
        private boolean ended;
        /** True once {@link #note} reported this session's counts. */
        private boolean noted;

        Session(Consumer<BlockPos> flush, boolean coalesce) {
            this.flush = flush;
            this.coalesce = coalesce;
        }

        /** Record the solve counts of this session. */
        void note(int rounds, int recomputes) {
            // Negative counts are stored as 0.
            this.rounds = Math.max(0, rounds);
            this.recomputes = Math.max(0, recomputes);
            this.noted = true;
        }

        public boolean ended() {
            return ended;
        }

        /** Sends the position now, or holds it for the flush when coalescing. */
        public void notify(BlockPos pos) {
            if (pos == null) {
                return;
            }
            // open creates sessions with coalesce true. A non-coalescing session sends at once and
            // counts the send.
            if (!coalesce) {
                sent++;
                flush.accept(pos);
                return;
            }
            // A set, so a position queued twice before the flush is sent once. immutable() stops a
            // caller reusing a mutable position from changing a queued key.
            pending.add(pos.immutable());
        }

        /** Positions waiting for the flush. */
        public int pendingCount() {
            return pending.size();
        }

        /** Counts one more cascade. */
        void noteCascade() {
            cascades++;
        }

        /** Marks the cascade budget as exhausted. */
        void noteCascadeCapped() {
            capped = true;
        }

        /** Whether notifications are held for a later flush. */
        public boolean coalescing() {
            return coalesce;
        }

        /** Sends every pending position and returns how many were sent. */
        private int flushPending() {
            if (pending.isEmpty()) {
                return 0;
            }
            // Snapshot then clear, so positions queued while flushing wait for the next flush.
            List<BlockPos> due = new ArrayList<>(pending);
            pending.clear();
            for (BlockPos pos : due) {
                // sent counts every hand-off, immediate or flushed.
                sent++;
                flush.accept(pos);
            }
            return due.size();
        }
    }

    // All maps are keyed by the dimension's ResourceKey rather than the level object.

    /** At most one open session per dimension. */
    private static final Map<ResourceKey<Level>, Session> OPEN = new HashMap<>();

    /** Counters of the last ended session per dimension. */
    private static final Map<ResourceKey<Level>, TickStats> LAST = new HashMap<>();
    /** The current structure pass per dimension. */
    private static final Map<ResourceKey<Level>, StructurePass> STRUCTURE = new HashMap<>();

    /**
     * One tick's structure-neighbour notifications for a dimension; each
     * position is notified at most once per pass.
     */
    public static final class StructurePass {
        private final long tick;
        private final Consumer<BlockPos> notify;
        private final Set<BlockPos> sent = new LinkedHashSet<>();

        StructurePass(long tick, Consumer<BlockPos> notify) {
            this.tick = tick;
            this.notify = notify;
        }

        public long tick() {
            return tick;
        }

        public boolean notify(BlockPos structurePos) {
            // add returns false for a repeat, so the consumer runs once per position per pass. A
            // null position returns false.
            if (structurePos != null && sent.add(structurePos.immutable())) {
                notify.accept(structurePos);
                return true;
            }
            return false;
        }

        public int sent() {
            return sent.size();
        }
    }

    private SolverNotifications() {
    }

    /**
     * Opens or joins the level's session, flushing through
     * {@link InnerRedstoneNetwork#notifyOutputChangedNow}. Null when
     * coalescing is off.
     */
    @Nullable
    public static Session begin(ServerLevel level) {
        return begin(level, pos -> InnerRedstoneNetwork.notifyOutputChangedNow(level, pos));
    }

    @Nullable
    public static Session begin(ServerLevel level, Consumer<BlockPos> flush) {
        if (level == null) {
            return null;
        }
        return open(level.dimension(), flush);
    }

    /** The session already open for a dimension, if any. */
    @Nullable
    static Session open(ResourceKey<Level> dimension) {
        return dimension == null ? null : OPEN.get(dimension);
    }

    @Nullable
    static Session open(ResourceKey<Level> dimension, Consumer<BlockPos> flush) {
        // With coalescing off there is no session, and offer sends at once.
        if (dimension == null || flush == null || !RCConfig.solverCoalesceNotifications()) {
            return null;
        }
        Session existing = OPEN.get(dimension);
        // Joining returns the open session as it is; the flush consumer passed in this call is not
        // used.
        if (existing != null) {
            return existing;
        }
        Session buffer = new Session(flush, true);
        OPEN.put(dimension, buffer);
        return buffer;
    }

    /**
     * Flush every pending position, close the session, and publish its counters.
     *
     * @return the positions sent by this final flush
     */
    public static int end(@Nullable ServerLevel level) {
        if (level == null) {
            return 0;
        }
        return end(level.dimension(), level.getGameTime());
    }

    public static int end(ResourceKey<Level> dimension, long gameTime) {
        // Removed before flushing, so offer calls made from inside the flush consumer find no
        // session and send at once rather than queuing on a closing session.
        Session buffer = dimension == null ? null : OPEN.remove(dimension);
        // With no open session nothing is published, and LAST keeps the previous session's stats.
        if (buffer == null) {
            return 0;
        }
        int flushed = buffer.flushPending();
        buffer.ended = true;
        // The published count covers this flush and every earlier flushKeepingOpen.
        LAST.put(dimension, new TickStats(buffer.rounds, buffer.recomputes,
                flushed + buffer.sentKeepingOpen, buffer.noted,
                buffer.cascades, buffer.capped));
        return flushed;
    }

    /**
     * Send the pending notifications now without closing the session.
     * 0 when no session is open.
     */
    public static int flushKeepingOpen(@Nullable ServerLevel level) {
        return level == null ? 0 : flushKeepingOpen(level.dimension());
    }

    public static int flushKeepingOpen(@Nullable ResourceKey<Level> dimension) {
        Session buffer = dimension == null ? null : OPEN.get(dimension);
        if (buffer == null || buffer.ended) {
            return 0;
        }
        int flushed = buffer.flushPending();
        // Tracked apart from the final flush so TickStats.flushed covers both: 3 sent here and 2
        // at end publish 5.
        buffer.sentKeepingOpen += flushed;
        return flushed;
    }

    /** Positions queued but not yet flushed in this dimension. */
    public static int pendingCount(@Nullable ServerLevel level) {
        return level == null ? 0 : pendingCount(level.dimension());
    }

    public static int pendingCount(@Nullable ResourceKey<Level> dimension) {
        Session buffer = dimension == null ? null : OPEN.get(dimension);
        return buffer == null || buffer.ended ? 0 : buffer.pendingCount();
    }

    /**
     * Queue a notification on the session open for {@code level}, or send it
     * right away if there is none.
     */
    public static void offer(@Nullable ServerLevel level, @Nullable BlockPos pos) {
        if (level == null) {
            return;
        }
        if (pos == null) {
            return;
        }
        Session buffer = OPEN.get(level.dimension());
        if (buffer == null) {
            InnerRedstoneNetwork.notifyOutputChangedNow(level, pos);
            return;
        }
        buffer.notify(pos);
    }

    /** The counters written by the most recent {@link #end} for {@code dimension}. */
    public static TickStats lastStats(@Nullable ResourceKey<Level> dimension) {
        if (dimension == null) {
            return TickStats.nothing();
        }
        TickStats stats = LAST.get(dimension);
        return stats == null ? TickStats.nothing() : stats;
    }

    public static TickStats lastStats(@Nullable ServerLevel level) {
        return level == null ? TickStats.nothing() : lastStats(level.dimension());
    }

    /**
     * Drop everything recorded for a dimension: an open session, the last stats and
     * its structure pass.
     */
    public static void clear(ResourceKey<Level> dimension) {
        if (dimension == null) {
            return;
        }
        // Removing the open session drops its pending positions without sending them.
        OPEN.remove(dimension);
        LAST.remove(dimension);
        STRUCTURE.remove(dimension);
    }

    /** Drops every dimension's state. */
    public static void clearAll() {
        OPEN.clear();
        LAST.clear();
        STRUCTURE.clear();
    }

    /**
     * The level's structure pass for the current tick, created when both
     * {@code solverCoalesceNotifications} and
     * {@code carrierNotifyStructureNeighbours} are on; null otherwise.
     */
    @Nullable
    public static StructurePass structurePass(@Nullable ServerLevel level,
                                              @Nullable Consumer<BlockPos> notify) {
        if (level == null) {
            return null;
        }
        return structurePass(level.dimension(), level.getGameTime(), notify,
                RCConfig.solverCoalesceNotifications()
                        && RCConfig.carrierNotifyStructureNeighbours());
    }

    @Nullable
    public static StructurePass structurePass(@Nullable ResourceKey<Level> dimension,
                                               long tick,
                                               @Nullable Consumer<BlockPos> notify,
                                               boolean explicitlyEnabled) {
        if (dimension == null || notify == null || !explicitlyEnabled) {
            return null;
        }
        StructurePass existing = STRUCTURE.get(dimension);
        // A pass is reused only within its tick, and keeps its first notify consumer. A new tick
        // replaces it, so its sent set starts empty again.
        if (existing != null && existing.tick() == tick) {
            return existing;
        }
        StructurePass pass = new StructurePass(tick, notify);
        STRUCTURE.put(dimension, pass);
        return pass;
    }

    /**
     * Ends the dimension's session and discards the stats it published.
     */
    static void finish(ResourceKey<Level> dimension) {
        // Pending positions are still sent through the session's consumer before it closes.
        end(dimension, 0L);
        // With the stats gone, lastStats returns nothing() here, so SolverLog counts no solve for
        // this dimension.
        LAST.remove(dimension);
    }
}
