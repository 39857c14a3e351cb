// Stand-in for Sable's dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot (plain replacement: only what redstonecircuit calls).
package dev.ryanhcode.sable.sublevel.plot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

public class ServerLevelPlot extends LevelPlot {
    private final int index;
    private final List<Entity> contraptions = new ArrayList<>();

    public ServerLevelPlot(ServerLevel level, int index, ChunkPos plotPos, int spanChunks, BlockPos centerBlock) {
        super(level, plotPos, spanChunks, centerBlock);
        this.index = index;
    }

    /** The plot's slot in its container's grid. */
    public int getIndex() {
        return index;
    }

    /** The contraption entities riding in this plot (a host adds them). */
    public List<Entity> getContraptions() {
        return contraptions;
    }
}
