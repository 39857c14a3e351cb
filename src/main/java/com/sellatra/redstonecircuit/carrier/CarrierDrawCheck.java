package com.sellatra.redstonecircuit.carrier;

import java.util.Locale;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * One self-check of a carrier relative component's draw position.
 * <p>
 * A component READ from a sublevel is drawn at the position its carrier pose maps it to.
 * If that pose is wrong, the component can end up drawn in one place while its structure is
 * somewhere else in view.
 * <p>
 * This object reports the facts that explain such a delta:
 * <ul>
 * <li>{@link #plotSpaceLocal} true means the carrier's LOCAL space is a Sable-style plot
 * space rather than an anchor-relative one;</li>
 * <li>{@link #structureWorld} null means no structure position was reported, so the draw
 * position cannot be compared.</li>
 * </ul>
 * Every field is null-safe: a null {@code drawWorld} reduces the whole check to the
 * local-space facts.
 */
public record CarrierDrawCheck(
        /** the carrier the draw position came from, null when the caller did not say */
        @Nullable CarrierId carrier,
        /** the component's read-snapshot local position */
        @Nullable BlockPos localPos,
        /** where the renderer translates the component: the carrier pose applied to localPos */
        @Nullable Vector3d drawWorld,
        /** where this service says the carrier pose is right now */
        @Nullable Vector3d structureWorld,
        /**
         * ticks since the pose that {@link #structureWorld} was computed from was received,
         * or -1 when nobody said; more than {@link #POSE_AGE_WARN_TICKS} flags it STALE.
         */ long poseAgeTicks) {

    /**
     * At 20 ticks per second this is 2 seconds without a new pose.
     */
    public static final long POSE_AGE_WARN_TICKS = 40L;

    /** past this many blocks the draw counts as being somewhere other than its structure */
    public static final double OFF_TOLERANCE_BLOCKS = 4.0;

    /**
     * Anchor-relative local positions are bounded by the carrier's block extent, so any axis at
     * |v| >= 100k is a Sable PLOT space offset, not a carrier-local offset.
     */
    public static final int PLOT_SPACE_THRESHOLD = 100_000;

    /** Snapshot with no pose facts at all - the pose-less probe path. */
    public static CarrierDrawCheck unknown(@Nullable BlockPos localPos) {
        // An age of -1 makes poseIsStale false and prints the age as "?".
        return new CarrierDrawCheck(null, localPos, null, null, -1L);
    }

    public static CarrierDrawCheck of(@Nullable CarrierId carrier,
                                      @Nullable BlockPos localPos,
                                      @Nullable Vector3d drawWorld,
                                      @Nullable Vector3d structureWorld) {
        // No age is given here, so it is recorded as -1 (unknown) and never flagged stale.
        return new CarrierDrawCheck(carrier, localPos, drawWorld, structureWorld, -1L);
    }

    /** the check, carrying how old the pose was when it was computed. */
    public static CarrierDrawCheck of(@Nullable CarrierId carrier,
                                      @Nullable BlockPos localPos,
                                      @Nullable Vector3d drawWorld,
                                      @Nullable Vector3d structureWorld,
                                      long poseAgeTicks) {
        return new CarrierDrawCheck(carrier, localPos, drawWorld, structureWorld, poseAgeTicks);
    }

    /** blocks the draw sits from where its structure is, null when either side is unknown */
    @Nullable
    public Double deltaBlocks() {
        if (drawWorld == null || structureWorld == null)
            return null;
        // Euclidean distance in blocks. For example, (0,0,0) to (3,4,0) is 5.0, which is past the
        // tolerance.
        return drawWorld.distance(structureWorld);
    }

    /** the component is drawn more than the tolerance away from its structure */
    public boolean drawnFarFromStructure() {
        Double delta = deltaBlocks();
        // A missing side never counts as far. The comparison is strict, so a delta of exactly 4.0
        // blocks is still on-structure.
        return delta != null && delta > OFF_TOLERANCE_BLOCKS;
    }

    /** local position is a Sable plot offset, not anchor-relative - the pose must be logicalPose */
    public boolean plotSpaceLocal() {
        return plotSpace(localPos);
    }

    /** whether a position is a Sable-style plot-space offset rather than carrier-local */
    public static boolean plotSpace(@Nullable BlockPos localPos) {
        if (localPos == null)
            return false;
        // One axis past the threshold is enough. For example, x = 100000 is plot space and x =
        // 99999 is not.
        return Math.abs(localPos.getX()) >= PLOT_SPACE_THRESHOLD
                || Math.abs(localPos.getY()) >= PLOT_SPACE_THRESHOLD
                || Math.abs(localPos.getZ()) >= PLOT_SPACE_THRESHOLD;
    }

    /**
     * The invisible-component explanation hook: when a real component emits no visible draw,
     * its draw being {@linkplain #drawnFarFromStructure off-structure} names a concrete reason
     * so the operator looks at the pose survey instead of the component.
     * Conservative on purpose - an on-structure or uncomparable draw is NOT claimed as the cause.
     */
    public boolean explainsInvisibleComponent() {
        return drawnFarFromStructure();
    }

    /**
     * whether {@link #structureWorld} was computed from an old pose, i.e. no new pose has
     * arrived for more than {@link #POSE_AGE_WARN_TICKS} ticks.
     */
    public boolean poseIsStale() {
        // Unknown age (-1) is never stale. The comparison is strict, so 40 ticks is still current
        // and 41 is stale.
        return poseAgeTicks >= 0 && poseAgeTicks > POSE_AGE_WARN_TICKS;
    }

    public double poseAgeSeconds() {
        // At 20 ticks per second, 50 ticks gives 2.5 s. The -1 sentinel passes through unchanged
        // rather than becoming -0.05.
        return poseAgeTicks < 0 ? -1.0 : poseAgeTicks / 20.0;
    }

    /** one stable line describing every fact of this check */
    public String describe() {
        Double delta = deltaBlocks();
        StringBuilder sb = new StringBuilder("drawCheck")
                .append(" carrier=").append(carrier == null ? "-" : carrier.shortId())
                .append(" kind=").append(carrier == null ? "-" : (carrier.isContraption() ? "create" : "sable"))
                .append(" local=").append(localPos == null ? "-" : localPos.toShortString())
                .append(" computedWorld=").append(vector(drawWorld))
                .append(" structureWorld=").append(vector(structureWorld))
                .append(" delta=").append(delta == null ? "-" : fmt(delta));
        sb.append(" poseAge=").append(poseAgeText());
        if (delta == null) {
            // If delta is null, at least one side is missing. A null drawWorld is reported first,
            // even when structureWorld is also null.
            sb.append(" (cannot compare: ")
                    .append(drawWorld == null ? "no pose" : "the structure did not report a position")
                    .append(')');
        } else if (drawnFarFromStructure()) {
            sb.append(" OFF-BY-MORE-THAN-").append(fmt(OFF_TOLERANCE_BLOCKS))
                    .append("-BLOCKS - the component is drawn, and drawn somewhere else");
        } else {
            sb.append(" OK-position (the component is drawn where the pose says the structure is -")
                    .append(" see poseAge for whether that pose is CURRENT)");
        }
        // This is appended after whichever position verdict was chosen, so an OK-position line can
        // still carry the stale warning.
        if (poseIsStale()) {
            sb.append(" *** STALE POSE: the server has not sent a new pose for ").append(poseAgeTicks)
                    .append(" tick(s) (").append(fmt(poseAgeSeconds())).append("s), so this frame is ")
                    .append("drawing the structure where it was THAT long ago - the delta above being 0 ")
                    .append("does not mean the component is following it ***");
        }
        // Plot space depends only on localPos, so this fact is reported even when the draw cannot
        // be compared.
        if (plotSpaceLocal())
            sb.append(" plotSpaceLocal=true (|local| >= ").append(PLOT_SPACE_THRESHOLD)
                    .append(": this carrier's local space is a Sable-style plot space, not an")
                    .append(" anchor-relative one - the pose must be Sable's own logicalPose)");
        return sb.toString();
    }

    private String poseAgeText() {
        if (poseAgeTicks < 0)
            return "?";
        // For example, 50 ticks prints as "50t/2.500s".
        return poseAgeTicks + "t/" + fmt(poseAgeSeconds()) + "s";
    }

    private static String vector(@Nullable Vector3d v) {
        // Locale.ROOT keeps '.' as the decimal separator, so the line reads the same in every
        // default locale.
        return v == null ? "-"
                : String.format(java.util.Locale.ROOT, "(%.3f, %.3f, %.3f)", v.x, v.y, v.z);
    }

    private static String fmt(double v) {
        return String.format(java.util.Locale.ROOT, "%.3f", v);
    }
}
