package com.sellatra.redstonecircuit.client;

import java.util.Objects;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * Decides whether a host block may be treated as seen from the eye, given the result of
 * a ray traced from the eye towards it.
 *
 * <p>A host counts as seen when the eye is inside or right against its block, when the
 * ray met nothing, or when the ray met the host itself (or the block the eye is carrying).
 */
final class CarriedSight {
    /** Distance from the block centre below which the eye counts as against the block. */
    static final double EYE_NEAR = 1.0;

    private CarriedSight() {
    }

    /**
     * What the eye-to-host ray met first, or nothing.
     */
    record Ray(@Nullable BlockPos hitBlockPos) {
        static Ray miss() {
            return new Ray(null);
        }

        static Ray hit(BlockPos block) {
            // A hit always names a block, so met() is true exactly for hits and false only for
            // miss().
            return new Ray(Objects.requireNonNull(block, "a hit names the block it hit"));
        }

        boolean met() {
            return hitBlockPos != null;
        }

        @Nullable
        public BlockPos hitBlockPos() {
            return hitBlockPos;
        }
    }

    /**
     * Whether the block at {@code blockCentre} is seen when the eye carries no block of its own.
     */
    static boolean isVisible(double eyeX, double eyeY, double eyeZ, BlockPos blockCentre, Ray ray) {
        return isVisible(eyeX, eyeY, eyeZ, blockCentre, ray, null);
    }

    /**
     * Whether the block at {@code blockCentre} is seen. A ray hit on the carried block does
     * not count as something in the way.
     *
     * @param ownBlockInItsOwnFrame the block the ray started in, or null when nothing is carried
     */
    static boolean isVisible(double eyeX, double eyeY, double eyeZ, BlockPos blockCentre, Ray ray,
            @Nullable BlockPos ownBlockInItsOwnFrame) {
        // Checked before the ray, so an eye in or against the host is seen whatever the ray
        // reports.
        if (eyeInOrAgainst(eyeX, eyeY, eyeZ, blockCentre)) {
            return true;
        }
        if (!ray.met()) {
            return true;
        }
        // hitBlockPos is non-null here because met() was true. With nothing carried, equals(null)
        // is false and only the host itself counts.
        return ray.hitBlockPos().equals(blockCentre) || ray.hitBlockPos().equals(ownBlockInItsOwnFrame);
    }

    private static boolean eyeInOrAgainst(double eyeX, double eyeY, double eyeZ, BlockPos blockCentre) {
        // A point inside the block is at most sqrt(3)/2 ≈ 0.866 from its centre, below EYE_NEAR.
        // So this check only adds the points BlockPos.containing floors into this block, and the
        // distance test below covers the rest.
        if (BlockPos.containing(eyeX, eyeY, eyeZ).equals(blockCentre)) {
            return true;
        }
        double dx = eyeX - (blockCentre.getX() + 0.5);
        double dy = eyeY - (blockCentre.getY() + 0.5);
        double dz = eyeZ - (blockCentre.getZ() + 0.5);
        // Squared on both sides to avoid a square root. An eye 0.9 past the centre on one axis,
        // e.g. (x+1.4, y+0.5, z+0.5), gives 0.81 < 1.0 and counts as against the block.
        return dx * dx + dy * dy + dz * dz < EYE_NEAR * EYE_NEAR;
    }

}
