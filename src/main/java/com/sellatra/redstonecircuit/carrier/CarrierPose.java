package com.sellatra.redstonecircuit.carrier;

import java.util.Locale;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Where a carrier stands: local positions map to the world as
 * {@code world = orientation · (scale · (local − pivot)) + position}, the same convention as Sable's poses.
 *
 * <p>The vectors and the quaternion are mutable joml objects; nothing here changes them, and callers treat a
 * pose as a value.
 */
public record CarrierPose(Vector3d position, Quaterniond orientation, Vector3d pivot, double scale) {

    /** Position difference under which two poses still count as the same, in blocks. */
    private static final double POSITION_EPSILON = 1.0E-4;
    /** Rotation difference under which two orientations still count as the same, in degrees. */
    private static final double ORIENTATION_EPSILON_DEGREES = 0.01;

    /** A pure translation: pivot at the origin, no rotation, scale 1, so {@code world = local + translation}. */
    public static CarrierPose at(Vector3dc translation) {
        return new CarrierPose(new Vector3d(translation), new Quaterniond(), new Vector3d(), 1.0);
    }

    /**
     * The pose of a Create contraption from its anchor and its rotated unit axes. Create maps a local point as
     * {@code R·(p − ½) + ½ + anchor}, so the pivot is the centre of the anchor block and the position the anchor
     * plus one half. Null when the axes are unusable.
     */
    @Nullable
    public static CarrierPose fromContraptionBasis(Vector3dc anchor, Vector3dc x, Vector3dc y, Vector3dc z) {
        Matrix3d basis = new Matrix3d(x, y, z);
        Quaterniond orientation = new Quaterniond().setFromUnnormalized(basis);
        if (!orientation.isFinite() || orientation.lengthSquared() < 1.0E-9) {
            return null;
        }
        Vector3d position = new Vector3d(anchor).add(0.5, 0.5, 0.5);
        if (!position.isFinite()) {
            return null;
        }
        return new CarrierPose(position, orientation.normalize(), new Vector3d(0.5, 0.5, 0.5), 1.0);
    }

    /**
     * The pose {@code t} of the way from {@code previous} to {@code current}. A missing end yields the other one.
     */
    @Nullable
    public static CarrierPose lerp(double t, @Nullable CarrierPose previous, @Nullable CarrierPose current) {
        if (previous == null) {
            return current;
        }
        if (current == null) {
            return previous;
        }
        double f = Math.max(0.0, Math.min(1.0, t));
        Vector3d position = new Vector3d(previous.position).lerp(current.position, f);
        Vector3d pivot = new Vector3d(previous.pivot).lerp(current.pivot, f);
        Quaterniond orientation = new Quaterniond(previous.orientation).slerp(current.orientation, f);
        if (!orientation.isFinite() || orientation.lengthSquared() < 1.0E-9) {
            orientation = new Quaterniond(current.orientation);
        }
        double scale = previous.scale + (current.scale - previous.scale) * f;
        return new CarrierPose(position, orientation.normalize(), pivot, scale);
    }

    /** The world position of the centre of a local block. */
    public static Vector3d blockCentreOf(CarrierPose pose, BlockPos localPos) {
        return pose.blockCentre(new Vector3d(localPos.getX(), localPos.getY(), localPos.getZ()), new Vector3d());
    }

    /** Local to world; {@code out} may be {@code local} itself. */
    public Vector3d transformPosition(Vector3dc local, Vector3d out) {
        out.set(local).sub(pivot).mul(scale);
        orientation.transform(out);
        return out.add(position);
    }

    /** World to local; {@code out} may be {@code world} itself. */
    public Vector3d transformPositionInverse(Vector3dc world, Vector3d out) {
        out.set(world).sub(position);
        orientation.transformInverse(out);
        return out.div(scale).add(pivot);
    }

    /** The world position of the centre of the local block whose corner is {@code localBlock}. */
    public Vector3d blockCentre(Vector3dc localBlock, Vector3d out) {
        out.set(localBlock).add(0.5, 0.5, 0.5);
        return transformPosition(out, out);
    }

    /** The orientation as floats, for the renderer. */
    public Quaternionf orientationF() {
        return new Quaternionf(orientation);
    }

    /** The angle of the whole rotation, in degrees (0 to 180). */
    public double rotationDegrees() {
        double w = Math.min(1.0, Math.abs(orientation.w / Math.max(1.0E-12, Math.sqrt(orientation.lengthSquared()))));
        return Math.toDegrees(2.0 * Math.acos(w));
    }

    /** The angle of the rotation that turns this orientation into {@code other}'s, in degrees (0 to 180). */
    public double orientationDeltaDegrees(CarrierPose other) {
        double lengths = Math.sqrt(orientation.lengthSquared() * other.orientation.lengthSquared());
        if (lengths < 1.0E-12) {
            return 0.0;
        }
        double dot = Math.min(1.0, Math.abs(orientation.dot(other.orientation) / lengths));
        return Math.toDegrees(2.0 * Math.acos(dot));
    }

    /** Whether {@code other} faces the same way, within {@link #ORIENTATION_EPSILON_DEGREES}. */
    public boolean sameOrientation(CarrierPose other) {
        return other != null && orientationDeltaDegrees(other) <= ORIENTATION_EPSILON_DEGREES;
    }

    /** Whether {@code other} is this pose up to the epsilons; never for null. */
    public boolean closeTo(@Nullable CarrierPose other) {
        if (other == null) {
            return false;
        }
        return position.distance(other.position) <= POSITION_EPSILON
                && pivot.distance(other.pivot) <= POSITION_EPSILON
                && Math.abs(scale - other.scale) <= POSITION_EPSILON
                && sameOrientation(other);
    }

    public String describe() {
        return String.format(Locale.ROOT,
                "pos=(%.3f, %.3f, %.3f) rot=%.3fdeg q=(%.4f, %.4f, %.4f, %.4f) pivot=(%.3f, %.3f, %.3f) scale=%.3f",
                position.x, position.y, position.z, rotationDegrees(),
                orientation.x, orientation.y, orientation.z, orientation.w,
                pivot.x, pivot.y, pivot.z, scale);
    }
}
