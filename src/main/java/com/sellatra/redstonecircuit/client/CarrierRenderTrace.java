package com.sellatra.redstonecircuit.client;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.carrier.CarrierDrawCheck;
import com.sellatra.redstonecircuit.carrier.CarrierHostCheck;
import com.sellatra.redstonecircuit.carrier.CarrierTrace;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * What the client actually drew this frame, narrated so a carried host that
 * is supposed to be moving with its structure can be read off a log.
 *
 * <p>The host pass forwards its frame counts here; they are recorded on the
 * dimension's {@link CarrierTrace.Render} snapshot and reported, throttled,
 * through the frame summary, the draw check and the matrix probe.
 * {@code drawnOffStructure} and {@code plotSpaceHosts} are the draw-time
 * cross-check counts (see {@code CarrierDrawCheck}); the pose age is rendered
 * by {@code poseAgePhrase}.
 *
 * <p>Verbose mode reports changes at once and a steady frame every
 * {@value #FRAME_LOG_INTERVAL} frames; quiet mode throttles by game ticks.
 *
 * @see HostRenderPass the pass whose outcome this narrates
 */
public final class CarrierRenderTrace {

    /** Quiet-mode (flag off) minimum interval between reports, in game ticks. */
    static final int QUIET_LOG_INTERVAL_TICKS = 100;

    /** Settled heartbeat, in game ticks: one line every two minutes while nothing moves. */
    static final int SETTLED_HEARTBEAT_TICKS = 120 * 20;

    /** Verbose-mode (flag on) heartbeat, in frames. */
    static final int FRAME_LOG_INTERVAL = 20;

    /** Verbose-mode countdown, reset to {@link #FRAME_LOG_INTERVAL}. */
    private static int frameLogCountdown;

    // Last values reported by frameSummary, to log only changes.
    private static int lastDrawn = Integer.MIN_VALUE;
    /**
     * Integer.MIN_VALUE marks "nothing reported yet", so the first frame after forgetLastFrame
     * compares as changed.
     */
    private static int lastSkippedNoPose = Integer.MIN_VALUE;
    private static int lastSkippedFar = Integer.MIN_VALUE;
    private static int lastSkippedStale = Integer.MIN_VALUE;
    private static int lastLanded = Integer.MIN_VALUE;
    private static int lastLandedWorldHost = Integer.MIN_VALUE;
    private static int lastLandedDeferred = Integer.MIN_VALUE;
    private static int lastDrawnOffStructure = Integer.MIN_VALUE;
    private static int lastPlotSpaceHosts = Integer.MIN_VALUE;
    private static int lastShellQuads = Integer.MIN_VALUE;
    private static int lastContentQuads = Integer.MIN_VALUE;

    /**
     * Which side of the 40-tick boundary the last observed pose age was on.
     * The false&rarr;true transition is the one-shot trigger that lets
     * {@link #frameSummary} and {@link #drawCheck} report at once. Cleared by
     * {@link #clear}.
     */
    private static boolean lastPoseWasStale;

    /** Verbose-mode countdown for the draw check. */
    private static int drawCheckCountdown;

    /** Game tick of the last emitted frame summary; {@link Long#MIN_VALUE} = never. */
    private static long lastSummaryTick = Long.MIN_VALUE;
    /** Game tick of the last emitted draw check; non-verbose cooldown. */
    private static long lastDrawCheckTick = Long.MIN_VALUE;
    /** Game tick of the last emitted matrix probe; non-verbose cooldown. */
    private static long lastMatrixProbeTick = Long.MIN_VALUE;
    /** Whether any frame summary has been emitted since the last clear. */
    private static boolean summaryEverWritten;
    /** Whether any draw check has been emitted since the last clear. */
    private static boolean drawCheckEverWritten;
    /** Whether any matrix probe has been emitted since the last clear. */
    private static boolean matrixProbeEverWritten;

    /**
     * How long the client may hold more carriers than the server last reported
     * before a warning fires &mdash; in wall-clock milliseconds, not frames.
     */
    static final long MISMATCH_PERSIST_MILLIS = 2000L;

    /**
     * Dimensions already warned about a carrier-count mismatch; one warning each until cleared.
     */
    private static final Set<ResourceKey<Level>> WARNED_MISMATCH = new HashSet<>();

    /** When each dimension's client/server carrier-count disagreement was first
     *  seen, in wall-clock milliseconds; absent when the two agree. Reset by
     *  {@link #clear}. */
    private static final Map<ResourceKey<Level>, Long> MISMATCH_FIRST_SEEN = new HashMap<>();

    /**
     * Dimensions already warned about carried hosts with no carrier pose; one warning each until
     * cleared.
     */
    private static final Set<ResourceKey<Level>> WARNED_ORPHAN = new HashSet<>();

    /** The last matrix probe line logged; the same line is not logged again. */
    @Nullable
    private static String lastMatrixProbeLine;

    /** Last carrier sweep written, handed to {@code CarrierSightLog.sweepDue} to
     *  decide whether a new one is due. Cleared by {@link #clearAll}. */
    @Nullable private static ClientHostCache.CarrierSweep lastCarrierSweep;

    private CarrierRenderTrace() {}

    /** Overlay the pass's frame counts onto the current dimension's snapshot. */
    public static void frame(ResourceKey<Level> dimension,
                             int drawn, int skippedNoPose, int skippedFar, int skippedStalePose,
                             int landedWorldHost, int landedDeferred, int carriedWorldHost) {
        // Zero cross-check counts and pose age -1, which means not tracked.
        frame(dimension, drawn, skippedNoPose, skippedFar, skippedStalePose,
                landedWorldHost, landedDeferred, carriedWorldHost, 0, 0, -1L);
    }

    /**
     * Overlay the pass's frame counts onto the current dimension's snapshot,
     * including the draw-time cross-check counters {@code drawnOffStructure}
     * and {@code plotSpaceHosts} (see {@code CarrierDrawCheck}).
     */
    public static void frame(ResourceKey<Level> dimension,
                             int drawn, int skippedNoPose, int skippedFar, int skippedStalePose,
                             int landedWorldHost, int landedDeferred, int carriedWorldHost,
                             int drawnOffStructure, int plotSpaceHosts) {
        frame(dimension, drawn, skippedNoPose, skippedFar, skippedStalePose,
                landedWorldHost, landedDeferred, carriedWorldHost, drawnOffStructure, plotSpaceHosts, -1L);
    }

    /**
     * Full form &mdash; additionally records the worst drawn pose's age in game
     * ticks.
     *
     * @param worstPoseAgeTicks pass {@code -1} when the caller does not track
     *                          pose age or the frame drew nothing
     */
    public static void frame(ResourceKey<Level> dimension,
                             int drawn, int skippedNoPose, int skippedFar, int skippedStalePose,
                             int landedWorldHost, int landedDeferred, int carriedWorldHost,
                             int drawnOffStructure, int plotSpaceHosts, long worstPoseAgeTicks) {
        CarrierTrace.Render render = CarrierTrace.render(dimension);
        render.setKnown(ClientHostCache.carrierCount(), ClientHostCache.carriedSize());
        render.setFrame(drawn, skippedNoPose, skippedFar, skippedStalePose);
        // Client-held figures, sampled directly from the client caches.
        render.setClientHeld(ClientHostCache.staleCarrierCount(),
                ClientHostCache.hostsWithoutPose(), ClientHostCache.fallbackCount());
        render.setLanded(ClientHostCache.landedCount(),
                landedWorldHost, landedDeferred, carriedWorldHost);
        render.setDrawCheck(drawnOffStructure, plotSpaceHosts);
        // A negative age is stored as given; poseAgePhrase renders it as "?".
        render.setPoseAge(worstPoseAgeTicks);
    }

    /** {@link #frame} plus the draw gate's verdict. */
    public static void frame(ResourceKey<Level> dimension,
            int drawn, int skippedNoPose, int skippedFar, int skippedStalePose,
            int landedWorldHost, int landedDeferred, int carriedWorldHost,
            int drawnOffStructure, int plotSpaceHosts, long worstPoseAgeTicks,
            @Nullable CarrierHostCheck.Tally sight) {
        frame(dimension, drawn, skippedNoPose, skippedFar, skippedStalePose,
                landedWorldHost, landedDeferred, carriedWorldHost,
                drawnOffStructure, plotSpaceHosts, worstPoseAgeTicks);
        CarrierTrace.Render render = CarrierTrace.render(dimension);
        // Runs after the full frame overlay and passes the existing detail line back, so only the
        // verdict is replaced.
        render.setSight(sight, render.sightDetail());
    }

    /** Log the current dimension's snapshot now, tagged with why. */
    public static void log(ResourceKey<Level> dimension, String reason) {
        // The counts after describe() are read live from the caches at log time and may differ
        // from the snapshot's frame.
        RCConfig.LOGGER.info("[redstonecircuit] client: carrier {} {} carriers={} carriedHosts={} landedHosts={} fallingBack={} held=[{}]",
                reason, CarrierTrace.render(dimension).describe(),
                ClientHostCache.carrierCount(), ClientHostCache.carriedSize(),
                ClientHostCache.landedCount(), ClientHostCache.fallbackCount(),
                ClientHostCache.describeCarrierAges());
    }

    /**
     * @param emitted what the pass actually emitted, measured
     * @param hostDetail extra host detail for the snapshot, or {@code null}
     */
    public static void geometry(ResourceKey<Level> dimension, CarrierGeometry.Emitted emitted, String gates, @Nullable String hostDetail) {
        geometry(dimension, emitted, gates, hostDetail, null);
    }

    /** {@link #geometry} plus the current matrix probe line. */
    public static void geometry(ResourceKey<Level> dimension, CarrierGeometry.Emitted emitted, String gates, @Nullable String hostDetail, @Nullable String matrixProbeLine) {
        String detail = hostDetail;
        // Given hostDetail "a" and probe "p", the detail becomes "a  |  p". With no hostDetail the
        // probe stands alone.
        if (matrixProbeLine != null) detail = (detail == null ? "" : detail + "  |  ") + matrixProbeLine;
        // The snapshot gets a null detail only when both hostDetail and the probe line are null;
        // emitted.describe() is then left out too.
        CarrierTrace.render(dimension).setGeometry(emitted.shellQuads(), emitted.contentQuads(),
                emitted.hostsDrawn(), emitted.hostsCollected(),
                detail == null ? null : detail + "  " + emitted.describe());
    }

    /** Record where the frame's ledger is reported from. */
    public static void flushStages(ResourceKey<Level> dimension, String flushStages) {
        CarrierTrace.render(dimension).setFlushStages(flushStages);
    }

    /** Record this dimension's gate findings. Shown on the next {@link #log}. */
    public static void gates(ResourceKey<Level> dimension, String gates) {
        CarrierTrace.render(dimension).setGates(gates);
    }

    /**
     * Report the current matrix probe line once. Returns {@code true} if it fired.
     *
     * <p>A null argument means "nothing to report" and does not clear the last
     * line.
     */
    public static boolean matrixProbe(ResourceKey<Level> dimension, @Nullable String line) {
        // A negative clock selects verbose mode, which has no cooldown.
        return matrixProbe(dimension, line, -1L);
    }

    /**
     * Report the current matrix probe line. In quiet mode a new line is held
     * back until {@link #QUIET_LOG_INTERVAL_TICKS} have passed since the last one.
     */
    public static boolean matrixProbe(ResourceKey<Level> dimension, @Nullable String line, long nowTicks) {
        // Deduplication holds in both modes, and a rejected line leaves lastMatrixProbeLine
        // unchanged.
        if (line == null || line.equals(lastMatrixProbeLine)) return false;
        boolean verbose = nowTicks < 0L || RCConfig.verboseRenderLog();

        // The cooldown applies only after a first write, so the first line always logs. A
        // held-back line is not stored, so it can fire later if it is offered again.
        if (!verbose && matrixProbeEverWritten && nowTicks - lastMatrixProbeTick < QUIET_LOG_INTERVAL_TICKS) {
            return false;
        }

        lastMatrixProbeLine = line;
        matrixProbeEverWritten = true;
        // A negative clock leaves the quiet cooldown's timestamp where it was.
        if (nowTicks >= 0L) lastMatrixProbeTick = nowTicks;
        RCConfig.LOGGER.info("[redstonecircuit] client: {}", line);
        return true;
    }

    /** Overlay only the draw gate's detail line, keeping its current verdict. */
    public static void sightDetail(ResourceKey<Level> dimension, @Nullable String line) {
        CarrierTrace.Render render = CarrierTrace.render(dimension);
        render.setSight(render.sight(), line);
    }

    /** Write the draw gate's detail when {@code CarrierSightLog} says a sight line is due. */
    public static boolean sight(ResourceKey<Level> dimension, long nowTicks) {
        return CarrierSightLog.writeSight(CarrierTrace.render(dimension).sightDetail(), CarrierSightLog.sightDue(nowTicks));
    }

    /** Write a carrier-store sweep when {@code CarrierSightLog} says one is due. */
    public static void originSweep(ResourceKey<Level> dimension, long nowTicks, int sectionRadius, @Nullable BlockPos shift) {
        int carriers = ClientHostCache.carriers().size();
        if (!CarrierSightLog.sweepDue(nowTicks, lastCarrierSweep, carriers)) return;
        ClientHostCache.CarrierSweep sweep = ClientHostCache.carrierSweep(dimension, shift, sectionRadius, shift);
        // Stored before writing so the next sweepDue compares against this sweep.
        lastCarrierSweep = sweep;
        CarrierTrace.Render render = CarrierTrace.render(dimension);
        // The skipped counts come from the snapshot, that is, from the last frame recorded.
        CarrierSightLog.writeSweep(dimension.location().toString(), sweep, render.skippedStalePose(), render.skippedFar(), nowTicks, shift, SETTLED_HEARTBEAT_TICKS);
    }

    /**
     * Report that the host overlay pass is not active, throttled like the
     * frame summary.
     */
    public static boolean frameSummaryInactive(ResourceKey<Level> dimension, String gatesSentence, long nowTicks) {
        checkConsistency(dimension);
        // alarm and changed are always false here and the verbose flag is not consulted, so this
        // report is tick-throttled in every mode.
        boolean due = CarrierSightThrottle.frameDue(!summaryEverWritten, false, false, nowTicks, lastSummaryTick, QUIET_LOG_INTERVAL_TICKS, SETTLED_HEARTBEAT_TICKS);
        if (!due) return false;
        CarrierTrace.Render render = CarrierTrace.render(dimension);
        render.setKnown(ClientHostCache.carrierCount(), ClientHostCache.carriedSize());
        // Zeros and pose age -1 overwrite the snapshot so the logged line describes the inactive
        // pass, not a stale earlier frame.
        render.setFrame(0, 0, 0, 0);
        render.setClientHeld(ClientHostCache.staleCarrierCount(), ClientHostCache.hostsWithoutPose(), ClientHostCache.fallbackCount());
        render.setLanded(ClientHostCache.landedCount(), 0, 0, 0);
        render.setDrawCheck(0, 0);
        render.setPoseAge(-1L);
        // A null sentence is recorded as "-".
        render.setGates(gatesSentence == null ? "-" : gatesSentence);
        // This shares lastSummaryTick with frameSummary but leaves the last* counts alone, so the
        // next active frame is compared with the last active one.
        markSummaryWritten(nowTicks);
        log(dimension, "frame NOT drawn - the host overlay pass is not active ("
                + (gatesSentence == null ? "no gates" : gatesSentence) + "):");
        return true;
    }

    /**
     * Report a frame's counts for one dimension, throttled.
     *
     * @return whether this frame's state was reported
     */
    public static boolean frameSummary(ResourceKey<Level> dimension,
                                       int drawn, int skippedNoPose, int skippedFar, int skippedStalePose,
                                       int landedWorldHost, int landedDeferred, int carriedWorldHost) {
        return frameSummary(dimension, drawn, skippedNoPose, skippedFar, skippedStalePose,
                landedWorldHost, landedDeferred, carriedWorldHost, -1L);
    }

    /**
     * As {@link #frameSummary(ResourceKey, int, int, int, int, int, int, int)} but
     * also stamps the worst drawn pose's age.
     */
    public static boolean frameSummary(ResourceKey<Level> dimension,
                                       int drawn, int skippedNoPose, int skippedFar, int skippedStalePose,
                                       int landedWorldHost, int landedDeferred, int carriedWorldHost,
                                       long worstPoseAgeTicks) {
        return frameSummary(dimension, drawn, skippedNoPose, skippedFar, skippedStalePose,
                landedWorldHost, landedDeferred, carriedWorldHost, worstPoseAgeTicks, -1L);
    }

    /** Full form: {@code nowTicks < 0} selects the verbose frame-count cadence. */
    public static boolean frameSummary(ResourceKey<Level> dimension,
                                       int drawn, int skippedNoPose, int skippedFar, int skippedStalePose,
                                       int landedWorldHost, int landedDeferred, int carriedWorldHost,
                                       long worstPoseAgeTicks, long nowTicks) {
        // This runs before the throttle so the mismatch clock and one-shot warnings advance on
        // every frame, reported or not.
        checkConsistency(dimension);
        CarrierTrace.Render render = CarrierTrace.render(dimension);
        int shellQuads = render.shellQuads();
        int contentQuads = render.contentQuads();
        render.hostsDrawn();
        int landed = ClientHostCache.landedCount();
        // Consumed on every call, so a staleness crossing is never lost to the throttle.
        boolean poseWentStale = poseBecameStale(worstPoseAgeTicks);
        boolean shellGeometryChanged = shellQuads != lastShellQuads || contentQuads != lastContentQuads;
        // carriedWorldHost and hostsDrawn are not compared, so changes in them alone do not make a
        // frame count as changed.
        boolean changed = drawn != lastDrawn
                || skippedNoPose != lastSkippedNoPose
                || skippedFar != lastSkippedFar
                || skippedStalePose != lastSkippedStale
                || landed != lastLanded
                || landedWorldHost != lastLandedWorldHost
                || landedDeferred != lastLandedDeferred
                || poseWentStale
                || shellGeometryChanged;
        // Counts as empty only if the cached carried hosts, fallbacks and landed hosts are also
        // zero, not just this frame's draw counts.
        boolean noFrame = drawn == 0 && skippedNoPose == 0 && skippedFar == 0 && skippedStalePose == 0
                && ClientHostCache.carriedSize() == 0 && ClientHostCache.fallbackCount() == 0
                && landed == 0;

        // verbose: report on a change or every FRAME_LOG_INTERVAL frames.
        // quiet: throttled by game ticks.
        boolean verbose = nowTicks < 0L || RCConfig.verboseRenderLog();
        boolean due;
        if (verbose) {
            // The decrement runs only when nothing changed, because || short-circuits. After a
            // report the countdown is 20, so the 20th unchanged frame takes it to 0 and reports.
            due = changed || --frameLogCountdown <= 0;
        } else {
            // A stale pose or a deferred landing is an alarm and is reported without waiting.
            boolean alarm = poseWentStale || landedDeferred > 0;
            due = CarrierSightThrottle.frameDue(!summaryEverWritten, alarm, changed, nowTicks, lastSummaryTick, QUIET_LOG_INTERVAL_TICKS, SETTLED_HEARTBEAT_TICKS);
        }
        // A frame that is not due leaves every last* value untouched, so a held-back change still
        // compares as changed on the next call.
        if (!due) return false;

        if (noFrame) {
            // Nothing was drawn or landed at the last report either.
            boolean wasSettled = lastDrawn == 0 && lastLanded == 0;
            lastDrawn = 0; lastSkippedNoPose = 0; lastSkippedFar = 0;
            lastSkippedStale = 0; lastLanded = 0;
            lastLandedWorldHost = 0; lastLandedDeferred = 0;
            lastShellQuads = 0; lastContentQuads = 0;
            frameLogCountdown = FRAME_LOG_INTERVAL;
            markSummaryWritten(nowTicks);
            log(dimension, wasSettled
                    ? "frame drew 0, everything settled:" : "frame settled:");
            return true;
        }

        lastDrawn = drawn;
        lastSkippedNoPose = skippedNoPose;
        lastSkippedFar = skippedFar;
        lastSkippedStale = skippedStalePose;
        lastLanded = landed;
        lastLandedWorldHost = landedWorldHost;
        lastLandedDeferred = landedDeferred;
        lastShellQuads = shellQuads;
        lastContentQuads = contentQuads;
        frameLogCountdown = FRAME_LOG_INTERVAL;
        markSummaryWritten(nowTicks);
        // The row uses the configured verbose flag, not the local verbose, so a negative nowTicks
        // changes only the cadence and not the row's detail.
        log(dimension, CarrierFrameRow.render(
                CarrierFrameRow.Frame.of(render, drawn, skippedNoPose, skippedFar, skippedStalePose, worstPoseAgeTicks),
                RCConfig.verboseRenderLog()) + ":");
        return true;
    }

    /** The frame summary's reason row, without logging or throttling. */
    static String frameSummaryReason(int drawn, int skippedNoPose, int skippedFar, int skippedStalePose,
                                      int landed, int landedWorldHost, int landedDeferred, int carriedWorldHost,
                                      long worstPoseAgeTicks, int shellQuads, int contentQuads, int hostsDrawn,
                                      CarrierTrace.Render render, boolean verbose) {
        return CarrierFrameRow.render(
                CarrierFrameRow.Frame.of(render, drawn, skippedNoPose, skippedFar, skippedStalePose, worstPoseAgeTicks),
                verbose);
    }

    private static void markSummaryWritten(long nowTicks) {
        summaryEverWritten = true;
        // Negative nowTicks (verbose cadence) marks the summary written without moving the
        // quiet-mode clock.
        if (nowTicks >= 0L) {
            lastSummaryTick = nowTicks;
        }
    }

    /**
     * Render the pose age for the logs: "{ticks}t/{seconds}s", with a
     * stale-pose warning past 40 ticks. A negative age means not tracked.
     */
    static String poseAgePhrase(long age) {
        if (age < 0L) {
            return "?" + "(this frame drew nothing, or the caller does not track it)";
        }
        // Converts at 20 ticks per second. Locale.ROOT keeps the decimal point whatever the
        // default locale.
        double sec = age / 20.0;
        // The comparison is strict, so an age equal to POSE_AGE_WARN_TICKS is not stale. 30 ticks
        // renders as "30t/1.50s".
        if (age > CarrierDrawCheck.POSE_AGE_WARN_TICKS) {
            return age + "t/" + String.format(Locale.ROOT, "%.2f", sec) + "s"
                    + " *** STALE POSE: the client is drawing the structure where it was " + age
                    + " tick(s) ago, not where it is. delta=0 does not mean it is following ***";
        }
        return age + "t/" + String.format(Locale.ROOT, "%.2f", sec) + "s";
    }

    /**
     * Emit the draw check's detail, throttled. {@code example} names the
     * offending host when one exists; the counts carry the case where none does.
     */
    public static boolean drawCheck(ResourceKey<Level> dimension,
                                    @Nullable CarrierDrawCheck example,
                                    int drawnOffStructure, int plotSpaceHosts) {
        return drawCheck(dimension, example, drawnOffStructure, plotSpaceHosts, -1L, -1L);
    }

    /** {@link #drawCheck(ResourceKey, CarrierDrawCheck, int, int, long, long)} with no tick clock. */
    public static boolean drawCheck(ResourceKey<Level> dimension,
            @Nullable CarrierDrawCheck example,
            int drawnOffStructure, int plotSpaceHosts, long poseAgeTicks) {
        return drawCheck(dimension, example, drawnOffStructure, plotSpaceHosts, poseAgeTicks, -1L);
    }

    /**
     * The draw check's detail report, throttled. Quiet mode: report the first
     * time, at once on a stale-pose crossing, and otherwise on a change of
     * {@code drawnOffStructure} / {@code plotSpaceHosts} once
     * {@link #QUIET_LOG_INTERVAL_TICKS} have passed since the last write.
     * Verbose mode: on a change plus every {@link #FRAME_LOG_INTERVAL} frames.
     * Nothing is logged when there is no example and both counts are zero.
     */
    public static boolean drawCheck(ResourceKey<Level> dimension,
                                    @Nullable CarrierDrawCheck example,
                                    int drawnOffStructure, int plotSpaceHosts, long poseAgeTicks, long nowTicks) {
        // Consumed on every call, like frameSummary().
        boolean poseWentStale = poseBecameStale(poseAgeTicks);
        boolean changed = drawnOffStructure != lastDrawnOffStructure
                || plotSpaceHosts != lastPlotSpaceHosts
                || poseWentStale;
        boolean verbose = nowTicks < 0L || RCConfig.verboseRenderLog();
        boolean due;
        if (verbose) {
            due = changed || --drawCheckCountdown <= 0;
        } else {
            if (!drawCheckEverWritten) {
                due = true;            // first report
            } else if (poseWentStale) {
                due = true;            // alarm bypasses cooldown
            } else {
                // A change held back by the cooldown keeps the old last* values, so it is reported
                // once the cooldown passes if the counts still differ.
                due = changed && nowTicks - lastDrawCheckTick >= QUIET_LOG_INTERVAL_TICKS;
            }
        }
        if (!due) return false;
        // This case returns false even when due. It marks nothing written and moves no tick, so
        // the first real report is still treated as a first one.
        if (example == null && drawnOffStructure == 0 && plotSpaceHosts == 0) {
            lastDrawnOffStructure = 0; lastPlotSpaceHosts = 0;
            drawCheckCountdown = FRAME_LOG_INTERVAL;
            return false;
        }
        lastDrawnOffStructure = drawnOffStructure;
        lastPlotSpaceHosts = plotSpaceHosts;
        drawCheckCountdown = FRAME_LOG_INTERVAL;
        drawCheckEverWritten = true;
        if (nowTicks >= 0L) lastDrawCheckTick = nowTicks;
        // The pose age sits beside the host class, so one line shows both.
        RCConfig.LOGGER.info("[redstonecircuit] client: drawCheck {} {}",
                example == null
                        ? "offStructure=" + drawnOffStructure + " plotSpace=" + plotSpaceHosts
                        + " (no drawable host in range to name)"
                        : example.describe(),
                "poseAge=" + poseAgePhrase(poseAgeTicks));
        return true;
    }

    /**
     * Latch the stale-pose side of the 40-tick boundary. Returns {@code true}
     * exactly when a pose's age is observed past 40 ticks having been at most
     * 40 on the previous observation. {@code age < 0} (not tracked) updates
     * nothing and returns {@code false}.
     */
    private static boolean poseBecameStale(long age) {
        // An untracked age leaves the latch as it was, so an untracked frame between two stale
        // ones does not re-arm the crossing.
        if (age < 0L) return false;
        // One latch serves both frameSummary and drawCheck. A crossing is returned true only to
        // whichever of them runs first after it; the other sees the pose as already stale and gets
        // false for that crossing.
        boolean stale = age > CarrierDrawCheck.POSE_AGE_WARN_TICKS;
        boolean crossed = stale && !lastPoseWasStale;
        lastPoseWasStale = stale;
        return crossed;
    }

    /**
     * Warn once per dimension when the client holds more carriers than the
     * server last reported for at least {@link #MISMATCH_PERSIST_MILLIS}, and
     * once when carried hosts point at a carrier with no pose.
     */
    private static void checkConsistency(ResourceKey<Level> dimension) {
        CarrierTrace.Render render = CarrierTrace.render(dimension);
        int server = render.serverCarriers();
        int held = ClientHostCache.carrierCount();
        // A server count of 0 is treated as "not reported" and never counts as drift. Holding
        // fewer carriers than the server is not drift either.
        boolean drifted = server > 0 && held > server;
        // Wall-clock, not frames.
        long now = Util.getMillis();
        Long prev = MISMATCH_FIRST_SEEN.get(dimension);
        long first = MismatchAge.firstSeen(prev == null ? MismatchAge.NEVER : prev, drifted, now);
        // The entry is dropped as soon as the counts agree, so a gap in the drift restarts the
        // window.
        if (first == MismatchAge.NEVER) MISMATCH_FIRST_SEEN.remove(dimension);
        else MISMATCH_FIRST_SEEN.put(dimension, first);
        // The warned flag survives the drift clearing; only clear or clearAll re-arm it.
        if (MismatchAge.mismatchReportable(now, first, MISMATCH_PERSIST_MILLIS, WARNED_MISMATCH.contains(dimension))) {
            WARNED_MISMATCH.add(dimension);
            RCConfig.LOGGER.warn("[redstonecircuit] client holds {} carrier(s) but the server last "
                            + "reported {} - no removal was announced within {} ms, so this is not "
                            + "one frame's lag; the pose-staleness sweep will let the extra one(s) "
                            + "go within {} tick(s). Carriers: {}",
                    held, server, MISMATCH_PERSIST_MILLIS,
                    ClientHostCache.staleTicks(), describeCarriers());
        }
        int orphaned = ClientHostCache.hostsWithoutPose();
        // Set.add returns false when the dimension is already present, so this warns once per
        // dimension until cleared.
        if (orphaned > 0 && WARNED_ORPHAN.add(dimension)) {
            RCConfig.LOGGER.warn("[redstonecircuit] {} carried host(s) point at a carrier the client "
                            + "has no pose for: they cannot be drawn inside a structure and are skipped "
                            + "for want of a pose. Carriers: {}",
                    orphaned, describeCarriers());
        }
    }

    /**
     * Pure core of the mismatch warning: wall-clock milliseconds, no game state.
     */
    static final class MismatchAge {
        /** "No mismatch is currently being tracked". */
        static final long NEVER = Long.MIN_VALUE;
        private MismatchAge() {}

        /**
         * When the current mismatch was first seen.
         *
         * @param previousFirstSeenMs the previous value ({@link #NEVER} if none)
         * @param mismatchedNow       whether the counts disagree now
         * @param nowMs               wall clock
         * @return {@link #NEVER} when there is no mismatch, else the first time it was seen
         */
        static long firstSeen(long previousFirstSeenMs, boolean mismatchedNow, long nowMs) {
            // With first seen at 1000 ms and a 2000 ms threshold, a check at 2500 is not
            // reportable and one at 3000 is. If the counts agree at 2800, the clock restarts.
            if (!mismatchedNow) return NEVER;
            return previousFirstSeenMs == NEVER ? nowMs : previousFirstSeenMs;
        }

        /** {@code true} if a tracked mismatch has lasted at least {@code thresholdMs}. */
        static boolean mismatchPersists(long nowMs, long firstSeenMs, long thresholdMs) {
            return firstSeenMs != NEVER && nowMs - firstSeenMs >= thresholdMs;
        }

        /** {@code true} if the mismatch persists and has not been warned about yet. */
        static boolean mismatchReportable(long nowMs, long firstSeenMs, long thresholdMs, boolean alreadyWarned) {
            return !alreadyWarned && mismatchPersists(nowMs, firstSeenMs, thresholdMs);
        }
    }

    private static String describeCarriers() {
        return ClientHostCache.describeCarrierAges();
    }

    /** Forget the last frame and a dimension's one-shot warnings. */
    public static void clear(@Nullable ResourceKey<Level> dimension) {
        // A zero countdown makes the next unchanged verbose frame due at once.
        frameLogCountdown = 0;
        drawCheckCountdown = 0;
        // Last-frame state, throttle clocks and the stale latch are shared across dimensions, so
        // they are reset whatever dimension is given. Only the warnings are kept per dimension.
        forgetLastFrame();
        if (dimension != null) {
            WARNED_MISMATCH.remove(dimension);
            WARNED_ORPHAN.remove(dimension);
            MISMATCH_FIRST_SEEN.remove(dimension);
        }
    }

    /** A full reset: the last frame, the sight log, the last sweep and every dimension's warnings. */
    public static void clearAll() {
        frameLogCountdown = 0;
        drawCheckCountdown = 0;
        forgetLastFrame();
        CarrierSightLog.resetForTest();
        lastCarrierSweep = null;
        WARNED_MISMATCH.clear();
        WARNED_ORPHAN.clear();
        MISMATCH_FIRST_SEEN.clear();
    }

    /**
     * Unlike clearAll, this keeps frameLogCountdown and every dimension's warnings.
     */
    static void resetLogThrottleForTest() {
        forgetLastFrame();
        CarrierSightLog.resetForTest();
        lastCarrierSweep = null;
    }

    /** Forget what was reported last and when, so the next report is a first one. */
    private static void forgetLastFrame() {
        lastDrawn = Integer.MIN_VALUE;               lastSkippedNoPose = Integer.MIN_VALUE;
        lastSkippedFar = Integer.MIN_VALUE;          lastSkippedStale = Integer.MIN_VALUE;
        lastLanded = Integer.MIN_VALUE;              lastLandedWorldHost = Integer.MIN_VALUE;
        lastLandedDeferred = Integer.MIN_VALUE;      lastDrawnOffStructure = Integer.MIN_VALUE;
        lastPlotSpaceHosts = Integer.MIN_VALUE;      lastShellQuads = Integer.MIN_VALUE;
        lastContentQuads = Integer.MIN_VALUE;        lastMatrixProbeLine = null;
        lastPoseWasStale = false;
        drawCheckCountdown = 0;
        // Long.MIN_VALUE is paired with the EverWritten flags below, which the throttles check
        // before these ticks.
        lastSummaryTick = Long.MIN_VALUE;
        lastDrawCheckTick = Long.MIN_VALUE;
        lastMatrixProbeTick = Long.MIN_VALUE;
        summaryEverWritten = false;
        drawCheckEverWritten = false;
        matrixProbeEverWritten = false;
    }
}
