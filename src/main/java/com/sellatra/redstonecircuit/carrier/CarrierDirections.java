/*
 * Converts block faces between a carrier's local frame and the world. The face's unit step vector
 * is rotated by the orientation quaternion, forward for local to world and inverse for world to
 * local, and the result is snapped to the face with the largest dot product. A null orientation,
 * pose or face is returned unrotated, so callers without a pose get identity behaviour.
 */
package com.sellatra.redstonecircuit.carrier;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * 容器局部方向与世界方向的换算，结果取最近的面.
 */
public final class CarrierDirections {

    private CarrierDirections() {}

    /**
     * 局部面 → 世界中最近的面.
     *
     * @param orientation 姿态（null 时不转）
     * @param local       局部面（null 时原样返回）
     */
    public static Direction worldDirection(@Nullable Quaterniondc orientation, Direction local) {
        if (orientation == null || local == null) return local;
        return nearest(rotate(orientation, local, false));
    }

    /** {@link #worldDirection(Quaterniondc, Direction)} 的姿态入口. */
    public static Direction worldDirection(@Nullable CarrierPose pose, Direction local) {
        return worldDirection(pose == null ? null : pose.orientation(), local);
    }

    /**
     * 世界面 → 容器局部中最近的面.
     *
     * @param world 世界方向（null 时原样返回）
     */
    public static Direction localDirection(@Nullable Quaterniondc orientation, Direction world) {
        if (orientation == null || world == null) return world;
        return nearest(rotate(orientation, world, true));
    }

    /** {@link #localDirection(Quaterniondc, Direction)} 的姿态入口. */
    public static Direction localDirection(@Nullable CarrierPose pose, Direction world) {
        return localDirection(pose == null ? null : pose.orientation(), world);
    }

    /**
     * 向量回到点积最大的面.
     *
     * <p>null、非有限值或近零向量返回 NORTH.</p>
     */
    public static Direction nearest(@Nullable Vector3dc vector) {
        // Degenerate input (null, NaN, infinite or near-zero length) falls back to NORTH instead
        // of an arbitrary face.
        if (vector == null || !vector.isFinite() || vector.lengthSquared() < 1.0e-12) {
            return Direction.NORTH;
        }

        Direction best = Direction.NORTH;
        double bestDot = Double.NEGATIVE_INFINITY;
        for (Direction candidate : Direction.values()) {
            double dot = vector.x() * candidate.getStepX()
                    + vector.y() * candidate.getStepY()
                    + vector.z() * candidate.getStepZ();
            // The strict comparison keeps the earlier face in Direction.values() order on ties:
            // (1, 0, 1) scores 1 on both SOUTH and EAST, and SOUTH wins because it comes first.
            if (dot > bestDot) {
                bestDot = dot;
                best = candidate;
            }
        }
        return best;
    }

    /** false=local→world、true=world→local. */
    private static Vector3d rotate(Quaterniondc orientation, Direction direction, boolean inverse) {
        Vector3d source = new Vector3d(direction.getStepX(), direction.getStepY(), direction.getStepZ());
        Vector3d out = new Vector3d();
        // The inverse transform undoes the forward one for the same orientation, which is what
        // makes localDirection reverse worldDirection.
        if (inverse) orientation.transformInverse(source, out);
        else orientation.transform(source, out);
        return out;
    }
}
