package com.sellatra.redstonecircuit.block;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;

/**
 * The four directions that lie in the plane of a mount, in clockwise order as
 * seen from the mount's side: each one is the previous turned a quarter about
 * the mount ({@code mount x facing}). The floor runs north, east, south, west;
 * a west wall north, down, south, up. The index is also the model slot of a
 * surface part.
 */
public final class SurfaceRing {
    private static final Map<Direction, List<Direction>> RINGS = new EnumMap<>(Direction.class);

    static {
        for (Direction mount : Direction.values()) {
            // North starts every ring that contains it; the north-south walls start at up.
            Direction start = mount.getAxis() == Direction.Axis.Z ? Direction.UP : Direction.NORTH;
            List<Direction> ring = new ArrayList<>(4);
            Direction step = start;
            for (int i = 0; i < 4; i++) {
                ring.add(step);
                step = next(mount, step);
            }
            RINGS.put(mount, List.copyOf(ring));
        }
    }

    private SurfaceRing() {}

    /** The in-plane directions of {@code mount}, clockwise. */
    public static List<Direction> of(Direction mount) {
        return RINGS.get(mount);
    }

    /**
     * One clockwise quarter turn of {@code facing} within the plane of
     * {@code mount}: the cross product {@code mount x facing}. A facing on the
     * mount's own axis has no turn and comes back unchanged.
     */
    public static Direction next(Direction mount, Direction facing) {
        int ax = mount.getStepX(), ay = mount.getStepY(), az = mount.getStepZ();
        int bx = facing.getStepX(), by = facing.getStepY(), bz = facing.getStepZ();
        Direction turned = Direction.fromDelta(ay * bz - az * by, az * bx - ax * bz, ax * by - ay * bx);
        return turned == null ? facing : turned;
    }
}
