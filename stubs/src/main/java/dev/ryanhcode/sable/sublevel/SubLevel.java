// Stand-in for Sable's dev.ryanhcode.sable.sublevel.SubLevel (plain replacement: id, plot, pose and world bounds).
package dev.ryanhcode.sable.sublevel;

import java.util.UUID;

import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * A moving piece of a level: its blocks live in a plot of the same level, and its pose draws the plot into the world.
 * The pose is live: moving {@code logicalPose()} moves the sub-level, and its world bounds follow.
 */
public abstract class SubLevel implements SubLevelAccess {
    private final Level level;
    private final UUID uuid;
    @Nullable
    private final LevelPlot plot;
    protected final Pose3d pose;
    @Nullable
    private String name;
    private boolean removed;

    protected SubLevel(Level level, UUID uuid, @Nullable LevelPlot plot, Pose3dc pose) {
        this.level = level;
        this.uuid = uuid;
        this.plot = plot;
        this.pose = new Pose3d(pose);
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    @Nullable
    public String getName() {
        return name;
    }

    public void setName(@Nullable String name) {
        this.name = name;
    }

    public Level getLevel() {
        return level;
    }

    @Nullable
    public LevelPlot getPlot() {
        return plot;
    }

    /** The server-side pose (live; a host moves the sub-level through it). */
    public Pose3d logicalPose() {
        return pose;
    }

    public boolean isRemoved() {
        return removed;
    }

    /** Called by the container once the sub-level has left it. */
    public void markRemoved() {
        removed = true;
    }

    /** The world box the plot's blocks are drawn in: the plot bounds' corners through the pose. */
    @Override
    @Nullable
    public BoundingBox3dc boundingBox() {
        BoundingBox3ic local = plot == null ? null : plot.getBoundingBox();
        if (local == null) {
            return null;
        }
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        Vector3d corner = new Vector3d();
        for (int i = 0; i < 8; i++) {
            corner.set((i & 1) == 0 ? local.minX() : local.maxX() + 1.0,
                    (i & 2) == 0 ? local.minY() : local.maxY() + 1.0,
                    (i & 4) == 0 ? local.minZ() : local.maxZ() + 1.0);
            pose.transformPosition(corner, corner);
            minX = Math.min(minX, corner.x);
            minY = Math.min(minY, corner.y);
            minZ = Math.min(minZ, corner.z);
            maxX = Math.max(maxX, corner.x);
            maxY = Math.max(maxY, corner.y);
            maxZ = Math.max(maxZ, corner.z);
        }
        return new BoundingBox3d(minX, minY, minZ, maxX, maxY, maxZ);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + uuid + (name == null ? "" : " '" + name + "'") + "]";
    }
}
