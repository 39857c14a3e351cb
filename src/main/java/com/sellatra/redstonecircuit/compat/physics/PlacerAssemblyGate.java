package com.sellatra.redstonecircuit.compat.physics;

/**
 * Session-sticky switch-off for the producing branch: once an assembled
 * structure is judged to have no usable body, no further structure is assembled
 * for the rest of the server run.
 */
public final class PlacerAssemblyGate {

    /**
     * Long.MIN_VALUE lets the first real tick always claim. For example, claim(0) returns true, a
     * second claim(0) returns false, and claim(1) returns true.
     */
    private static long claimedTick = Long.MIN_VALUE;
    private static String switchedOff;

    private PlacerAssemblyGate() {
    }

    /**
     * Claims the given server tick: {@code true} for the first call in a tick,
     * {@code false} for repeats in the same tick. Always {@code true} once
     * switched off.
     */
    public static synchronized boolean claim(long serverTick) {
        // After switch-off no tick is rationed any more. Every call returns true, and claimedTick
        // stays unchanged.
        if (switchedOff != null) {
            return true;
        }
        if (serverTick == claimedTick) {
            return false;
        }
        claimedTick = serverTick;
        return true;
    }

    /** Whether structures may still be assembled. */
    public static synchronized boolean assemblyAllowed() {
        return switchedOff == null;
    }

    /** What triggered the switch-off, or {@code null} while it is still on. */
    public static synchronized String switchedOffReason() {
        return switchedOff;
    }

    /**
     * Switches assembly off with the given reason. Returns {@code false} if it
     * was already switched off, so the caller logs it only once.
     */
    public static synchronized boolean switchOff(String reason) {
        if (switchedOff != null) {
            return false;
        }
        // A null reason is replaced with a placeholder, so after switch-off switchedOff is never
        // null. A null value is the only thing that means assembly is still allowed.
        switchedOff = reason == null ? "(no reason recorded)" : reason;
        return true;
    }

    /**
     * Lists what is wrong with an assembled body, or returns {@code null} when
     * nothing is.
     */
    public static String bodyProblem(double mass, boolean centreOfMassPresent, boolean plotEmpty,
                                     boolean poseReadable) {
        // Problems are joined by single spaces in a fixed order. For example, an empty plot with
        // NaN mass gives "mass=NaN plotBounds=empty".
        StringBuilder problem = new StringBuilder();
        add(problem, weighsNothing(mass), "mass=" + mass);
        add(problem, !centreOfMassPresent, "centreOfMass=absent");
        add(problem, plotEmpty, "plotBounds=empty");
        add(problem, !poseReadable, "pose=unreadable");
        return problem.isEmpty() ? null : problem.toString();
    }

    /**
     * A mass that is not finite or not positive counts as none; the explicit
     * finiteness check is needed because {@code NaN <= 0.0} is {@code false}.
     */
    public static boolean weighsNothing(double mass) {
        return !Double.isFinite(mass) || mass <= 0.0;
    }

    private static void add(StringBuilder problem, boolean wrong, String fact) {
        if (!wrong) {
            return;
        }
        if (!problem.isEmpty()) {
            problem.append(' ');
        }
        problem.append(fact);
    }

    /** Test hook. */
    public static synchronized void forgetForTests() {
        claimedTick = Long.MIN_VALUE;
        switchedOff = null;
    }
}
