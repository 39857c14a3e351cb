package com.sellatra.redstonecircuit.client;

/**
 * Timing rules of the client's developer log: whether a window has elapsed and whether a line is
 * due. Pure integer logic with no rendering, world or config imports.
 */
final class CarrierSightThrottle {

    private CarrierSightThrottle() {
    }

    /** True once {@code windowTicks} have passed since {@code last}; a negative {@code last} or {@code nowTicks} counts as expired. */
    static boolean windowExpired(long nowTicks, long last, int windowTicks) {
        // The sign checks come first, so the subtraction never runs with Long.MIN_VALUE and cannot
        // overflow. For example, now 150, last 50, window 100 gives 100 ≥ 100, which is expired.
        return last < 0 || nowTicks < 0 || nowTicks - last >= windowTicks;
    }

    /**
     * Whether a frame earns a line. The first frame and alarms always do; a change waits for its
     * window, an unchanged frame for the heartbeat.
     */
    static boolean frameDue(boolean firstFrame, boolean alarm, boolean changed, long nowTicks, long lastWriteTick,
                            int windowTicks, int heartbeatTicks) {
        // A first frame or an alarm bypasses both windows.
        if (firstFrame) return true;
        if (alarm) return true;
        return changed ? windowExpired(nowTicks, lastWriteTick, windowTicks)
                : windowExpired(nowTicks, lastWriteTick, heartbeatTicks);
    }

    /** Whether the sight window has elapsed since the last logged line. */
    static boolean sightDue(long nowTicks, long lastLoggedTick, int windowTicks) {
        return windowExpired(nowTicks, lastLoggedTick, windowTicks);
    }

    /**
     * Whether the origin sweep should walk again: always the first time; after a settlement change
     * once the change floor has passed; otherwise only when both the walk window and the heartbeat
     * have passed.
     */
    static boolean sweepDue(boolean seenBefore, boolean settlementChanged, long nowTicks, long lastWalkTick,
                            long lastSummaryTick, int changeFloorTicks, int tallyWindowTicks, int heartbeatTicks) {
        if (!seenBefore) return true;
        if (settlementChanged) {
            return windowExpired(nowTicks, lastWalkTick, changeFloorTicks);
        }
        // An unchanged settlement needs both windows to pass; a recent walk or a recent summary
        // alone keeps it quiet.
        return windowExpired(nowTicks, lastWalkTick, tallyWindowTicks)
                && windowExpired(nowTicks, lastSummaryTick, heartbeatTicks);
    }
}
