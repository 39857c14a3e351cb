// Stand-in for Minecraft's net.minecraft.world.level.block.DiodeBlock (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.SignalGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.ticks.TickPriority;
import org.jetbrains.annotations.Nullable;

// A one-way part: reads the block behind it (at pos + FACING) and, after its delay, drives the
// block in front (at pos - FACING). Kept because the mod's repeaters build on it.
public abstract class DiodeBlock extends HorizontalDirectionalBlock {
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    protected static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 2, 16);

    protected DiodeBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override protected abstract MapCodec<? extends DiodeBlock> codec();
    protected abstract int getDelay(BlockState state);

    public static boolean isDiode(BlockState state) { return state.getBlock() instanceof DiodeBlock; }

    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return SHAPE; }
    @Override protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos below = pos.below();
        return level.getBlockState(below).isFaceSturdy(level, below, Direction.UP, SupportType.RIGID);
    }

    @Override protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (isLocked(level, pos, state)) return;
        boolean powered = state.getValue(POWERED);
        boolean shouldBeOn = shouldTurnOn(level, pos, state);
        if (powered && !shouldBeOn) {
            level.setBlock(pos, state.setValue(POWERED, false), Block.UPDATE_CLIENTS);
        } else if (!powered) {
            level.setBlock(pos, state.setValue(POWERED, true), Block.UPDATE_CLIENTS);
            if (!shouldBeOn) level.scheduleTick(pos, this, getDelay(state), TickPriority.VERY_HIGH);
        }
    }

    @Override protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return state.getSignal(level, pos, direction);
    }
    @Override protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return state.getValue(POWERED) && state.getValue(FACING) == direction ? getOutputSignal(level, pos, state) : 0;
    }
    @Override protected boolean isSignalSource(BlockState state) { return true; }

    @Override protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        if (state.canSurvive(level, pos)) {
            checkTickOnNeighbor(level, pos, state);
        } else {
            // No block entity is handed to the drops here; Minecraft passes the one at pos when
            // the state has a block entity.
            dropResources(state, level, pos, null);
            level.removeBlock(pos, false);
            for (Direction d : Direction.values()) level.updateNeighborsAt(pos.relative(d), this);
        }
    }

    protected void checkTickOnNeighbor(Level level, BlockPos pos, BlockState state) {
        if (isLocked(level, pos, state)) return;
        boolean powered = state.getValue(POWERED);
        // Any tick already scheduled for this diode, due at whatever game time, stops a new one
        // here; Minecraft checks willTickThisTick instead, so only a tick due in the current game
        // tick blocks scheduling.
        if (powered != shouldTurnOn(level, pos, state) && !level.getBlockTicks().hasScheduledTick(pos, this)) {
            TickPriority priority = shouldPrioritize(level, pos, state) ? TickPriority.EXTREMELY_HIGH
                    : powered ? TickPriority.VERY_HIGH : TickPriority.HIGH;
            level.scheduleTick(pos, this, getDelay(state), priority);
        }
    }

    // A diode feeding the side of another diode goes first.
    private boolean shouldPrioritize(BlockGetter level, BlockPos pos, BlockState state) {
        BlockState front = level.getBlockState(pos.relative(state.getValue(FACING).getOpposite()));
        // This compares the front diode's FACING with this diode's own FACING, so only a front
        // diode facing the same way goes unprioritized; Minecraft compares it with the opposite of
        // this FACING, leaving out only a front diode that faces back.
        return isDiode(front) && front.getValue(FACING) != state.getValue(FACING);
    }

    public boolean isLocked(LevelReader level, BlockPos pos, BlockState state) { return false; }
    protected boolean shouldTurnOn(Level level, BlockPos pos, BlockState state) { return getInputSignal(level, pos, state) > 0; }

    protected int getInputSignal(Level level, BlockPos pos, BlockState state) {
        Direction facing = state.getValue(FACING);
        BlockPos behind = pos.relative(facing);
        int signal = level.getSignal(behind, facing);
        if (signal >= 15) return signal;
        BlockState there = level.getBlockState(behind);
        return Math.max(signal, there.is(Blocks.REDSTONE_WIRE) ? there.getValue(RedStoneWireBlock.POWER) : 0);
    }

    protected int getAlternateSignal(SignalGetter level, BlockPos pos, BlockState state) {
        Direction facing = state.getValue(FACING);
        Direction cw = facing.getClockWise(), ccw = facing.getCounterClockWise();
        boolean diodesOnly = sideInputDiodesOnly();
        return Math.max(level.getControlInputSignal(pos.relative(cw), cw, diodesOnly),
                level.getControlInputSignal(pos.relative(ccw), ccw, diodesOnly));
    }
    protected boolean sideInputDiodesOnly() { return false; }
    protected int getOutputSignal(BlockGetter level, BlockPos pos, BlockState state) { return 15; }

    @Override @Nullable public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }
    @Override public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        if (shouldTurnOn(level, pos, state)) level.scheduleTick(pos, this, 1);
    }
    @Override protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        updateNeighborsInFront(level, pos, state);
    }
    @Override protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!movedByPiston && !state.is(newState.getBlock())) {
            super.onRemove(state, level, pos, newState, movedByPiston);
            updateNeighborsInFront(level, pos, state);
        }
    }

    protected void updateNeighborsInFront(Level level, BlockPos pos, BlockState state) {
        Direction facing = state.getValue(FACING);
        BlockPos front = pos.relative(facing.getOpposite());
        level.neighborChanged(front, this, pos);
        level.updateNeighborsAtExceptFromFacing(front, this, facing);
    }
}
