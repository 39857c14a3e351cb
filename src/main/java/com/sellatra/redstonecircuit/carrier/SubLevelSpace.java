package com.sellatra.redstonecircuit.carrier;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * One sub-level plot: its id, the local block extent it occupies, the world
 * bounds it is drawn at, and its pose when known.
 */
public record SubLevelSpace(
    UUID uuid,
    int localMinX,
    int localMinY,
    int localMinZ,
    int localMaxX,
    int localMaxY,
    int localMaxZ,
    double worldMinX,
    double worldMinY,
    double worldMinZ,
    double worldMaxX,
    double worldMaxY,
    double worldMaxZ,
    @Nullable CarrierPose pose
) {

    public CarrierId carrier() {
        return CarrierId.subLevel(uuid);
    }

    /** Whether a pose is known; the pose-based conversions answer null without one. */
    public boolean hasPose() {
        return pose != null;
    }

    /** Whether the centre of a world block lies within the world bounds. */
    public boolean containsWorld(BlockPos pos) {
        if (pos == null) {
            return false;
        }
        // The block centre is tested against inclusive bounds. For example, block 3 is at 3.5,
        // which lies inside bounds [3.0, 4.0].
        double x = pos.getX() + 0.5;
        double y = pos.getY() + 0.5;
        double z = pos.getZ() + 0.5;
        return x >= worldMinX && x <= worldMaxX
            && y >= worldMinY && y <= worldMaxY
            && z >= worldMinZ && z <= worldMaxZ;
    }

    /** The centre of the world bounds. */
    public Vector3d worldCentre() {
        return new Vector3d(
            (worldMinX + worldMaxX) / 2.0, (worldMinY + worldMaxY) / 2.0, (worldMinZ + worldMaxZ) / 2.0);
    }

    /**
     * The local block under a world position, through the inverse pose;
     * null without a pose or when the result is not finite.
     */
    @Nullable
    public BlockPos localFor(BlockPos world) {
        if (pose == null || world == null) {
            return null;
        }
        // The block corner is transformed here, not its centre as in containsWorld.
        Vector3d local = pose.transformPositionInverse(
            new Vector3d(world.getX(), world.getY(), world.getZ()), new Vector3d());
        if (!local.isFinite()) {
            return null;
        }
        // Each coordinate is rounded, not floored. Math.round rounds halves up, so 2.5 gives 3 and
        // -2.5 gives -2.
        return new BlockPos(
            (int) Math.round(local.x), (int) Math.round(local.y), (int) Math.round(local.z));
    }

    /**
     * The world position of a local block, through the pose; null without a
     * pose or when the result is not finite.
     */
    @Nullable
    public Vector3d worldFor(BlockPos localPos) {
        if (pose == null || localPos == null) {
            return null;
        }
        Vector3d world = pose.transformPosition(
            new Vector3d(localPos.getX(), localPos.getY(), localPos.getZ()), new Vector3d());
        return world.isFinite() ? world : null;
    }

    /** {@link #localFor}, accepted only if mapping it back lands within {@code tolerance} of the world position. */
    @Nullable
    public BlockPos localForVerified(BlockPos worldPos, double tolerance) {
        BlockPos local = localFor(worldPos);
        if (local == null) {
            return null;
        }
        return verify(worldPos, local, tolerance) ? local : null;
    }

    /** Whether the local block maps back to within {@code tolerance} of the world position. */
    public boolean verify(BlockPos world, BlockPos local, double tolerance) {
        Vector3d back = worldFor(local);
        // Distance is measured from the world block's corner, in blocks.
        return back != null && world != null
            && back.distance(world.getX(), world.getY(), world.getZ()) <= tolerance;
    }

    /**
     * Drawn world positions of up to {@code limit} blocks in the local extent
     * for which the lookup reports a component. Empty without a pose.
     */
    public List<BlockPos> worldPositionsWithComponents(ComponentLookup components, int limit) {
        List<BlockPos> out = new ArrayList<>();
        if (pose == null || components == null || limit <= 0) {
            return out;
        }
        // Bounds are inclusive. The size check in every loop stops the scan as soon as limit
        // positions are found; otherwise every block of the extent is visited.
        for (int x = localMinX; x <= localMaxX && out.size() < limit; x++) {
            for (int y = localMinY; y <= localMaxY && out.size() < limit; y++) {
                for (int z = localMinZ; z <= localMaxZ && out.size() < limit; z++) {
                    // Blocks with no drawn position are skipped.
                    BlockPos world = CarrierProjection.drawnBlockOf(pose, new BlockPos(x, y, z));
                    if (world != null && components.hasComponent(world)) {
                        out.add(world);
                    }
                }
            }
        }
        return out;
    }

    @FunctionalInterface
    public interface ComponentLookup {
        boolean hasComponent(BlockPos position);
    }

    /** The block nearest a world position, by rounding each coordinate. */
    public static BlockPos nearestWorldBlock(Vector3dc world) {
        return new BlockPos(
            (int) Math.round(world.x()), (int) Math.round(world.y()), (int) Math.round(world.z()));
    }

    /** The centre of a box. */
    public static Vector3dc centre(double fromX, double fromY, double fromZ, double toX, double toY, double toZ) {
        return new Vector3d((fromX + toX) / 2.0, (fromY + toY) / 2.0, (fromZ + toZ) / 2.0);
    }
}
