// Stand-in for Minecraft's net.minecraft.world.level.block.LeverBlock (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

// A real power source: switched on and off by hand, 15 weak on every side and 15 strong into
// the block it hangs on.
public class LeverBlock extends FaceAttachedHorizontalDirectionalBlock {
    public static final MapCodec<LeverBlock> CODEC = simpleCodec(LeverBlock::new);
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    private static final VoxelShape FLOOR_X = Block.box(4, 0, 5, 12, 6, 11), FLOOR_Z = Block.box(5, 0, 4, 11, 6, 12);
    private static final VoxelShape CEILING_X = Block.box(4, 10, 5, 12, 16, 11), CEILING_Z = Block.box(5, 10, 4, 11, 16, 12);
    private static final VoxelShape NORTH = Block.box(5, 4, 10, 11, 12, 16), SOUTH = Block.box(5, 4, 0, 11, 12, 6);
    private static final VoxelShape WEST = Block.box(10, 4, 5, 16, 12, 11), EAST = Block.box(0, 4, 5, 6, 12, 11);

    public LeverBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(POWERED, false).setValue(FACE, AttachFace.WALL));
    }

    @Override public MapCodec<LeverBlock> codec() { return CODEC; }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACE, FACING, POWERED);
    }

    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        Direction facing = state.getValue(FACING);
        boolean alongX = facing.getAxis() == Direction.Axis.X;
        return switch (state.getValue(FACE)) {
            case FLOOR -> alongX ? FLOOR_X : FLOOR_Z;
            case CEILING -> alongX ? CEILING_X : CEILING_Z;
            case WALL -> switch (facing) {
                case SOUTH -> SOUTH;
                case WEST -> WEST;
                case EAST -> EAST;
                default -> NORTH;
            };
        };
    }

    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The lever is pulled and the click played on client and server alike, with no particles
        // or game event, and success is reported on both; Minecraft pulls and plays the sound only
        // on the server, where it also emits a block activate or deactivate game event, while the
        // client only shows particles.
        BlockState pulled = pull(state, level, pos);
        level.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.3F, pulled.getValue(POWERED) ? 0.6F : 0.5F);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    public BlockState pull(BlockState state, Level level, BlockPos pos) {
        BlockState next = state.cycle(POWERED);
        level.setBlock(pos, next, Block.UPDATE_ALL);
        updateNeighbours(next, level, pos);
        return next;
    }

    @Override protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!movedByPiston && !state.is(newState.getBlock())) {
            if (state.getValue(POWERED)) updateNeighbours(state, level, pos);
            super.onRemove(state, level, pos, newState, movedByPiston);
        }
    }

    @Override protected boolean isSignalSource(BlockState state) { return true; }
    @Override protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return state.getValue(POWERED) ? 15 : 0;
    }
    @Override protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return state.getValue(POWERED) && getConnectedDirection(state) == direction ? 15 : 0;
    }

    private void updateNeighbours(BlockState state, Level level, BlockPos pos) {
        level.updateNeighborsAt(pos, this);
        level.updateNeighborsAt(pos.relative(getConnectedDirection(state).getOpposite()), this);
    }
}
