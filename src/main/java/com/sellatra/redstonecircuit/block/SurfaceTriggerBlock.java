/*
 * A trigger gate that mounts on any face of a block showing a full face toward it, reads one
 * signal level from the cell it faces, and outputs 15 from the opposite side while fired.
 * Placement derives MOUNT from the clicked face and FACING from the player's look, and the result
 * must pass canSurvive. Placing the block and every neighbour change run evaluate on the server.
 * It feeds the stored INPUT, the live reading and POWERED through TriggerRule.step, writes back
 * only what changed, and notifies neighbours only when the output flips. If the support face is
 * lost, the block becomes air.
 */
package com.sellatra.redstonecircuit.block;

import com.sellatra.redstonecircuit.carrier.CarriedSupport;
import com.sellatra.redstonecircuit.logic.InnerRedstoneNetwork;
import com.sellatra.redstonecircuit.logic.TriggerRule;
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
import net.minecraft.world.level.SignalGetter;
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
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The surface twin of {@link TriggerBlock}: a trigger mounted on any face of a
 * supporting block. Its firing rule is {@link TriggerRule}, shared with the trigger.
 */
public class SurfaceTriggerBlock extends net.minecraft.world.level.block.Block {
    /**
     * The codec rebuilds the block from its properties alone, since the block keeps no other
     * fields.
     */
    public static final MapCodec<SurfaceTriggerBlock> CODEC = simpleCodec(SurfaceTriggerBlock::new);

    /**
     * The side on which the supporting block lies. canSurvive checks pos.relative(MOUNT), and
     * getShape picks the hitbox by it, so all six directions are allowed.
     */
    public static final DirectionProperty MOUNT = DirectionProperty.create("mount", Direction.values());
    /** The side the gate reads from; the output is on the opposite side. */
    public static final DirectionProperty FACING = DirectionProperty.create("facing", Direction.values());
    /** Whether the output is on; {@code false} at rest. */
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    /** The last input reading, fed back into the trigger rule. */
    public static final BooleanProperty INPUT = TriggerBlock.INPUT;

    /**
     * One 6x6-pixel post, 10 pixels long, per mount, reaching out from the supporting face. For
     * example, DOWN spans y 0..10 and sits on the floor, while UP spans y 6..16 and hangs from the
     * ceiling. All six directions are present, so the lookup in getShape cannot miss.
     */
    private static final Map<Direction, VoxelShape> SHAPES = Map.of(
            Direction.DOWN, box(5, 0, 5, 11, 10, 11),
            Direction.UP, box(5, 6, 5, 11, 16, 11),
            Direction.WEST, box(0, 5, 5, 10, 11, 11),
            Direction.EAST, box(6, 5, 5, 16, 11, 11),
            Direction.NORTH, box(5, 5, 0, 11, 11, 10),
            Direction.SOUTH, box(5, 5, 6, 11, 11, 16));

    public SurfaceTriggerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // At rest the gate is floor-mounted, faces north, is unpowered and has no recorded input.
        registerDefaultState(stateDefinition.any()
                .setValue(MOUNT, Direction.DOWN)
                .setValue(FACING, Direction.NORTH)
                .setValue(POWERED, false)
                .setValue(INPUT, false));
    }

    @Override
    protected MapCodec<SurfaceTriggerBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(MOUNT, FACING, POWERED, INPUT);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(MOUNT));
    }

    /** Where the gate drives out: opposite its facing. */
    public static Direction outputFace(BlockState state) {
        // For example, FACING north puts the output on the south side.
        return state.getValue(FACING).getOpposite();
    }

    /** Turns the direction the gate sits facing one step clockwise, like a diode. */
    public static Direction turnClockwise(ServerLevel level, BlockPos pos, BlockState state) {
        // The next facing comes from SurfaceDiodeBlock.nextFacing, which also receives the mount.
        Direction next = SurfaceDiodeBlock.nextFacing(state.getValue(MOUNT), state.getValue(FACING));
        BlockState turned = state.setValue(FACING, next);
        level.setBlock(pos, turned, Block.UPDATE_ALL);
        // This makes the gate run evaluate on itself immediately, so it re-reads from its new
        // input side. The new facing is returned to the caller.
        level.neighborChanged(pos, turned.getBlock(), pos);
        return next;
    }

    // ---- placement -------------------------------------------------------------------

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The clicked face points away from the support, so its opposite is the mount. Clicking
        // the top of a block gives MOUNT DOWN.
        Direction mount = context.getClickedFace().getOpposite();
        BlockState state = defaultBlockState()
                .setValue(MOUNT, mount)
                .setValue(FACING,
                        SurfaceDiodeBlock.placementFacing(mount, directionToward(context),
                                context.getHorizontalDirection().getOpposite()));
        // Returning null refuses the placement when the support cannot hold the gate.
        return state.canSurvive(context.getLevel(), context.getClickedPos()) ? state : null;
    }

    /** The direction pointing back toward the placing player, or the horizontal opposite without one. */
    private static Direction directionToward(BlockPlaceContext context) {
        // With no player there is no look vector, so the horizontal direction reversed is used.
        if (context.getPlayer() == null) return context.getHorizontalDirection().getOpposite();
        Vec3 look = context.getPlayer().getLookAngle();
        // The look vector is negated to point back at the player. For example, a player looking
        // mostly north gets SOUTH.
        return Direction.getNearest(-look.x, -look.y, -look.z);
    }

    @Override
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        Direction mount = state.getValue(MOUNT);
        BlockPos support = pos.relative(mount);
        // The support must present a full face, whether it is a real block or a carried one.
        return canAttachTo(level, mount, support);
    }

    /** The support needs a full face toward this block. */
    private static boolean canAttachTo(BlockGetter level, Direction side, BlockPos pos) {
        // side.getOpposite() is the support's face toward this block. For example, MOUNT DOWN
        // checks the UP face of the block below.
        return CarriedSupport.sturdy(level, pos, side.getOpposite(), SupportType.FULL);
    }

    @Override
    public BlockState updateShape(BlockState state, Direction direction, BlockState neighbourState,
            LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // Only a change on the mount side can take away the support, so other neighbours never
        // trigger the survival check.
        if (direction == state.getValue(MOUNT) && !state.canSurvive(level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        return state;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Mount and facing turn together, so after a structure rotation the gate still points at
        // the same support and keeps its input side relative to it.
        return state.setValue(MOUNT, rotation.rotate(state.getValue(MOUNT)))
                .setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.setValue(MOUNT, mirror.mirror(state.getValue(MOUNT)))
                .setValue(FACING, mirror.mirror(state.getValue(FACING)));
    }

    // ---- redstone --------------------------------------------------------------------

    @Override
    protected boolean isSignalSource(BlockState state) {
        // The gate is always reported as a source, so neighbours query getSignal even while it is
        // off.
        return true;
    }

    /** Only its output face speaks, and only while the trigger has fired. */
    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        // Only a query whose side equals FACING passes this check, which means only the neighbour
        // on the output side can see a signal.
        if (side.getOpposite() != outputFace(state)) return 0;
        // The output is always full strength when fired, whatever level the input had.
        return state.getValue(POWERED) ? 15 : 0;
    }

    @Override
    public boolean shouldCheckWeakPower(BlockState state, SignalGetter level,
            BlockPos pos, Direction side) {
        // The gate never passes on weak power it receives the way a solid block would.
        return false;
    }

    /** What the gate reads: the level at the position it faces. */
    public static int readingAt(BlockGetter level, BlockState state, BlockPos pos) {
        Direction face = state.getValue(FACING);
        // The neighbour to read is pos.relative(FACING), and FACING itself is passed as the
        // direction from this gate toward it.
        return InnerRedstoneNetwork.readSignal(level, pos.relative(face), face);
    }

    // ---- evaluation ------------------------------------------------------------------

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor,
            BlockPos fromPos, boolean movedByPiston) {
        // The parent handling runs first. The client never evaluates, so state changes reach it
        // only through the server's block updates.
        super.neighborChanged(state, level, pos, neighbor, fromPos, movedByPiston);
        if (level instanceof ServerLevel sl) {
            evaluate(sl, pos);
        }
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        if (level instanceof ServerLevel sl) {
            evaluate(sl, pos);
        }
    }

    /**
     * Re-reads the input and steps the trigger rule, updating neighbours when the
     * output changes.
     */
    public static void evaluate(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // evaluate can be called for a position whose block has since been replaced, so it does
        // nothing there.
        if (!(state.getBlock() instanceof SurfaceTriggerBlock)) return;
        // The raw level becomes a boolean via TriggerRule.live before stepping the rule.
        boolean input = TriggerRule.live(readingAt(level, state, pos));
        boolean powered = state.getValue(POWERED);
        TriggerRule.Step step = TriggerRule.step(state.getValue(INPUT), input, powered);
        // If nothing changed there is no write, which avoids update loops with the neighbours this
        // block notifies.
        if (step.powered() == powered && step.input() == state.getValue(INPUT)) return;
        // UPDATE_CLIENTS alone does not notify neighbours. The explicit update below sends one
        // only when the output flips, so a change to INPUT alone stays silent.
        level.setBlock(pos, state.setValue(POWERED, step.powered()).setValue(INPUT, step.input()), Block.UPDATE_CLIENTS);
        if (step.powered() != powered) {
            level.updateNeighborsAt(pos, state.getBlock());
        }
    }
}
