package com.sellatra.redstonecircuit.block;

import com.sellatra.redstonecircuit.RcTooltips;
import com.sellatra.redstonecircuit.logic.InnerRedstoneNetwork;
import com.sellatra.redstonecircuit.logic.TriggerRule;
import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.SignalGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A trigger: it reads the block it faces and, through {@link TriggerRule}, steps its output
 * on changes of that input. The output is a weak signal of 15 on the face opposite its
 * facing.
 *
 * <p>It reads its neighbours itself and re-evaluates whenever one of them changes.
 */
public class TriggerBlock extends Block {
    public static final MapCodec<TriggerBlock> CODEC = simpleCodec(TriggerBlock::new);
    /**
     * Which face it sits on: floor or ceiling. It cannot be placed on a wall.
     */
    public static final EnumProperty<AttachFace> FACE = EnumProperty.create("face", AttachFace.class,
            AttachFace.FLOOR, AttachFace.CEILING);
    /**
     * Which way it points; the block it reads is the one in this direction.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * POWERED is the output: 15 on the output face when true, 0 otherwise.
     */
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    /** The last input reading, so that an edge can be detected. */
    public static final BooleanProperty INPUT = BooleanProperty.create("input");

    /**
     * Both shapes are the same 6 by 10 pillar. The floor one spans y 0..10 and the ceiling one
     * spans y 6..16, so each touches its support.
     */
    private static final VoxelShape SHAPE_FLOOR = Block.box(5, 0, 5, 11, 10, 11);
    private static final VoxelShape SHAPE_CEILING = Block.box(5, 6, 5, 11, 16, 11);

    public TriggerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACE, AttachFace.FLOOR)
                .setValue(FACING, Direction.NORTH)
                .setValue(POWERED, false)
                .setValue(INPUT, false));
    }

    @Override
    protected MapCodec<TriggerBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACE, FACING, POWERED, INPUT);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.getValue(FACE) == AttachFace.CEILING ? SHAPE_CEILING : SHAPE_FLOOR;
    }

    /** The face it emits on: opposite its facing. */
    public static Direction outputFace(BlockState state) {
        return state.getValue(FACING).getOpposite();
    }

    /**
     * The attachment for a clicked face: floor when clicked on top, ceiling when clicked
     * from below, and none for a horizontal face.
     */
    @Nullable
    public static AttachFace faceFor(Direction clickedFace) {
        // Returning null for a side face makes getStateForPlacement refuse the placement.
        if (clickedFace.getAxis().isHorizontal()) {
            return null;
        }
        // A click on a block's underside (DOWN) hangs the trigger from the ceiling.
        return clickedFace == Direction.UP ? AttachFace.FLOOR : AttachFace.CEILING;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        AttachFace face = faceFor(context.getClickedFace());
        if (face == null) {
            return null;
        }
        // FACING is set toward the player. The trigger therefore reads the block on the player's
        // side and emits in the direction the player is looking.
        BlockState state = defaultBlockState()
                .setValue(FACE, face)
                .setValue(FACING, context.getHorizontalDirection().getOpposite());
        // Placement is refused unless the support block offers a sturdy face.
        return state.canSurvive(context.getLevel(), context.getClickedPos()) ? state : null;
    }

    @Override
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // A floor trigger needs a sturdy UP face on the block below it. A ceiling trigger needs a
        // sturdy DOWN face on the block above it.
        Direction support = state.getValue(FACE) == AttachFace.CEILING ? Direction.UP : Direction.DOWN;
        BlockPos supportPos = pos.relative(support);
        return canAttachTo(level, support, supportPos);
    }

    private static boolean canAttachTo(BlockGetter level, Direction side, BlockPos pos) {
        BlockState support = level.getBlockState(pos);
        return support.isFaceSturdy(level, pos, side.getOpposite());
    }

    @Override
    public BlockState updateShape(BlockState state, Direction direction, BlockState neighbourState,
                                  LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // Only a change on the support side is checked; a change on any other side leaves the
        // state as it is.
        Direction support = state.getValue(FACE) == AttachFace.CEILING ? Direction.UP : Direction.DOWN;
        // Drops when the block it is attached to can no longer hold it.
        if (direction == support && !state.canSurvive(level, pos)) {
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
        // Mirroring is turned into the matching rotation of the horizontal facing.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        // Flipping side makes this true only for the block on the output face, which asks with
        // side equal to FACING.
        if (side.getOpposite() != outputFace(state)) {
            return 0;
        }
        // Weak power only; no direct signal is given.
        return state.getValue(POWERED) ? 15 : 0;
    }

    /**
     * Returning false keeps the trigger from passing a signal fed into it on to its other
     * neighbours the way a solid block would.
     */
    @Override
    public boolean shouldCheckWeakPower(BlockState state, SignalGetter level, BlockPos pos, Direction side) {
        return false;
    }

    /**
     * The signal at the block the trigger faces, read through the inner network.
     */
    public static int readingAt(BlockGetter level, BlockState state, BlockPos pos) {
        // The probe is one step along FACING, directly opposite the output face, so input and
        // output lie in a straight line.
        Direction face = state.getValue(FACING);
        BlockPos probe = pos.relative(face);
        return InnerRedstoneNetwork.readSignal(level, probe, face);
    }

    /**
     * Every neighbour change re-evaluates, even one away from the probe. evaluate writes nothing
     * when the step changes nothing.
     */
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbour,
                                   BlockPos fromPos, boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighbour, fromPos, movedByPiston);
        if (level instanceof ServerLevel serverLevel) {
            evaluate(serverLevel, pos);
        }
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        if (level instanceof ServerLevel serverLevel) {
            // A freshly placed trigger reads its input right away, without waiting for a
            // neighbour to change.
            evaluate(serverLevel, pos);
        }
    }

    /**
     * Reads the probe, steps the rule, and stores the result; neighbours are updated only
     * when the output changes.
     */
    public static void evaluate(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof TriggerBlock)) {
            return;
        }

        // The reading is reduced to on or off before the rule sees it.
        boolean input = TriggerRule.live(readingAt(level, state, pos));
        boolean powered = state.getValue(POWERED);
        // INPUT holds the previous reading. The rule gets it together with the current reading and
        // the current output, which is what lets it detect an edge.
        TriggerRule.Step step = TriggerRule.step(state.getValue(INPUT), input, powered);

        // When neither the output nor the stored input changed, the block is not rewritten.
        if (step.powered() == powered && step.input() == state.getValue(INPUT)) {
            return;
        }

        // Flag 2 updates clients only. INPUT is stored even when the output stays the same;
        // without that, the next evaluation would compare against an outdated reading.
        level.setBlock(pos, state.setValue(POWERED, step.powered()).setValue(INPUT, step.input()), 2);
        if (step.powered() != powered) {
            // Neighbours only need to hear about a change in the output.
            level.updateNeighborsAt(pos, state.getBlock());
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        RcTooltips.append(tooltip, flag,
                "block.redstonecircuit.trigger.tip",
                RcTooltips.detail("block.redstonecircuit.trigger.tip.detail"));
    }
}
