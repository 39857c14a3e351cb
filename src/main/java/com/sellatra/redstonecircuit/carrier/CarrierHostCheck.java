package com.sellatra.redstonecircuit.carrier;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * Counts of the client's per-host sight checks for carried hosts, and the wording of the origin-walk summary.
 */
public final class CarrierHostCheck {

    private CarrierHostCheck() {}

    /**
     * One frame's sight checks.
     *
     * @param checked       hosts a ray was cast for
     * @param drawn         hosts judged seen and drawn
     * @param refused       hosts whose ray met another block first
     * @param miss          hosts whose target could not be resolved to a block
     * @param unknownTarget hosts whose ray target was not known to the client
     */
    public record Tally(int checked, int drawn, int refused, int miss, int unknownTarget) {
        public static final Tally NONE = new Tally(0, 0, 0, 0, 0);

        /** The origin walk over the client's carriers, as one phrase. */
        public static String describeCarriers(int carriers, int collected, int originOnlySkipped, int noPose,
                                              int skippedStale, int skippedFar) {
            return "carriers=" + carriers
                    + " collected=" + collected
                    + " originOnlySkipped=" + originOnlySkipped
                    + " noPose=" + noPose
                    + " skippedStale=" + skippedStale
                    + " skippedFar=" + skippedFar;
        }
    }

    /** A section position for the log, {@code "unknown"} without one. */
    public static String section(@Nullable BlockPos section) {
        return section == null ? "unknown" : "[" + section.getX() + ", " + section.getY() + ", " + section.getZ() + "]";
    }
}
