// Stand-in for Sable's dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder (plain replacement: only what redstonecircuit calls).
package dev.ryanhcode.sable.sublevel.plot;

import net.minecraft.world.level.chunk.LevelChunk;

/** One loaded chunk of a plot. */
public class PlotChunkHolder {
    private final LevelChunk chunk;

    public PlotChunkHolder(LevelChunk chunk) {
        this.chunk = chunk;
    }

    public LevelChunk getChunk() {
        return chunk;
    }
}
