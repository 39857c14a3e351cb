package com.sellatra.redstonecircuit.client;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.carrier.CarrierHostCheck;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * Decides whether the client's developer log gets another carrier-visibility line. Callers own the
 * game time and pass it in; the timing rules themselves live in {@link CarrierSightThrottle}. Nothing
 * is decided as due while {@code RCConfig.debugLog()} is off.
 *
 * <p>Two observers each follow their own rule. The <b>origin sweep</b> watches a settlement
 * {@code (carriers, collected, onlySkipped, noPose, problems)}, writes a summary when it changes or when
 * the heartbeat is due, and names the carriers reported as problems. The <b>per-frame sight</b> line
 * is written at most once per window and only when its text changed.</p>
 */
final class CarrierSightLog {
    /** Cap on named problem carriers per window. */
    static final int CARRIER_PROBLEM_LINES_PER_WINDOW = 8;
    /**
     * Minimum spacing between two origin-sweep walks while the settlement is unchanged;
     * {@link #SWEEP_HEARTBEAT_TICKS} is how long an unchanged settlement may stay silent.
     */
    static final int SWEEP_INTERVAL_TICKS = 100;
    /**
     * 2400 ticks is two minutes at the game's 20 ticks per second; an unchanged settlement stays
     * silent at least this long.
     */
    static final int SWEEP_HEARTBEAT_TICKS = 2400;
    /** At most one per-frame sight line per window. */
    static final int SIGHT_INTERVAL_TICKS = 100;
    /**
     * Minimum spacing between two origin-sweep walks when the settlement changed, so an oscillating
     * settlement cannot trigger a walk every tick.
     */
    static final int SETTLEMENT_MIN_INTERVAL_TICKS = 40;

    /**
     * Long.MIN_VALUE means "never"; windowExpired treats any negative stamp as expired, so the
     * first check is always due.
     */
    private static long lastSweepVisitTick = Long.MIN_VALUE;
    /**
     * Holds the settlement the walker last saw, while lastSweepSignature holds the one last
     * written; the two differ when a walk writes nothing.
     */
    private static @Nullable String lastSweepSeen;
    private static @Nullable String lastSweepSignature;
    private static long lastSweepWriteTick = Long.MIN_VALUE;
    private static long lastSightTick = Long.MIN_VALUE;
    private static @Nullable String lastSightLine;

    private CarrierSightLog() {
    }

    /**
     * Whether the throttled origin sweep should re-walk the loaded sections this frame. Decides from the
     * settlement of the last sweep against the live carrier count and from visit recency, without reading
     * the section grid. Always false while debug logging is off.
     *
     * @param carriers number of carriers currently known
     */
    static boolean sweepDue(long nowTicks, @Nullable ClientHostCache.CarrierSweep last, int carriers) {
        if (!RCConfig.debugLog()) return false;
        String seen = settlementOf(last, carriers);
        // The heartbeat counts from the later of the last write and the last walk. An unchanged
        // settlement walked at tick 1000 is next due at 3400, not at 1100.
        long spokenOrLooked = Math.max(lastSweepWriteTick, lastSweepVisitTick);
        // A null lastSweepSeen counts both as never seen and as changed, so the first call is
        // always due.
        boolean due = CarrierSightThrottle.sweepDue(
                lastSweepSeen != null, lastSweepSeen == null || !seen.equals(lastSweepSeen),
                nowTicks, lastSweepVisitTick, spokenOrLooked,
                SETTLEMENT_MIN_INTERVAL_TICKS, SWEEP_INTERVAL_TICKS, SWEEP_HEARTBEAT_TICKS);
        // The walk tick is stamped only when due, so skipped frames never push the window forward.
        if (due) {
            lastSweepSeen = seen;
            lastSweepVisitTick = nowTicks;
        }
        return due;
    }

    /** Whether the given settlement differs from the last one the walker has seen. */
    static boolean settlementChanged(String signature) {
        // Before any walk lastSweepSeen is null, so every signature counts as changed.
        return !signature.equals(lastSweepSeen);
    }

    /** Settlement tuple of a (possibly stale) sweep against the live carrier count; {@code "none"} before first walk. */
    static String settlementOf(@Nullable ClientHostCache.CarrierSweep last, int carriers) {
        // "none/n" has two fields and can never equal a five-field tuple, so the first real sweep
        // always counts as a change.
        if (last == null) return "none/" + carriers;
        return settlement(
                carriers,
                last.collected(),
                last.originOnlySkipped(),
                last.noPose(),
                last.problemCount());
    }

    /** The last settlement a summary line was written for. */
    static @Nullable String lastSweepSignature() {
        return lastSweepSignature;
    }

    /** The last settlement the walker has seen. */
    static @Nullable String lastSweepSeen() {
        return lastSweepSeen;
    }

    /**
     * Whether the heartbeat is due, measured from the most recent summary write, so an unchanged
     * settlement still produces a line once per heartbeat window.
     */
    static boolean rollupHeartbeatDue(long nowTicks, long lastWriteTick, int windowTicks) {
        return CarrierSightThrottle.windowExpired(nowTicks, lastWriteTick, windowTicks);
    }

    /**
     * Logs the result of an origin walk and returns the number of lines written. A summary line is written
     * when the settlement changed or the heartbeat is due; in that case each reported problem carrier is
     * named on its own line as well. Nothing is written when there is no sweep or its dimension is unknown.
     */
    static int writeSweep(
            String dimensionName,
            @Nullable ClientHostCache.CarrierSweep sweep,
            int skippedStale,
            int skippedFar,
            long nowTicks,
            @Nullable BlockPos cameraSection,
            int heartbeatTicks) {
        // Returns without touching any state, so a sweep with an unknown dimension neither sets
        // the settlement nor stamps the heartbeat.
        if (sweep == null || !sweep.dimensionKnown()) return 0;
        String signature = settlementOf(sweep, sweep.carriers());
        // Updated even when nothing is written, so sweepDue compares against what was actually
        // walked, not against its own guess.
        lastSweepSeen = signature;
        // Compared with the last written summary, not the last seen settlement, so a change is
        // reported once it is finally written.
        boolean changed = !signature.equals(lastSweepSignature);
        boolean heartbeat = rollupHeartbeatDue(nowTicks, lastSweepWriteTick, heartbeatTicks);
        boolean problemsToName = !sweep.problems().isEmpty() && (changed || heartbeat);
        // Returns 0 exactly when the settlement matches the last summary and the heartbeat is not
        // due; problems are then not named again.
        if (!changed && !heartbeat && !problemsToName) return 0;
        // Record the settlement written (heartbeat included) so the heartbeat is measured from the last summary.
        int written = 0;
        if (changed || heartbeat) {
            lastSweepSignature = signature;
            // Also stamped on a heartbeat, so the next heartbeat falls a full window after this
            // line.
            lastSweepWriteTick = nowTicks;
            RCConfig.LOGGER.info("[redstonecircuit] client: originWalk {} {} cameraSection={}", dimensionName,
                    CarrierHostCheck.Tally.describeCarriers(sweep.carriers(), sweep.collected(), sweep.originOnlySkipped(),
                            sweep.noPose(), skippedStale, skippedFar),
                    CarrierHostCheck.section(cameraSection));
            written++;
        }
        if (problemsToName) {
            for (ClientHostCache.CarrierSection problem : sweep.problems()) {
                RCConfig.LOGGER.info("[redstonecircuit] client: {}", problem.check().describe());
                written++;
            }
        }
        return written;
    }

    /** Per-frame-sight cadence; see {@link #sightDue(long, int)}. */
    static boolean sightDue(long nowTicks) {
        return sightDue(nowTicks, SIGHT_INTERVAL_TICKS);
    }

    /**
     * Whether a per-frame sight summary is due. Stamps the window when due and the time is known.
     * Always false while debug logging is off.
     */
    static boolean sightDue(long nowTicks, int intervalTicks) {
        if (!RCConfig.debugLog()) return false;
        boolean due = CarrierSightThrottle.sightDue(nowTicks, lastSightTick, intervalTicks);
        // A negative time, meaning the time is unknown, is always due but is never stamped, so the
        // last real tick stays the reference.
        if (due && nowTicks >= 0L) {
            lastSightTick = nowTicks;
        }
        return due;
    }

    /**
     * Writes the line when it is due and its text differs from the last line written, so two frames
     * that read identically stay silent.
     *
     * @return whether the line was written
     */
    static boolean writeSight(@Nullable String line, boolean due) {
        // The text check does not depend on time, so identical text is never repeated, even after
        // many windows. A null line leaves the remembered text unchanged.
        if (!due || line == null || line.equals(lastSightLine)) return false;
        lastSightLine = line;
        RCConfig.LOGGER.info("[redstonecircuit] client: {}", line);
        return true;
    }

    /** The last sight line written. */
    static @Nullable String lastSightLine() {
        return lastSightLine;
    }

    /** The settlement tuple as a slash-separated string, used as the change detector. */
    static String settlement(int carriers, int collected, int onlySkipped, int noPose, int problemCount) {
        // For example, 12 carriers, 10 collected, 1 origin-only skip, 0 without pose and 1 problem
        // give "12/10/1/0/1".
        return carriers + "/" + collected + "/" + onlySkipped + "/" + noPose + "/" + problemCount;
    }

    /**
     * Restores the same values as the field initializers, so each test starts as if no walk or
     * line had happened.
     */
    static void resetForTest() {
        lastSweepVisitTick = Long.MIN_VALUE;
        lastSweepSeen = null;
        lastSweepSignature = null;
        lastSweepWriteTick = Long.MIN_VALUE;
        lastSightTick = Long.MIN_VALUE;
        lastSightLine = null;
    }
}
