package com.sellatra.redstonecircuit.carrier;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Where one local block-space point lands in the world under a carrier's pose: position, pivot, optional
 * rotation and scale, plus the local block coordinates.
 *
 * @param rotation {@code null} when the pose's orientation has no x, y or z component
 */
public record CarrierFrame(Vector3d position, Vector3d pivot, @Nullable Quaternionf rotation, float scale,
                           double localX, double localY, double localZ) {
    /** The frame of one local block under the given pose. */
    public static CarrierFrame forBlock(CarrierPose pose, Vector3dc localBlock) {
        Quaternionf q = pose.orientationF();
        // Only the vector part is tested. An orientation with x, y and z all zero stores no
        // rotation, and worldOf and frameMatrix then skip it.
        boolean turned = q.x != 0 || q.y != 0 || q.z != 0;
        return new CarrierFrame(new Vector3d(pose.position()), new Vector3d(pose.pivot()),
                // No rotation at all for an axis-aligned carrier.
                turned ? q : null, (float) pose.scale(),
                localBlock.x(), localBlock.y(), localBlock.z());
    }

    /** The world position of {@code px, py, pz}: offset from the pivot, rotated, scaled, then moved to the position. */
    public Vector3d worldOf(double px, double py, double pz, Vector3d out) {
        double x = px - pivot.x;
        double y = py - pivot.y;
        double z = pz - pivot.z;
        if (rotation != null) {
            // v' = v + w·t + u×t with t = 2(u×v)
            double nx = rotation.x, ny = rotation.y, nz = rotation.z, nw = rotation.w;
            // This holds for a unit quaternion. A quarter turn about y, (0, 0.7071, 0, 0.7071),
            // gives t = (0, 0, -1.414) for offset (1, 0, 0), which then lands at (0, 0, -1).
            double tx = 2 * (ny * z - nz * y);
            double ty = 2 * (nz * x - nx * z);
            double tz = 2 * (nx * y - ny * x);
            x += nw * tx + ny * tz - nz * ty;
            y += nw * ty + nz * tx - nx * tz;
            z += nw * tz + nx * ty - ny * tx;
        }
        // The scale is uniform, so applying it after the rotation gives the same point as applying
        // it before.
        if (scale != 1.0f) {
            x *= scale;
            y *= scale;
            z *= scale;
        }
        return out.set(position.x + x, position.y + y, position.z + z);
    }

    /** The world position of the block's own centre. */
    public Vector3d blockCentre(Vector3d out) {
        // Local block (2, 0, 3) is projected from (2.5, 0.5, 3.5).
        return worldOf(localX + 0.5, localY + 0.5, localZ + 0.5, out);
    }

    /** The point's offset from the pivot, as floats. */
    public float[] emittedOffset(double px, double py, double pz, float[] out) {
        out[0] = (float) (px - pivot.x);
        out[1] = (float) (py - pivot.y);
        out[2] = (float) (pz - pivot.z);
        return out;
    }

    /** The offset of the block's corner from the pivot. */
    public float[] cornerOffset(float[] out) {
        return emittedOffset(localX, localY, localZ, out);
    }

    /** Translation to the position, then rotation and scale when present. */
    public Matrix4f frameMatrix() {
        // The pivot is not subtracted here. Applied to emittedOffset's result, this matrix gives
        // the same point as worldOf, up to float precision.
        Matrix4f matrix = new Matrix4f().translation((float) position.x, (float) position.y, (float) position.z);
        if (rotation != null) {
            matrix.rotate(rotation);
        }
        if (scale != 1.0f) {
            matrix.scale(scale, scale, scale);
        }
        return matrix;
    }

    public String describe() {
        // Locale.ROOT keeps the decimal separator a dot.
        return String.format(Locale.ROOT,
                "frame position=(%.3f, %.3f, %.3f) pivot=(%.3f, %.3f, %.3f) local=(%.1f, %.1f, %.1f) turned=%s scale=%.3f",
                position.x, position.y, position.z, pivot.x, pivot.y, pivot.z,
                localX, localY, localZ, rotation == null ? "no" : "yes", scale);
    }

    @Override
    @Nullable
    public Quaternionf rotation() {
        return rotation;
    }
}
