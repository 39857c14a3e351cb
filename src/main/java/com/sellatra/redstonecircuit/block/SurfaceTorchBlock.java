/*
 * A redstone signal source that hangs under a block and survives only while the block above gives
 * centre support on its underside. It flips LIT two ticks after the support's power changes.
 * neighborChanged and onPlace schedule a tick only when LIT already equals the support's power,
 * meaning the torch is out of step. tick checks the support again before writing, so power that
 * returns within the delay leaves the torch as it was. Placing and removing it update the blocks
 * around each neighbour, and breaking or picking it gives the vanilla redstone torch item.
 */
package com.sellatra.redstonecircuit.block;

import com.sellatra.redstonecircuit.carrier.CarriedSupport;
import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SupportType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A redstone torch hanging under a block - the vanilla torch turned upside down.
 * It answers 15 on every side but the block it hangs from, powers the block
 * below it strongly, and goes out two ticks after the block above is powered.
 */
public class SurfaceTorchBlock extends Block {
    public static final MapCodec<SurfaceTorchBlock> CODEC = simpleCodec(SurfaceTorchBlock::new);
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    /**
     * Game ticks between a change in the support's power and the flip.
     */
    private static final int DELAY = 2;
    /**
     * A centred column four pixels wide that runs from y 6 up to the top face, where it meets the
     * support.
     */
    private static final VoxelShape SHAPE = box(6, 6, 6, 10, 16, 10);

    public SurfaceTorchBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Starting lit suits an unpowered support; under a powered one, onPlace schedules the
        // turn-off.
        registerDefaultState(stateDefinition.any().setValue(LIT, true));
    }

    @Override
    protected MapCodec<SurfaceTorchBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    // ---- support ---------------------------------------------------------------------

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return canStay(state, level, pos);
    }

    /** The block above must hold it at the centre of its underside. */
    public boolean canStay(BlockState state, LevelReader level, BlockPos pos) {
        // The state is ignored; only the DOWN face of the block above is asked for centre support.
        return CarriedSupport.sturdy(level, pos.above(), Direction.DOWN, SupportType.CENTER);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbourState,
                                     LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // Only a change above can take the support away, so updates from other sides skip the
        // check; returning air breaks the torch.
        if (direction == Direction.UP && !canStay(state, level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        return state;
    }

    // ---- signals ---------------------------------------------------------------------

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    /** 15 to everything but the block it hangs from (asked from above). */
    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        // An unlit torch answers 0 on every side.
        return state.getValue(LIT) && side != Direction.DOWN ? 15 : 0;
    }

    /** Only the block below it is powered strongly. */
    @Override
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        // UP is the side the block below asks from; going through getSignal makes that 15 when lit
        // and 0 when dark.
        return side == Direction.UP ? state.getSignal(level, pos, side) : 0;
    }

    /** Whether the block it hangs from is powered. */
    private static boolean supportPowered(Level level, BlockPos pos) {
        // Level.hasSignal reads the support as seen from below, so a solid block counts when it is
        // powered strongly.
        return level.hasSignal(pos.above(), Direction.UP);
    }

    // ---- timing ----------------------------------------------------------------------

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos,
                                   boolean isMoving) {
        // True when lit under a powered support or dark under an unpowered one. For example, lit
        // with power arriving schedules a tick two ticks on, and the willTickThisTick test keeps a
        // second tick from being queued for the same tick.
        if (state.getValue(LIT) == supportPowered(level, pos)
                && !level.getBlockTicks().willTickThisTick(pos, this)) {
            level.scheduleTick(pos, this, DELAY);
        }
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        boolean off = supportPowered(level, pos);
        // If power came and went within the delay, LIT no longer equals the support's power and
        // nothing is written.
        if (state.getValue(LIT) == off) {
            level.setBlock(pos, state.setValue(LIT, !off), Block.UPDATE_ALL);
        }
    }

    /** Lit or unlit, the torch tells the blocks around it and those around them. */
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
        // Updates and ticks are server work.
        if (level.isClientSide) {
            return;
        }
        for (Direction direction : Direction.values()) {
            // Updating around each adjacent block also reaches blocks two away, so a block the
            // torch powers strongly passes the change on.
            level.updateNeighborsAt(pos.relative(direction), this);
        }
        // Catches a torch placed under a support that is already powered, since no neighbour
        // change will follow.
        if (state.getValue(LIT) == supportPowered(level, pos)) {
            level.scheduleTick(pos, this, DELAY);
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // A LIT flip keeps the same block and is already announced by setBlock with UPDATE_ALL;
        // piston moves are skipped as well.
        if (isMoving || state.is(newState.getBlock())) {
            return;
        }
        super.onRemove(state, level, pos, newState, isMoving);
        // Once the torch is gone, the same two-deep update tells powered blocks their source has
        // vanished.
        for (Direction direction : Direction.values()) {
            level.updateNeighborsAt(pos.relative(direction), this);
        }
    }

    // ---- item ------------------------------------------------------------------------

    /** It is the vanilla torch, hung up: breaking it gives the torch back. */
    @Override
    public List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        return List.of(new ItemStack(Items.REDSTONE_TORCH));
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        return new ItemStack(Items.REDSTONE_TORCH);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (state.getValue(LIT)) {
            // Each coordinate jitters by up to 0.1 around the point; y sits at 0.3, near the lower
            // tip of the shape (0.375).
            double x = pos.getX() + 0.5 + (random.nextDouble() - 0.5) * 0.2;
            double y = pos.getY() + 0.3 + (random.nextDouble() - 0.5) * 0.2;
            double z = pos.getZ() + 0.5 + (random.nextDouble() - 0.5) * 0.2;
            level.addParticle(DustParticleOptions.REDSTONE, x, y, z, 0.0, 0.0, 0.0);
        }
    }
}
