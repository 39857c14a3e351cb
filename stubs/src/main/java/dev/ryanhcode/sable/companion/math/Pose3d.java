// Stand-in for Sable's dev.ryanhcode.sable.companion.math.Pose3d (plain replacement: a mutable pose a host or test can move).
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** A mutable pose; the returned vectors are the live ones, so moving them moves the pose. */
public class Pose3d implements Pose3dc {
    private final Vector3d position = new Vector3d();
    private final Quaterniond orientation = new Quaterniond();
    private final Vector3d rotationPoint = new Vector3d();
    private final Vector3d scale = new Vector3d(1.0, 1.0, 1.0);

    public Pose3d() {
    }

    public Pose3d(Pose3dc other) {
        set(other);
    }

    public Pose3d set(Pose3dc other) {
        position.set(other.position());
        orientation.set(other.orientation());
        rotationPoint.set(other.rotationPoint());
        scale.set(other.scale());
        return this;
    }

    @Override
    public Vector3d position() {
        return position;
    }

    @Override
    public Quaterniond orientation() {
        return orientation;
    }

    @Override
    public Vector3d rotationPoint() {
        return rotationPoint;
    }

    @Override
    public Vector3d scale() {
        return scale;
    }

    @Override
    public Vector3d transformPosition(Vector3dc local, Vector3d dest) {
        dest.set(local).sub(rotationPoint).mul(scale);
        orientation.transform(dest);
        return dest.add(position);
    }

    @Override
    public Vector3d transformPositionInverse(Vector3dc world, Vector3d dest) {
        dest.set(world).sub(position);
        orientation.transformInverse(dest);
        return dest.div(scale).add(rotationPoint);
    }

    /** The pose between {@code from} (t = 0) and {@code to} (t = 1). */
    public static Pose3d lerp(Pose3dc from, Pose3dc to, double t) {
        Pose3d out = new Pose3d(to);
        from.position().lerp(to.position(), t, out.position);
        from.orientation().slerp(to.orientation(), t, out.orientation);
        from.rotationPoint().lerp(to.rotationPoint(), t, out.rotationPoint);
        from.scale().lerp(to.scale(), t, out.scale);
        return out;
    }

    @Override
    public String toString() {
        return "Pose3d[position=" + position + ", orientation=" + orientation + ", rotationPoint=" + rotationPoint
                + ", scale=" + scale + "]";
    }
}
