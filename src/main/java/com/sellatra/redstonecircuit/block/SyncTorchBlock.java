package com.sellatra.redstonecircuit.block;

import com.sellatra.redstonecircuit.carrier.CarriedSupport;
import com.sellatra.redstonecircuit.carrier.CarriedSyncTorches;
import com.sellatra.redstonecircuit.carrier.ProductFrame;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.logic.InnerRedstoneNetwork;
import com.sellatra.redstonecircuit.logic.SyncTorchRule;
import com.sellatra.redstonecircuit.network.HostSync;
import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SupportType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The sync torch: a torch on any face whose light is decided by its channel.
 * Torches on one channel are lit while any of them has an input
 * ({@link com.sellatra.redstonecircuit.logic.SyncGroups}); an unbound one follows
 * its own input. The block only shows and answers {@link #LIT}: the channel and
 * the faces that carry input are kept in the world store's sync-torch row.
 */
public class SyncTorchBlock extends Block {
    public static final MapCodec<SyncTorchBlock> CODEC = simpleCodec(SyncTorchBlock::new);

    /** The side the torch is attached to; DOWN is a torch standing on a block. */
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    private static final Map<Direction, VoxelShape> SHAPES = Map.of(
            Direction.DOWN, box(6, 0, 6, 10, 10, 10),
            Direction.UP, box(6, 6, 6, 10, 16, 10),
            Direction.NORTH, box(6, 3, 0, 10, 13, 6),
            Direction.SOUTH, box(6, 3, 10, 10, 13, 16),
            Direction.WEST, box(0, 3, 6, 6, 13, 10),
            Direction.EAST, box(10, 3, 6, 16, 13, 10));

    public SyncTorchBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.DOWN)
                .setValue(LIT, false));
    }

    @Override
    protected MapCodec<SyncTorchBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LIT);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(FACING));
    }

    // ---- placement and support -------------------------------------------------------

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = defaultBlockState().setValue(FACING, context.getClickedFace().getOpposite());
        return state.canSurvive(context.getLevel(), context.getClickedPos()) ? state : null;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        Direction facing = state.getValue(FACING);
        return CarriedSupport.sturdy(level, pos.relative(facing), facing.getOpposite(), SupportType.CENTER);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbourState,
                                     LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        if (direction == state.getValue(FACING) && !state.canSurvive(level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        return state;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.setValue(FACING, mirror.mirror(state.getValue(FACING)));
    }

    // ---- signals ---------------------------------------------------------------------

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    /** Lit, it answers 15 on every side but its support and the sides it takes input from. */
    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        if (!state.getValue(LIT)) {
            return 0;
        }
        byte inputs = level instanceof ServerLevel server
                ? InnerRedstoneStore.get(server).syncTorchInputsAt(pos) : 0;
        return SyncTorchRule.emitsOn(inputs, state.getValue(FACING), side.getOpposite())
                ? SyncTorchRule.output(true) : 0;
    }

    // ---- the world store's row -------------------------------------------------------

    /** A new torch gets its row - a torch without a channel - unless one is already there. */
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        if (level instanceof ServerLevel server && !oldState.is(state.getBlock())) {
            InnerRedstoneStore store = InnerRedstoneStore.get(server);
            if (!store.hasSyncTorch(pos)) {
                store.putSyncTorch(pos, 0);
            }
        }
    }

    /**
     * The row goes with the torch, and the clients hear that its channel lost a member. A torch carried away (a
     * move) leaves its channel and inputs with {@link CarriedSyncTorches}, for the structure that picks it up.
     */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        super.onRemove(state, level, pos, newState, movedByPiston);
        if (level instanceof ServerLevel server && !state.is(newState.getBlock())) {
            InnerRedstoneStore store = InnerRedstoneStore.get(server);
            if (movedByPiston) {
                CarriedSyncTorches.stash(server, pos, store.syncTorchChannelAt(pos), store.syncTorchInputsAt(pos));
            }
            store.removeSyncTorch(pos);
            HostSync.broadcastSyncGroups(server);
        }
    }

    /**
     * Sets the torch at {@code pos} lit or unlit and tells its neighbours.
     *
     * @return whether anything changed
     */
    public static boolean applyLit(ServerLevel level, BlockPos pos, boolean lit) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof SyncTorchBlock) || state.getValue(LIT) == lit) {
            return false;
        }
        BlockState changed = state.setValue(LIT, lit);
        level.setBlock(pos, changed, Block.UPDATE_ALL);
        for (Direction direction : Direction.values()) {
            level.updateNeighborsAt(pos.relative(direction), changed.getBlock());
        }
        return true;
    }

    /** Tells the world around a carried torch - here and where it is drawn - what it answers. */
    public static void refreshCarried(ServerLevel level, BlockPos pos, BlockState state) {
        if (!(state.getBlock() instanceof SyncTorchBlock)) {
            return;
        }
        level.updateNeighborsAt(pos, state.getBlock());
        ProductFrame frame = ProductFrame.carriedAt(level, pos);
        BlockPos drawn = frame.carried() ? frame.worldPosOf(pos) : pos;
        if (!drawn.equals(pos)) {
            level.updateNeighborsAt(drawn, state.getBlock());
            InnerRedstoneNetwork.notifyOutputChanged(level, drawn);
        }
    }
}
