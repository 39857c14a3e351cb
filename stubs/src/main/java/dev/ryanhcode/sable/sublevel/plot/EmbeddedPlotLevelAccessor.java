// Stand-in for Sable's dev.ryanhcode.sable.sublevel.plot.EmbeddedPlotLevelAccessor (plain replacement: reads of the plot's own chunks).
package dev.ryanhcode.sable.sublevel.plot;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.jetbrains.annotations.Nullable;

/** Reads the level at level coordinates, but only inside the plot's chunks; outside it is air. */
public class EmbeddedPlotLevelAccessor implements BlockGetter {
    private final LevelPlot plot;

    public EmbeddedPlotLevelAccessor(LevelPlot plot) {
        this.plot = plot;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return plot.ownsChunkOf(pos) ? plot.getLevel().getBlockState(pos) : Blocks.AIR.defaultBlockState();
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return plot.ownsChunkOf(pos) ? plot.getLevel().getBlockEntity(pos) : null;
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public int getHeight() {
        return plot.getLevel().getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return plot.getLevel().getMinBuildHeight();
    }
}
