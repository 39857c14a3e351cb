package com.sellatra.redstonecircuit.client;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * A check of the pose matrix handed to the renderer: model-space probe points (a block's
 * centre and a corner) are pushed through the matrix and the camera offset, and the world
 * positions they land on are compared with the positions the pose says they should have.
 *
 * <p>{@link #matrixDelta()} is the distance between where the centre lands and where it is
 * expected; {@link #span()} is the distance between the landed centre and corner, which for
 * a whole block is {@code sqrt(3)/2 * |scale|}.
 */
record CarrierMatrixProbe(
        String label,
        String carrier,
        boolean turned,
        float scale,
        Vector3d position,
        Vector3f centreProbe,
        Vector3f cornerProbe,
        Vector3d centreExpected,
        Vector3d cornerExpected,
        Matrix4f matrix,
        Vector3d camera) {

    /** Differences up to this many blocks are treated as agreement. */
    static final double MATRIX_TOLERANCE = 1.0e-3;

    /** The probe point as the renderer places it: through the pose matrix, then offset by the camera. */
    Vector3d worldOf(Vector3f point, Vector3d into) {
        // A fresh destination so the probe vectors themselves are never modified.
        Vector3f p = matrix.transformPosition(point.x, point.y, point.z, new Vector3f());
        // The camera is added in double after the float transform, so the matrix works relative to
        // the camera and large world coordinates keep double precision.
        return into.set(p.x() + camera.x, p.y() + camera.y, p.z() + camera.z);
    }

    /** Where the matrix lands the block's centre. */
    Vector3d centreWorld() {
        return worldOf(centreProbe, new Vector3d());
    }

    /** Where the matrix lands the block's corner. */
    Vector3d cornerWorld() {
        return worldOf(cornerProbe, new Vector3d());
    }

    /** Landed centre against the expected centre, in blocks. */
    double matrixDelta() {
        return centreWorld().distance(centreExpected);
    }

    /** Landed corner against the expected corner, in blocks. */
    double cornerDelta() {
        return cornerWorld().distance(cornerExpected);
    }

    /** The distance between the landed centre and corner. */
    double span() {
        return cornerWorld().distance(centreWorld());
    }

    /** The centre-to-corner distance of a whole block at this scale. */
    double expectedSpan() {
        // The abs lets a mirrored scale span the same. E.g. scale 1 gives 0.8660 and scale -2
        // gives 1.7321.
        return Math.sqrt(3.0d) / 2.0d * Math.abs(scale);
    }

    boolean collapsed() {
        // Only a span shorter than expected by more than the tolerance counts; a longer span does
        // not.
        return span() < expectedSpan() - MATRIX_TOLERANCE;
    }

    String describe() {
        return String.format(Locale.ROOT,
                "matrixProbe[%s] carrier=%s matrixDelta=%.4f cornerDelta=%.4f span=%.4f"
                        + " centreWorld=%s centreExpected=%s frame=(%.3f, %.3f, %.3f) turned=%s scale=%.3f %s",
                label, carrier, matrixDelta(), cornerDelta(), span(),
                vector(centreWorld()), vector(centreExpected),
                position.x, position.y, position.z, turned ? "yes" : "no", scale, verdict());
    }

    private String verdict() {
        double delta = matrixDelta();
        StringBuilder sb = new StringBuilder();
        // A delta of exactly MATRIX_TOLERANCE still counts as agreement.
        if (delta > MATRIX_TOLERANCE) {
            sb.append("*** THE MATRIX DOES NOT DRAW THE COMPONENT WHERE THE POSE SAYS: off by ")
                    .append(fmt(delta)).append(" block(s). ");
            // Above 100 blocks the order message is given; between the tolerance and 100 blocks,
            // the rounding message.
            if (delta > 100.0d) {
                sb.append("Hundreds of blocks is the COMPOSITION ORDER: the pose stack was built ")
                        .append("T(-pivot)·R·T(position) where the contract is ")
                        .append("T(position)·R·T(-pivot), which agrees only at R = I - the one frame ")
                        .append("per turn in which the geometry flashes into view. ");
            } else {
                sb.append("A small but non-zero value is float rounding in a translation. ");
            }
            // A collapse is reported in addition to the offset, not instead of it.
            if (collapsed()) {
                sb.append("AND THE BLOCK HAS COLLAPSED TO A POINT (span=").append(fmt(span()))
                        .append(" where a block spans ").append(fmt(expectedSpan()))
                        .append("): a plot-scale pivot has been narrowed to a float. ");
            }
            sb.append("***");
        } else if (collapsed()) {
            sb.append("*** matrixDelta is small but THE BLOCK HAS COLLAPSED TO A POINT (span=")
                    .append(fmt(span())).append(" where a block spans ").append(fmt(expectedSpan()))
                    .append("): every vertex of the shell is landing on one place ***");
        } else {
            sb.append("OK-matrix (the matrix the renderer was handed draws the host block at the world ")
                    .append("position the double arithmetic names, with a block's own extent)");
        }
        return sb.toString();
    }

    private static String fmt(double value) {
        return String.format(Locale.ROOT, "%.4f", value);
    }

    private static String vector(@Nullable Vector3d v) {
        // A null vector prints as "-".
        return v == null ? "-" : String.format(Locale.ROOT, "(%.3f, %.3f, %.3f)", v.x, v.y, v.z);
    }
}
