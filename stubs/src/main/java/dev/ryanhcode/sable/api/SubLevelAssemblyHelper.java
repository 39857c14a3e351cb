// Stand-in for Sable's dev.ryanhcode.sable.api.SubLevelAssemblyHelper (plain replacement: moves world blocks into a new sub-level's plot and back).
package dev.ryanhcode.sable.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

/**
 * Assembly: the given world blocks (states and block-entity data) move into a fresh plot around its centre block, the
 * world cells become air, and the new sub-level's pose draws the plot exactly where the blocks stood. The sub-level is
 * added to the container (observers told) only once all of that is done.
 */
public final class SubLevelAssemblyHelper {
    /** Moves: no drops, no shape updates; neighbours are told afterwards, once every cell has moved. */
    private static final int MOVE_FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_MOVE_BY_PISTON;

    private SubLevelAssemblyHelper() {
    }

    /**
     * Assembles the non-air blocks of {@code blocks} that lie in {@code bounds} into a new sub-level anchored at
     * {@code anchor}. Null when nothing would move or the box does not fit in one plot.
     */
    @Nullable
    public static ServerSubLevel assembleBlocks(ServerLevel level, BlockPos anchor, Collection<BlockPos> blocks,
                                               BoundingBox3ic bounds) {
        List<BlockPos> moving = new ArrayList<>();
        for (BlockPos pos : new LinkedHashSet<>(blocks)) {
            if (bounds.contains(pos.getX(), pos.getY(), pos.getZ()) && !level.getBlockState(pos).isAir()) {
                moving.add(pos.immutable());
            }
        }
        int half = ServerSubLevelContainer.PLOT_SPAN_CHUNKS * 8;
        if (moving.isEmpty()
                || Math.max(Math.abs(bounds.minX() - anchor.getX()), Math.abs(bounds.maxX() - anchor.getX())) >= half
                || Math.max(Math.abs(bounds.minZ() - anchor.getZ()), Math.abs(bounds.maxZ() - anchor.getZ())) >= half) {
            return null;
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        ServerLevelPlot plot = container.allocatePlot(anchor.getY());
        BlockPos center = plot.getCenterBlock();

        Map<BlockPos, BlockPos> moves = new LinkedHashMap<>();
        for (BlockPos from : moving) {
            moves.put(from, center.offset(from.subtract(anchor)));
        }
        moveAll(level, moves, Rotation.NONE);
        for (BlockPos to : moves.values()) {
            plot.expandBounds(to);
        }

        Pose3d pose = new Pose3d();
        pose.position().set(anchor.getX() + 0.5, anchor.getY() + 0.5, anchor.getZ() + 0.5);
        pose.rotationPoint().set(center.getX() + 0.5, center.getY() + 0.5, center.getZ() + 0.5);
        ServerSubLevel subLevel = new ServerSubLevel(level, java.util.UUID.randomUUID(), plot, pose);
        container.addSubLevel(subLevel);
        return subLevel;
    }

    /**
     * Puts the plot's blocks back into the world at the cells the pose draws their centres in, turned by the pose's
     * quarter turn about the vertical (if it is one), and empties the plot.
     */
    public static void disassemble(ServerSubLevel subLevel) {
        ServerLevelPlot plot = subLevel.getPlot();
        BoundingBox3ic box = plot == null ? null : plot.getBoundingBox();
        if (box == null) {
            return;
        }
        Pose3dc pose = subLevel.logicalPose();
        Map<BlockPos, BlockPos> moves = new LinkedHashMap<>();
        Vector3d at = new Vector3d();
        for (BlockPos cell : cells(box)) {
            if (subLevel.getLevel().getBlockState(cell).isAir()) {
                continue;
            }
            pose.transformPosition(at.set(cell.getX() + 0.5, cell.getY() + 0.5, cell.getZ() + 0.5), at);
            moves.put(cell, BlockPos.containing(at.x, at.y, at.z));
        }
        moveAll(subLevel.getLevel(), moves, quarterTurnOf(pose.orientation()));
    }

    /** Empties the plot (its blocks are destroyed without drops). */
    public static void clearPlot(ServerSubLevel subLevel) {
        ServerLevelPlot plot = subLevel.getPlot();
        BoundingBox3ic box = plot == null ? null : plot.getBoundingBox();
        if (box == null) {
            return;
        }
        ServerLevel level = subLevel.getLevel();
        for (BlockPos cell : cells(box)) {
            if (!level.getBlockState(cell).isAir()) {
                level.removeBlockEntity(cell);
                level.setBlock(cell, Blocks.AIR.defaultBlockState(), MOVE_FLAGS);
            }
        }
    }

    /** Copies every source cell to its target (state and block-entity data), clears the sources, then tells neighbours. */
    private static void moveAll(ServerLevel level, Map<BlockPos, BlockPos> moves, Rotation rotation) {
        Map<BlockPos, BlockState> states = new LinkedHashMap<>();
        Map<BlockPos, CompoundTag> data = new LinkedHashMap<>();
        for (BlockPos from : moves.keySet()) {
            states.put(from, level.getBlockState(from));
            BlockEntity blockEntity = level.getBlockEntity(from);
            if (blockEntity != null) {
                data.put(from, blockEntity.saveWithFullMetadata(level.registryAccess()));
            }
        }
        for (BlockPos from : moves.keySet()) {
            level.removeBlockEntity(from);
            level.setBlock(from, Blocks.AIR.defaultBlockState(), MOVE_FLAGS);
        }
        for (Map.Entry<BlockPos, BlockPos> move : moves.entrySet()) {
            BlockPos to = move.getValue();
            level.setBlock(to, states.get(move.getKey()).rotate(rotation), MOVE_FLAGS);
            CompoundTag tag = data.get(move.getKey());
            BlockEntity moved = tag == null ? null : level.getBlockEntity(to);
            if (moved != null) {
                tag.putInt("x", to.getX());
                tag.putInt("y", to.getY());
                tag.putInt("z", to.getZ());
                moved.loadWithComponents(tag, level.registryAccess());
                moved.setChanged();
            }
        }
        for (Map.Entry<BlockPos, BlockPos> move : moves.entrySet()) {
            level.updateNeighborsAt(move.getKey(), states.get(move.getKey()).getBlock());
            level.updateNeighborsAt(move.getValue(), states.get(move.getKey()).getBlock());
        }
    }

    private static List<BlockPos> cells(BoundingBox3ic box) {
        List<BlockPos> out = new ArrayList<>();
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int y = box.minY(); y <= box.maxY(); y++) {
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    out.add(new BlockPos(x, y, z));
                }
            }
        }
        return out;
    }

    /** The quarter turn about +Y an orientation is (within a small tolerance), or NONE. */
    private static Rotation quarterTurnOf(Quaterniondc orientation) {
        Vector3d up = orientation.transform(new Vector3d(0, 1, 0));
        Vector3d east = orientation.transform(new Vector3d(1, 0, 0));
        if (up.distance(0, 1, 0) > 1.0e-3) {
            return Rotation.NONE;
        }
        if (east.distance(0, 0, 1) < 1.0e-3) {
            return Rotation.CLOCKWISE_90;
        }
        if (east.distance(-1, 0, 0) < 1.0e-3) {
            return Rotation.CLOCKWISE_180;
        }
        if (east.distance(0, 0, -1) < 1.0e-3) {
            return Rotation.COUNTERCLOCKWISE_90;
        }
        return Rotation.NONE;
    }
}
