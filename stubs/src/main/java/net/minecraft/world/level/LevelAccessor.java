// Stand-in for Minecraft's net.minecraft.world.level.LevelAccessor (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.level;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.ticks.TickPriority;

public interface LevelAccessor extends LevelReader {
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    boolean removeBlock(BlockPos pos, boolean moved);

    boolean destroyBlock(BlockPos pos, boolean drop);

    void scheduleTick(BlockPos pos, Block block, int delay);

    void scheduleTick(BlockPos pos, Block block, int delay, TickPriority priority);

    long getGameTime();

    @Nullable
    MinecraftServer getServer();

    void blockUpdated(BlockPos pos, Block block);

    void neighborShapeChanged(Direction direction, BlockState fromState, BlockPos pos, BlockPos fromPos, int flags,
                              int recursionLeft);
}
