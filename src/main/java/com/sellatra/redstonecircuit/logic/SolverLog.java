package com.sellatra.redstonecircuit.logic;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.carrier.CarriedHostIndex;
import com.sellatra.redstonecircuit.carrier.CarrierId;
import com.sellatra.redstonecircuit.carrier.CarrierProjection;
import com.sellatra.redstonecircuit.carrier.CarrierStore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * Solver logging behind {@code RCConfig.debugLog()}: spin warnings for hosts
 * recomputed too often in one tick, and one summary per window of
 * {@link #SUMMARY_WINDOW_TICKS} ticks that had activity.
 * <p>
 * All state is static and meant for the server thread only.
 */
public final class SolverLog {
    /** Ticks per summary window. 20 ticks = about one summary per second. */
    public static final int SUMMARY_WINDOW_TICKS = 20;

    /** Distinct hosts tracked per map for the busiest-position lines. */
    public static final int MAX_TRACKED_HOSTS = 32;

    /** Spin warnings are emitted for at most this many hosts per tick. */
    public static final int MAX_SPIN_WARNINGS_PER_TICK = 4;

    // --- window counters -----------------------------------------------------
    private static int changes;
    /**
     * Capped at MAX_TRACKED_HOSTS like windowPerHost, so the summary's host count never exceeds 32
     * even when more hosts changed.
     */
    private static final Map<BlockPos, Integer> changeHosts = new LinkedHashMap<>();
    private static int recomputes;
    private static final Map<BlockPos, Integer> windowPerHost = new LinkedHashMap<>();
    /**
     * Counts recomputes, not hosts: each recompute of a new host after the window map is full adds
     * one.
     */
    private static int pooledHosts;
    private static int componentChanges;

    // --- this tick (spin detection) -------------------------------------------
    private static final Map<BlockPos, Integer> tickPerHost = new LinkedHashMap<>();

    // --- window -------------------------------------------------------------
    private static int windowTicks;

    // --- solve convergence, this window ---------------------------------------
    private static int windowRounds;
    private static int windowSolves;
    private static int windowNotifications;
    private static int windowCascades;
    private static int windowCapped;

    // --- the most recent tick's convergence -----------------------------------
    private static int roundsThisTick;
    /**
     * These two survive resetWindow. Only clear() and the next recordConvergence with a level
     * overwrite them.
     */
    private static int solvesThisTick;

    /**
     * The last tick already flushed, so flushing the same tick twice emits its
     * lines only once.
     */
    private static long lastFlushedTick = Long.MIN_VALUE;

    private SolverLog() {
    }

    /** Per-step detail: off unless both {@code debugLog} and {@code verboseSolverLog} are on. */
    public static boolean verbose() {
        return RCConfig.debugLog() && RCConfig.verboseSolverLog();
    }

    /** Counts a change on a host. */
    public static void change(@Nullable BlockPos host) {
        // Checked on every call, so turning debugLog off mid-window just stops counting. Counts
        // already taken stay until the window ends or clear().
        if (!RCConfig.debugLog()) {
            return;
        }
        changes++;
        count(changeHosts, host);
    }

    /** Counts a recompute of a host, for this tick and for the window. */
    public static void recompute(@Nullable BlockPos seed) {
        if (!RCConfig.debugLog()) {
            return;
        }
        recomputes++;
        // A null seed still adds to recomputes but to no host.
        count(tickPerHost, seed);
        // count returns false only for a new host once the window map is full. tickPerHost has the
        // same cap, checked separately.
        if (!count(windowPerHost, seed)) {
            pooledHosts++;
        }
    }

    /** Counts a component change. */
    public static void componentChanged() {
        if (!RCConfig.debugLog()) {
            return;
        }
        componentChanges++;
    }

    /**
     * Ends a tick: collects its spin warnings and, once the window is full,
     * the summary.
     *
     * @return the lines produced for this tick
     */
    public static List<String> tickEnd(@Nullable ServerLevel level) {
        // With no level the tick is 0, the same key flush uses for null-level calls.
        return tickEnd(level == null ? 0L : level.getGameTime(), level);
    }

    /**
     * The same, keyed to a game time. The level may be null; it is then not
     * used for carrier lookups or convergence stats.
     */
    static List<String> tickEnd(long tick, @Nullable ServerLevel level) {
        List<String> out = new ArrayList<>();
        if (!RCConfig.debugLog()) {
            // Cleared even when logging is off, so counts from before a toggle cannot reach a
            // later tick's spin check.
            tickPerHost.clear();
            return out;
        }

        // Counts only ticks ended while debugLog is on, so a window is 20 logged ticks, not 20
        // game ticks.
        windowTicks++;
        // finally lets the next tick's spin detection start from zero even if building the
        // warnings throws.
        try {
            out.addAll(spinWarnings(level, tick));
        } finally {
            tickPerHost.clear();
        }

        // Runs before the window check, so this tick's solve is included in the summary it may
        // close.
        recordConvergence(level);

        // The 20th logged tick closes the window. The reset happens even when no summary line was
        // written.
        if (windowTicks >= SUMMARY_WINDOW_TICKS) {
            if (anythingCounted() || windowSolves > 0) {
                out.add(summary());
            }
            resetWindow();
        }
        return out;
    }

    /**
     * Count the last solve stats of the level into the convergence window,
     * once per tick end.
     */
    static void recordConvergence(@Nullable ServerLevel level) {
        // Without a level, the last-tick values keep whatever the previous call left.
        if (level == null) {
            return;
        }
        SolverNotifications.TickStats stats = SolverNotifications.lastStats(level);
        roundsThisTick = stats.ranSolve() ? stats.rounds() : 0;
        solvesThisTick = stats.ranSolve() ? 1 : 0;
        if (!stats.ranSolve()) {
            return;
        }
        windowRounds += stats.rounds();
        windowSolves++;
        windowNotifications += stats.flushed();
        windowCascades += stats.cascades();
        if (stats.capped()) {
            windowCapped++;
        }
    }

    /**
     * Ends the level's current tick and logs its lines. A tick already flushed
     * is skipped; with no level the tick is not claimed.
     */
    public static void flush(@Nullable ServerLevel level) {
        long tick = level == null ? 0L : level.getGameTime();
        // claimTick is consulted only with a level, so null-level flushes always run tickEnd and
        // never move lastFlushedTick.
        if (level != null && !claimTick(tick)) {
            return; // already emitted this tick
        }
        for (String line : tickEnd(tick, level)) {
            RCConfig.LOGGER.info("{}", line);
        }
    }

    /**
     * Idempotency guard for flush: true the first time a tick is claimed.
     */
    static boolean claimTick(long tick) {
        // One value is shared by every level, so a second level flushing at the same game time is
        // skipped. Only equality is checked, so returning to an earlier tick claims it again.
        if (tick == lastFlushedTick) {
            return false;
        }
        lastFlushedTick = tick;
        return true;
    }

    private static List<String> spinWarnings(@Nullable ServerLevel level, long tick) {
        List<String> out = new ArrayList<>();
        if (tickPerHost.isEmpty()) {
            return out;
        }
        int threshold = RCConfig.solverSpinWarnPerTick();
        // Sorted by count so the warnings name the worst hosts first.
        List<Map.Entry<BlockPos, Integer>> worst = new ArrayList<>(tickPerHost.entrySet());
        // Descending order lets the loop stop at the first host at or under the threshold.
        worst.sort(Comparator.comparingInt((Map.Entry<BlockPos, Integer> e) -> e.getValue()).reversed());
        int written = 0;
        for (Map.Entry<BlockPos, Integer> entry : worst) {
            // The test is strictly above: with threshold 8, a host recomputed 8 times is not named
            // and one recomputed 9 times is.
            if (entry.getValue() <= threshold) {
                break;
            }
            if (written >= MAX_SPIN_WARNINGS_PER_TICK) {
                out.add("[redstonecircuit] solver spin: " + (worst.size() - written)
                        + " more host(s) were recomputed more than " + threshold
                        + " time(s) in this tick; only the worst " + MAX_SPIN_WARNINGS_PER_TICK
                        + " are named (see the 'solver:' summary for the totals)");
                break;
            }
            written++;
            BlockPos pos = entry.getKey();
            out.add("[redstonecircuit] solver spin: host " + pos.toShortString()
                    + " was recomputed " + String.valueOf(entry.getValue()) + " time(s) in one tick"
                    + " (tick=" + tick + ", threshold=" + threshold + ")"
                    + structureOf(level, pos)
                    + " - the solver is being re-fed by its own neighbour notifications inside one tick,"
                    + " which is a defect rather than a slow machine; the per-step lines are behind"
                    + " verboseSolverLog, and this summary is not");
        }
        return out;
    }

    /**
     * Where a host sits in the carrier model, when it sits on one; empty
     * otherwise.
     */
    private static String structureOf(@Nullable ServerLevel level, @Nullable BlockPos pos) {
        try {
            // Lookups run in order: a projected host, then the carrier holding the position, then
            // a structure's own local coordinate. The first hit wins.
            if (level == null || pos == null || !CarrierStore.isActive()) {
                return "";
            }
            CarrierProjection.ProjectedHost projected = CarrierStore.projectedHostAt(level, pos);
            if (projected != null) {
                return " carrier=" + projected.carrier().shortId()
                        + " local=" + projected.localPos().toShortString();
            }
            // Not projected: ask the index whether a carrier holds this position.
            CarriedHostIndex index = CarrierStore.indexOf(level);
            if (index == null) {
                return "";
            }
            CarrierId holder = index.carrierHolding(pos);
            if (holder != null) {
                return " carrier=" + holder.shortId() + " local=this position is where it was picked up";
            }
            // The position may also coincide with a structure's own local coordinate.
            CarrierStore.LocalScan scan = CarrierStore.scanLocalCoordinate(index, pos);
            if (scan.records().isEmpty()) {
                return "";
            }
            // Only the first record is named, even when several structures share the coordinate.
            CarrierStore.LocalRecord record = scan.records().get(0);
            return " carrier=" + record.carrier().shortId()
                    + " local=" + record.host().localPos().toShortString()
                    + " (this position IS that structure's own coordinate)";
        } catch (RuntimeException | LinkageError unreadable) {
            // A diagnostic must never stop logging.
            return "";
        }
    }

    private static String summary() {
        // The host with the most recomputes; on a tie the first counted wins.
        BlockPos worst = null;
        // Starting at 0 with a strict > keeps the first-inserted host on ties, since LinkedHashMap
        // iterates in insertion order.
        int worstCount = 0;
        for (Map.Entry<BlockPos, Integer> e : windowPerHost.entrySet()) {
            if (e.getValue() > worstCount) {
                worst = e.getKey();
                worstCount = e.getValue();
            }
        }
        StringBuilder sb = new StringBuilder("[redstonecircuit] solver: ")
                .append(changes).append(" change(s) on ").append(changeHosts.size()).append(" host(s), ")
                .append(recomputes).append(" recompute(s), ")
                .append(componentChanges).append(" component change(s) in the last ")
                .append(windowTicks).append(" tick(s)");
        if (worst != null) {
            sb.append(" (worst host=").append(worst.toShortString())
                    .append(" at ").append(worstCount).append(" recompute(s) in the window)");
        }
        // This guard also keeps the rounds/solve division off zero.
        if (windowSolves > 0) {
            // Locale.ROOT keeps a '.' decimal separator whatever the server locale; 7 rounds over
            // 2 solves prints 3.50.
            sb.append("; convergence: ").append(windowSolves).append(" solve(s), ")
                    .append(windowRounds).append(" round(s) = ")
                    .append(String.format(Locale.ROOT, "%.2f", (double) windowRounds / windowSolves))
                    .append(" round(s)/solve, ")
                    .append(windowNotifications).append(" notification(s) sent")
                    .append(" (solverCoalesceNotifications=").append(RCConfig.solverCoalesceNotifications())
                    .append(", ").append(windowCascades).append(" cascade(s)")
                    .append(" - one settle pass plus the flush inside the tick,")
                    .append(" budget exhausted in ")
                    .append(windowCapped).append(" of ").append(windowSolves)
                    .append(" solve(s))");
        }
        if (pooledHosts > 0) {
            sb.append(" (").append(pooledHosts).append(" recompute(s) were on hosts beyond the first ")
                    .append(MAX_TRACKED_HOSTS).append(" counted)");
        }
        String carrierReads = SignalReadTrace.describe();
        if (!carrierReads.isEmpty()) {
            sb.append("; ").append(carrierReads);
        }
        sb.append("; the per-step lines are behind verboseSolverLog");
        return sb.toString();
    }

    /**
     * windowSolves is checked separately at the call site. This covers only the counters fed by
     * change, recompute and componentChanged.
     */
    private static boolean anythingCounted() {
        return changes > 0 || recomputes > 0 || componentChanges > 0;
    }

    /** @return true when the host was tracked (or there was nothing to track), false when it overflowed the cap. */
    private static boolean count(Map<BlockPos, Integer> map, @Nullable BlockPos pos) {
        // Null counts as tracked, so the caller does not add it to pooledHosts.
        if (pos == null) {
            return true;
        }
        // BlockPos equality is by coordinates, so lookup by a mutable position finds its entry.
        // Only the stored key needs to be immutable.
        Integer prev = map.get(pos);
        if (prev != null) {
            map.put(pos, prev + 1);
            return true;
        }
        if (map.size() >= MAX_TRACKED_HOSTS) {
            return false;
        }
        // immutable() keeps a mutable position changed later by its caller from shifting the key.
        map.put(pos.immutable(), 1);
        return true;
    }

    /**
     * Leaves roundsThisTick, solvesThisTick, lastFlushedTick and tickPerHost alone; clear() resets
     * those too.
     */
    private static void resetWindow() {
        changes = 0;
        recomputes = 0;
        componentChanges = 0;
        pooledHosts = 0;
        windowTicks = 0;
        windowRounds = 0;
        windowSolves = 0;
        windowNotifications = 0;
        windowCascades = 0;
        windowCapped = 0;
        changeHosts.clear();
        windowPerHost.clear();
    }

    /** Rounds of the most recent tick's solve; 0 if none ran. */
    public static int roundsInLastTick() {
        return roundsThisTick;
    }

    /** Solve passes in the most recent tick; 0 if none ran. */
    public static int solvesInLastTick() {
        return solvesThisTick;
    }

    /** Distinct hosts tracked in the current window. */
    public static int trackedHosts() {
        return windowPerHost.size();
    }

    /** Forget everything without waiting for a window. */
    public static void clear() {
        changes = 0;
        recomputes = 0;
        componentChanges = 0;
        pooledHosts = 0;
        windowTicks = 0;
        windowRounds = 0;
        windowSolves = 0;
        windowNotifications = 0;
        windowCascades = 0;
        windowCapped = 0;
        roundsThisTick = 0;
        solvesThisTick = 0;
        // Reset so the next flush claims its tick, even one equal to the last claimed.
        lastFlushedTick = Long.MIN_VALUE;
        changeHosts.clear();
        windowPerHost.clear();
        tickPerHost.clear();
    }
}
