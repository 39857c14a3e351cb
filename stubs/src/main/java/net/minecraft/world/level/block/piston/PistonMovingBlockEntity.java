// Stand-in for Minecraft's net.minecraft.world.level.block.piston.PistonMovingBlockEntity (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.level.block.piston;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

// Plain: what is moving where; progress is not animated.
public class PistonMovingBlockEntity extends BlockEntity {
    private final BlockState movedState;
    private final Direction direction;
    private final boolean extending;
    private float progress;

    public PistonMovingBlockEntity(BlockPos pos, BlockState state) {
        this(pos, state, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), Direction.NORTH, false, false);
    }
    public PistonMovingBlockEntity(BlockPos pos, BlockState state, BlockState movedState, Direction direction, boolean extending, boolean isSourcePiston) {
        super(BlockEntityType.PISTON, pos, state);
        this.movedState = movedState;
        this.direction = direction;
        this.extending = extending;
    }

    public BlockState getMovedState() { return movedState; }
    private float offset(float partialTick, int step) {
        float p = Math.min(1.0F, progress + partialTick * 0.5F);
        return (extending ? p - 1.0F : 1.0F - p) * step;
    }
    public float getXOff(float partialTick) { return offset(partialTick, direction.getStepX()); }
    public float getYOff(float partialTick) { return offset(partialTick, direction.getStepY()); }
    public float getZOff(float partialTick) { return offset(partialTick, direction.getStepZ()); }
}
