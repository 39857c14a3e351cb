// Stand-in for Minecraft's net.minecraft.world.level.block.piston.PistonBaseBlock (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.level.block.piston;

import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.PistonType;
import org.jetbrains.annotations.Nullable;

// A plain piston: powered from any side but its front, it pushes the row in front (moves are
// instant, no moving-block animation); a sticky one pulls one block back when it retracts.
public class PistonBaseBlock extends DirectionalBlock {
    public static final MapCodec<PistonBaseBlock> CODEC = simpleCodec(p -> new PistonBaseBlock(false, p));
    public static final BooleanProperty EXTENDED = BlockStateProperties.EXTENDED;
    public static final int TRIGGER_EXTEND = 0, TRIGGER_CONTRACT = 1;

    private final boolean isSticky;

    public PistonBaseBlock(boolean isSticky, BlockBehaviour.Properties properties) {
        super(properties);
        this.isSticky = isSticky;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(EXTENDED, false));
    }

    @Override public MapCodec<? extends PistonBaseBlock> codec() { return CODEC; }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING, EXTENDED); }

    @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getNearestLookingDirection().getOpposite()).setValue(EXTENDED, false);
    }
    @Override public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        if (!level.isClientSide) checkIfExtend(level, pos, state);
    }
    @Override protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        if (!level.isClientSide) checkIfExtend(level, pos, state);
    }
    @Override protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        if (!oldState.is(state.getBlock()) && !level.isClientSide && level.getBlockEntity(pos) == null) checkIfExtend(level, pos, state);
    }

    private void checkIfExtend(Level level, BlockPos pos, BlockState state) {
        Direction facing = state.getValue(FACING);
        boolean signal = getNeighborSignal(level, pos, facing);
        if (signal && !state.getValue(EXTENDED)) {
            if (new PistonStructureResolver(level, pos, facing, true).resolve()) level.blockEvent(pos, this, TRIGGER_EXTEND, facing.get3DDataValue());
        } else if (!signal && state.getValue(EXTENDED)) {
            level.blockEvent(pos, this, TRIGGER_CONTRACT, facing.get3DDataValue());
        }
    }

    private boolean getNeighborSignal(Level level, BlockPos pos, Direction facing) {
        for (Direction d : Direction.values()) {
            if (d != facing && level.hasSignal(pos.relative(d), d)) return true;
        }
        return false;
    }

    @Override protected boolean triggerEvent(BlockState state, Level level, BlockPos pos, int id, int param) {
        Direction facing = state.getValue(FACING);
        if (id == TRIGGER_EXTEND) {
            if (!moveBlocks(level, pos, facing, true)) return false;
            level.setBlock(pos, state.setValue(EXTENDED, true), Block.UPDATE_CLIENTS | Block.UPDATE_MOVE_BY_PISTON);
        } else if (id == TRIGGER_CONTRACT) {
            // The base stands as a moving block while it draws in, then settles retracted.
            BlockState moving = Blocks.MOVING_PISTON.defaultBlockState().setValue(MovingPistonBlock.FACING, facing)
                    .setValue(MovingPistonBlock.TYPE, this.isSticky ? PistonType.STICKY : PistonType.DEFAULT);
            level.setBlock(pos, moving, Block.UPDATE_INVISIBLE | Block.UPDATE_KNOWN_SHAPE);
            if (this.isSticky) {
                BlockPos pulled = pos.relative(facing, 2);
                BlockState there = level.getBlockState(pulled);
                if (!there.isAir() && isPushable(there, level, pulled, facing.getOpposite(), false, facing)) {
                    moveBlocks(level, pos, facing, false);
                } else {
                    level.removeBlock(pos.relative(facing), false);
                }
            } else {
                level.removeBlock(pos.relative(facing), false);
            }
            level.setBlock(pos, state.setValue(EXTENDED, false), Block.UPDATE_ALL);
        }
        return true;
    }

    public static boolean isPushable(BlockState state, Level level, BlockPos pos, Direction moveDirection, boolean allowDestroy, Direction pistonFacing) {
        if (pos.getY() < level.getMinBuildHeight() || pos.getY() > level.getMaxBuildHeight() - 1) return false;
        if (state.isAir()) return true;
        if (state.is(Blocks.OBSIDIAN)) return false;
        if (moveDirection == Direction.DOWN && pos.getY() == level.getMinBuildHeight()) return false;
        if (moveDirection == Direction.UP && pos.getY() == level.getMaxBuildHeight() - 1) return false;
        if (state.getBlock() instanceof PistonBaseBlock) {
            if (state.getValue(EXTENDED)) return false;
        } else if (state.getDestroySpeed(level, pos) == -1.0F) {
            return false;
        }
        return !state.hasBlockEntity();
    }

    private boolean moveBlocks(Level level, BlockPos pos, Direction facing, boolean extending) {
        BlockPos headPos = pos.relative(facing);
        if (!extending && level.getBlockState(headPos).is(Blocks.PISTON_HEAD)) {
            level.setBlock(headPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_INVISIBLE | Block.UPDATE_KNOWN_SHAPE);
        }
        PistonStructureResolver resolver = new PistonStructureResolver(level, pos, facing, extending);
        if (!resolver.resolve()) return false;
        Direction move = extending ? facing : facing.getOpposite();
        List<BlockPos> from = resolver.getToPush();
        List<BlockState> states = new ArrayList<>();
        for (BlockPos p : from) states.add(level.getBlockState(p));
        for (BlockPos p : from) level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_MOVE_BY_PISTON);
        for (int i = from.size() - 1; i >= 0; i--) {
            level.setBlock(from.get(i).relative(move), states.get(i), Block.UPDATE_CLIENTS | Block.UPDATE_MOVE_BY_PISTON);
        }
        if (extending) {
            PistonType type = this.isSticky ? PistonType.STICKY : PistonType.DEFAULT;
            BlockState head = Blocks.PISTON_HEAD.defaultBlockState().setValue(PistonHeadBlock.FACING, facing).setValue(PistonHeadBlock.TYPE, type);
            level.setBlock(headPos, head, Block.UPDATE_CLIENTS | Block.UPDATE_MOVE_BY_PISTON);
        }
        for (BlockPos p : from) {
            level.updateNeighborsAt(p, states.get(from.indexOf(p)).getBlock());
            level.updateNeighborsAt(p.relative(move), states.get(from.indexOf(p)).getBlock());
        }
        if (extending) level.updateNeighborsAt(headPos, level.getBlockState(headPos).getBlock());
        return true;
    }
}
