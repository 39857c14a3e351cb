/*
 * Adds the vanilla repeater's delay and lock to the surface diode. The stored delay step is
 * doubled into ticks for the inherited scheduling, and a click cycles it. Whether the output is
 * frozen is worked out afresh from the side neighbours each time the base class asks, while the
 * LOCKED property is kept in step by shape and neighbour updates so clients can show it.
 */
package com.sellatra.redstonecircuit.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Surface redstone repeater - a {@link SurfaceDiodeBlock} with the vanilla
 * repeater's {@code delay} (2 game ticks per step, cycled by a click) and
 * {@code locked} states. A diode pointing into one of its sides locks it: the
 * output is then frozen where it was.
 */
public class SurfaceRepeaterBlock extends SurfaceDiodeBlock {
    /**
     * The vanilla property runs 1 to 4, so with the doubling in getDelay the delay is 2, 4, 6 or 8
     * game ticks.
     */
    public static final IntegerProperty DELAY = BlockStateProperties.DELAY;
    public static final BooleanProperty LOCKED = BlockStateProperties.LOCKED;

    private static final MapCodec<SurfaceRepeaterBlock> CODEC = simpleCodec(SurfaceRepeaterBlock::new);

    public SurfaceRepeaterBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default facing, north, lies in the plane of the down mount, as every state's facing
        // must.
        registerDefaults(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(MOUNT, Direction.DOWN)
                .setValue(DELAY, 1)
                .setValue(LOCKED, false)
                .setValue(POWERED, false));
    }

    @Override
    protected MapCodec<SurfaceRepeaterBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(DELAY, LOCKED);
    }

    @Override
    protected int getDelay(BlockState state) {
        return state.getValue(DELAY) * 2;
    }

    /** Locked while another diode powers one of its sides. */
    @Override
    public boolean isLocked(LevelReader level, BlockPos pos, BlockState state) {
        // getAlternateSignal looks only at diodes on the four sides around the facing; any nonzero
        // direct signal from one freezes the output, since the base class's tick check and tick
        // both return early while this holds.
        return getAlternateSignal(level, pos, state) > 0;
    }

    /** The lock shown in the state follows the sides, as on the vanilla repeater. */
    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbourState,
                                     LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        BlockState updated = super.updateShape(state, direction, neighbourState, level, pos, neighbourPos);
        // The base call may have replaced the block, and changes along the facing axis come from
        // the input or output side, which cannot lock it, so those pass through unchanged.
        if (updated.getBlock() != this || level.isClientSide()
                || direction.getAxis() == state.getValue(FACING).getAxis()) {
            return updated;
        }
        return updated.setValue(LOCKED, isLocked(level, pos, updated));
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos,
                                   boolean isMoving) {
        super.neighborChanged(state, level, pos, block, fromPos, isMoving);
        if (level.isClientSide) {
            return;
        }
        // The state is re-read because the base call may have removed the block for lack of
        // support. Only clients hear of the new lock flag; neighbours get no update.
        BlockState live = level.getBlockState(pos);
        if (live.getBlock() == this) {
            boolean locked = isLocked(level, pos, live);
            if (live.getValue(LOCKED) != locked) {
                level.setBlock(pos, live.setValue(LOCKED, locked), Block.UPDATE_CLIENTS);
            }
        }
    }

    @Override
    protected BlockState cycleOnUse(BlockState state) {
        // Steps the delay 1, 2, 3, 4 and back to 1.
        return state.cycle(DELAY);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (state.getValue(POWERED)) {
            // The delay doubles as the torch step count: at delay 3 the moving particle sits 5/16
            // block along the facing, the other choice being the fixed one at -5/16.
            dustParticle(state, level, pos, random, particleSlide(state, random, state.getValue(DELAY)));
        }
    }

    /** The vanilla repeater item stands for this block. */
    @Override
    public ItemStack cloneAs() {
        return new ItemStack(Items.REPEATER);
    }
}
