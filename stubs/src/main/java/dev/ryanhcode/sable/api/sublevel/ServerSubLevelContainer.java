// Stand-in for Sable's dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer (plain replacement: plots, sub-levels, removal, holding, tick).
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.joml.Vector3d;

/**
 * A server level's sub-levels. Plots are laid out on a grid of {@link #PLOT_SPAN_CHUNKS}-chunk squares starting at
 * chunk {@link #PLOT_ORIGIN_CHUNK} on both axes, far from where players build.
 */
public class ServerSubLevelContainer extends SubLevelContainer {
    public static final int PLOT_ORIGIN_CHUNK = 1_250_000;
    public static final int PLOT_SPAN_CHUNKS = 16;
    private static final int PLOTS_PER_ROW = 256;
    /** One physics step per game tick. */
    public static final double TIME_STEP = 1.0 / 20.0;

    private final SubLevelPhysicsSystem physicsSystem;
    private final SubLevelHoldingChunkMap holdingChunkMap = new SubLevelHoldingChunkMap();
    private int nextPlot;

    ServerSubLevelContainer(ServerLevel level) {
        super(level);
        this.physicsSystem = new SubLevelPhysicsSystem(level);
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) level;
    }

    public SubLevelHoldingChunkMap getHoldingChunkMap() {
        return holdingChunkMap;
    }

    /** A fresh plot whose centre block sits at height {@code centerY}. */
    public ServerLevelPlot allocatePlot(int centerY) {
        return plotAt(nextPlot++, centerY);
    }

    private ServerLevelPlot plotAt(int index, int centerY) {
        ChunkPos plotPos = new ChunkPos(PLOT_ORIGIN_CHUNK + (index % PLOTS_PER_ROW) * PLOT_SPAN_CHUNKS,
                PLOT_ORIGIN_CHUNK + (index / PLOTS_PER_ROW) * PLOT_SPAN_CHUNKS);
        BlockPos center = new BlockPos(plotPos.x * 16 + PLOT_SPAN_CHUNKS * 8, centerY, plotPos.z * 16 + PLOT_SPAN_CHUNKS * 8);
        return new ServerLevelPlot(getLevel(), index, plotPos, PLOT_SPAN_CHUNKS, center);
    }

    /** Files a sub-level and tells the observers. */
    public void addSubLevel(ServerSubLevel subLevel) {
        add(subLevel);
    }

    /**
     * Takes a sub-level out. DISASSEMBLED puts its blocks back into the world where its pose draws them, REMOVED
     * clears its plot, UNLOADED files it in the holding-chunk map (its blocks stay in the plot). The observers are
     * told before the sub-level is marked removed.
     */
    public void removeSubLevel(SubLevel subLevel, SubLevelRemovalReason reason) {
        if (subLevel == null || subLevel.isRemoved() || getSubLevel(subLevel.getUniqueId()) != subLevel) {
            return;
        }
        if (subLevel instanceof ServerSubLevel server) {
            switch (reason) {
                case DISASSEMBLED -> SubLevelAssemblyHelper.disassemble(server);
                case REMOVED -> SubLevelAssemblyHelper.clearPlot(server);
                case UNLOADED -> {
                    Vector3d at = new Vector3d(server.logicalPose().position());
                    holdingChunkMap.hold(server.getUniqueId(),
                            new ChunkPos((int) Math.floor(at.x) >> 4, (int) Math.floor(at.z) >> 4), save(server));
                }
            }
        }
        remove(subLevel, reason);
    }

    /** Observers first, then the physics step (which fires the post-physics event). */
    public void tick() {
        for (SubLevelObserver observer : observers()) {
            observer.tick(this);
        }
        physicsSystem.tick(TIME_STEP);
    }

    private static CompoundTag save(ServerSubLevel subLevel) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("uuid", subLevel.getUniqueId());
        if (subLevel.getName() != null) {
            tag.putString("name", subLevel.getName());
        }
        ServerLevelPlot plot = subLevel.getPlot();
        tag.putInt("plot", plot.getIndex());
        tag.putInt("center_y", plot.getCenterBlock().getY());
        BoundingBox3ic box = plot.getBoundingBox();
        if (box != null) {
            CompoundTag bounds = new CompoundTag();
            bounds.putInt("min_x", box.minX());
            bounds.putInt("min_y", box.minY());
            bounds.putInt("min_z", box.minZ());
            bounds.putInt("max_x", box.maxX());
            bounds.putInt("max_y", box.maxY());
            bounds.putInt("max_z", box.maxZ());
            tag.put("bounds", bounds);
        }
        Pose3dc pose = subLevel.logicalPose();
        tag.put("pose", savePose(pose));
        return tag;
    }

    private ServerSubLevel load(CompoundTag tag) {
        ServerLevelPlot plot = plotAt(tag.getInt("plot"), tag.getInt("center_y"));
        if (tag.contains("bounds")) {
            CompoundTag bounds = tag.getCompound("bounds");
            plot.expandBounds(new BlockPos(bounds.getInt("min_x"), bounds.getInt("min_y"), bounds.getInt("min_z")));
            plot.expandBounds(new BlockPos(bounds.getInt("max_x"), bounds.getInt("max_y"), bounds.getInt("max_z")));
        }
        ServerSubLevel subLevel = new ServerSubLevel(getLevel(), tag.getUUID("uuid"), plot, loadPose(tag.getCompound("pose")));
        if (tag.contains("name")) {
            subLevel.setName(tag.getString("name"));
        }
        return subLevel;
    }

    private static CompoundTag savePose(Pose3dc pose) {
        CompoundTag tag = new CompoundTag();
        putVector(tag, "position", pose.position().x(), pose.position().y(), pose.position().z());
        putVector(tag, "rotation_point", pose.rotationPoint().x(), pose.rotationPoint().y(), pose.rotationPoint().z());
        putVector(tag, "scale", pose.scale().x(), pose.scale().y(), pose.scale().z());
        tag.put("qx", DoubleTag.valueOf(pose.orientation().x()));
        tag.put("qy", DoubleTag.valueOf(pose.orientation().y()));
        tag.put("qz", DoubleTag.valueOf(pose.orientation().z()));
        tag.put("qw", DoubleTag.valueOf(pose.orientation().w()));
        return tag;
    }

    private static Pose3d loadPose(CompoundTag tag) {
        Pose3d pose = new Pose3d();
        pose.position().set(tag.getDouble("position_x"), tag.getDouble("position_y"), tag.getDouble("position_z"));
        pose.rotationPoint().set(tag.getDouble("rotation_point_x"), tag.getDouble("rotation_point_y"),
                tag.getDouble("rotation_point_z"));
        pose.scale().set(tag.getDouble("scale_x"), tag.getDouble("scale_y"), tag.getDouble("scale_z"));
        pose.orientation().set(tag.getDouble("qx"), tag.getDouble("qy"), tag.getDouble("qz"), tag.getDouble("qw"));
        return pose;
    }

    private static void putVector(CompoundTag tag, String name, double x, double y, double z) {
        tag.put(name + "_x", DoubleTag.valueOf(x));
        tag.put(name + "_y", DoubleTag.valueOf(y));
        tag.put(name + "_z", DoubleTag.valueOf(z));
    }
}
