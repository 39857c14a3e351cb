// Stand-in for Sable's dev.ryanhcode.sable.companion.math.Pose3dc (plain replacement: only what redstonecircuit calls).
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** A read-only pose: world = orientation * (scale * (local - rotationPoint)) + position. */
public interface Pose3dc {
    Vector3dc position();

    Quaterniondc orientation();

    Vector3dc rotationPoint();

    Vector3dc scale();

    /** Maps a plot (local) point to the world; writes and returns {@code dest}. */
    Vector3d transformPosition(Vector3dc local, Vector3d dest);

    /** Maps a world point back into the plot; writes and returns {@code dest}. */
    Vector3d transformPositionInverse(Vector3dc world, Vector3d dest);
}
