// Stand-in for Sable's dev.ryanhcode.sable.sublevel.plot.LevelPlot (plain replacement: a square of chunks in the same level).
package dev.ryanhcode.sable.sublevel.plot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The storage of one sub-level: a square of {@code spanChunks} x {@code spanChunks} chunks of its own level, far from
 * where players build. {@link #getBoundingBox} is the extent of the blocks placed into it.
 */
public class LevelPlot {
    /** The plot's first chunk (its north-west corner). */
    public final ChunkPos plotPos;
    protected final Level level;
    private final int spanChunks;
    private final BlockPos centerBlock;
    @Nullable
    private BoundingBox3i bounds;
    private final Map<Long, PlotChunkHolder> holders = new HashMap<>();

    public LevelPlot(Level level, ChunkPos plotPos, int spanChunks, BlockPos centerBlock) {
        this.level = level;
        this.plotPos = plotPos;
        this.spanChunks = spanChunks;
        this.centerBlock = centerBlock.immutable();
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getCenterBlock() {
        return centerBlock;
    }

    @Nullable
    public BoundingBox3ic getBoundingBox() {
        return bounds;
    }

    /** Grows the block extent to take {@code pos} in. */
    public void expandBounds(BlockPos pos) {
        if (bounds == null) {
            bounds = new BoundingBox3i(pos, pos);
        } else {
            bounds.expandTo(pos);
        }
    }

    /** Whether {@code pos} lies in one of the plot's chunks. */
    public boolean ownsChunkOf(BlockPos pos) {
        int cx = pos.getX() >> 4;
        int cz = pos.getZ() >> 4;
        return cx >= plotPos.x && cx < plotPos.x + spanChunks && cz >= plotPos.z && cz < plotPos.z + spanChunks;
    }

    /** The holders of the chunks the plot's blocks occupy. */
    public List<PlotChunkHolder> getLoadedChunks() {
        List<PlotChunkHolder> out = new ArrayList<>();
        if (bounds == null) {
            return out;
        }
        for (int cx = bounds.minX() >> 4; cx <= bounds.maxX() >> 4; cx++) {
            for (int cz = bounds.minZ() >> 4; cz <= bounds.maxZ() >> 4; cz++) {
                int x = cx;
                int z = cz;
                out.add(holders.computeIfAbsent(ChunkPos.asLong(x, z), key -> new PlotChunkHolder(level.getChunk(x, z))));
            }
        }
        return out;
    }

    public EmbeddedPlotLevelAccessor getEmbeddedLevelAccessor() {
        return new EmbeddedPlotLevelAccessor(this);
    }

    @Override
    public String toString() {
        return "LevelPlot[" + plotPos + ", center=" + centerBlock.toShortString() + ", bounds=" + bounds + "]";
    }
}
