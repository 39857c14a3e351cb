package com.sellatra.redstonecircuit.block;

import com.sellatra.redstonecircuit.carrier.ProductFrame;
import com.sellatra.redstonecircuit.logic.InnerRedstoneNetwork;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.SignalGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DiodeBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.ticks.TickPriority;

/**
 * A redstone diode lying flat on any face of a block: the surface form of the
 * vanilla repeater and comparator. {@link #MOUNT} is the side it hangs on;
 * {@link #FACING} lies in the plane of the mount and points at the input, the
 * output going out of the opposite side, as on a vanilla diode.
 *
 * <p>The timing is the vanilla diode's: a change at the input schedules a tick
 * {@link #getDelay} ticks away, the tick flips {@link #POWERED} and the block in
 * front is told. The block in front is powered strongly.
 */
public abstract class SurfaceDiodeBlock extends Block {
    /** The side of the block the diode hangs on. */
    public static final DirectionProperty MOUNT = DirectionProperty.create("mount", Direction.values());
    /** The side it reads from; always in the plane of {@link #MOUNT}. */
    public static final DirectionProperty FACING = DirectionProperty.create("facing", Direction.values());
    /** The vanilla diode's own property, so one test reads both. */
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    /** Two pixels thick against the mount, like the vanilla diode's slab; the device plates share it. */
    static final Map<Direction, VoxelShape> SHAPES = Map.of(
            Direction.DOWN, box(0, 0, 0, 16, 2, 16),
            Direction.UP, box(0, 14, 0, 16, 16, 16),
            Direction.NORTH, box(0, 0, 0, 16, 16, 2),
            Direction.SOUTH, box(0, 0, 14, 16, 16, 16),
            Direction.WEST, box(0, 0, 0, 2, 16, 16),
            Direction.EAST, box(14, 0, 0, 16, 16, 16));

    protected SurfaceDiodeBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Sets the default state of a subclass. */
    protected void registerDefaults(BlockState state) {
        registerDefaultState(state);
    }

    @Override
    protected abstract MapCodec<? extends SurfaceDiodeBlock> codec();

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(MOUNT, FACING, POWERED);
    }

    // ---- the diode's own rules -------------------------------------------------------

    /** Ticks between a change at the input and the change at the output. */
    protected abstract int getDelay(BlockState state);

    /** The strength given out while powered. */
    protected int getOutputSignal(BlockGetter level, BlockPos pos, BlockState state) {
        return 15;
    }

    /**
     * What arrives at the input: the cell it faces, read weak and strong, with a
     * vanilla wire's own power and any component held in a host block there.
     */
    protected int getInputSignal(Level level, BlockPos pos, BlockState state) {
        Direction facing = state.getValue(FACING);
        BlockPos back = pos.relative(facing);
        int signal = level.getSignal(back, facing);
        if (signal >= 15) {
            return 15;
        }
        BlockState there = level.getBlockState(back);
        if (there.getBlock() instanceof RedStoneWireBlock) {
            signal = Math.max(signal, there.getValue(RedStoneWireBlock.POWER));
        } else if (there.getBlock() instanceof SurfaceWireBlock && inPlaneOf(there, facing.getOpposite())) {
            // Like dust, a sheet whose plane runs into the diode is read by its power, so the
            // reading holds while sheets are silenced to measure themselves.
            signal = Math.max(signal, there.getValue(SurfaceWireBlock.POWER));
        }
        return Math.max(signal, neighbourSignal(level, pos, facing));
    }

    /** The strongest diode pointing into one of the sides. */
    protected int getAlternateSignal(SignalGetter level, BlockPos pos, BlockState state) {
        int strongest = 0;
        for (Direction side : lockSides(state.getValue(FACING))) {
            BlockPos cell = pos.relative(side);
            if (isDiode(level.getBlockState(cell))) {
                strongest = Math.max(strongest, level.getDirectSignal(cell, side));
            }
        }
        return strongest;
    }

    protected boolean shouldTurnOn(Level level, BlockPos pos, BlockState state) {
        return getInputSignal(level, pos, state) > 0;
    }

    /** Whether the output is frozen; a plain diode never is. */
    public boolean isLocked(LevelReader level, BlockPos pos, BlockState state) {
        return false;
    }

    /** The state a click turns this one into. */
    protected abstract BlockState cycleOnUse(BlockState state);

    /** Sound and game event after a click; nothing by default. */
    protected void afterCycle(Level level, BlockPos pos, Player player, BlockState next) {
    }

    /** The vanilla item this block stands for: its drop and its pick-block. */
    public abstract ItemStack cloneAs();

    // ---- shape and support -----------------------------------------------------------

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(MOUNT));
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return canStay(state, level, pos);
    }

    /** The mount side must give a rigid face, in the world or on a carrier, as a device plate's does. */
    public boolean canStay(BlockState state, LevelReader level, BlockPos pos) {
        return RcPlateBlock.canStay(state, level, pos);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbourState,
                                     LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        return RcPlateBlock.stayOrFall(state, direction, level, pos);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return RcPlateBlock.rotated(state, rotation);
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return RcPlateBlock.mirrored(state, mirror);
    }

    // ---- signals ---------------------------------------------------------------------

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    /** Only the output side answers, and only while powered. */
    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        if (!state.getValue(POWERED) || side != state.getValue(FACING)) {
            return 0;
        }
        return getOutputSignal(level, pos, state);
    }

    /** The block in front is powered strongly, as by a vanilla diode. */
    @Override
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        return state.getSignal(level, pos, side);
    }

    // ---- timing ----------------------------------------------------------------------

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos,
                                   boolean isMoving) {
        if (level.isClientSide) {
            return;
        }
        if (!canStay(state, level, pos)) {
            dropResources(state, level, pos);
            level.removeBlock(pos, false);
            for (Direction direction : Direction.values()) {
                level.updateNeighborsAt(pos.relative(direction), this);
            }
            return;
        }
        checkTickOnNeighbor(level, pos, state);
    }

    /** Schedules the flip when the output no longer matches the input. */
    protected void checkTickOnNeighbor(Level level, BlockPos pos, BlockState state) {
        if (isLocked(level, pos, state)) {
            return;
        }
        boolean powered = state.getValue(POWERED);
        if (powered != shouldTurnOn(level, pos, state) && !level.getBlockTicks().willTickThisTick(pos, this)) {
            TickPriority priority = shouldPrioritize(level, pos, state) ? TickPriority.EXTREMELY_HIGH
                    : powered ? TickPriority.VERY_HIGH : TickPriority.HIGH;
            level.scheduleTick(pos, this, getDelay(state), priority);
        }
    }

    /** A diode feeding the side of another diode goes first, as in vanilla. */
    private boolean shouldPrioritize(Level level, BlockPos pos, BlockState state) {
        Direction out = state.getValue(FACING).getOpposite();
        BlockState front = level.getBlockState(pos.relative(out));
        return isDiode(front) && facingOf(front) != state.getValue(FACING);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (isLocked(level, pos, state)) {
            return;
        }
        boolean powered = state.getValue(POWERED);
        boolean on = shouldTurnOn(level, pos, state);
        if (powered && !on) {
            level.setBlock(pos, state.setValue(POWERED, false), Block.UPDATE_CLIENTS);
        } else if (!powered) {
            level.setBlock(pos, state.setValue(POWERED, true), Block.UPDATE_CLIENTS);
            if (!on) {
                // A pulse shorter than the delay still comes out, for one delay.
                level.scheduleTick(pos, this, getDelay(state), TickPriority.VERY_HIGH);
            }
        }
    }

    /** Every state change tells the block in front; a fresh diode also looks at its input at once. */
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
        if (level.isClientSide) {
            return;
        }
        updateNeighborsInFront(level, pos, state);
        checkTickOnNeighbor(level, pos, state);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        if (isMoving || state.is(newState.getBlock())) {
            return;
        }
        super.onRemove(state, level, pos, newState, isMoving);
        updateNeighborsInFront(level, pos, state);
    }

    /**
     * Tells the block in front and its neighbours. A carried diode also wakes
     * the world where that block is drawn.
     */
    protected void updateNeighborsInFront(Level level, BlockPos pos, BlockState state) {
        Direction out = state.getValue(FACING).getOpposite();
        BlockPos front = pos.relative(out);
        level.neighborChanged(front, this, pos);
        level.updateNeighborsAtExceptFromFacing(front, this, out.getOpposite());
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        ProductFrame frame = ProductFrame.carriedAt(server, pos);
        if (!frame.carried()) {
            return;
        }
        BlockPos drawn = frame.worldPosOf(front);
        if (!drawn.equals(front)) {
            level.updateNeighborsAt(drawn, this);
            InnerRedstoneNetwork.notifyOutputChanged(server, drawn);
            InnerRedstoneNetwork.notifyOutputChangedNow(server, drawn);
        }
    }

    // ---- use -------------------------------------------------------------------------

    /** A click steps the diode's setting (delay or mode), as on the vanilla one. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (!player.getAbilities().mayBuild) {
            return InteractionResult.PASS;
        }
        BlockState next = cycleOnUse(state);
        level.setBlock(pos, next, Block.UPDATE_ALL);
        afterCycle(level, pos, player, next);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        return List.of(cloneAs());
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        return cloneAs();
    }

    // ---- particles -------------------------------------------------------------------

    /** One dust particle near the plate, {@code slide} blocks along the facing. */
    protected static void dustParticle(BlockState state, Level level, BlockPos pos, RandomSource random,
                                       double slide) {
        Direction mount = state.getValue(MOUNT);
        Direction facing = state.getValue(FACING);
        double x = pos.getX() + 0.5 + (random.nextDouble() - 0.5) * 0.2 + mount.getStepX() * 0.1
                + facing.getStepX() * slide;
        double y = pos.getY() + 0.5 + (random.nextDouble() - 0.5) * 0.2 + mount.getStepY() * 0.1
                + facing.getStepY() * slide;
        double z = pos.getZ() + 0.5 + (random.nextDouble() - 0.5) * 0.2 + mount.getStepZ() * 0.1
                + facing.getStepZ() * slide;
        level.addParticle(DustParticleOptions.REDSTONE, x, y, z, 0.0, 0.0, 0.0);
    }

    /** The vanilla torch offsets: the back torch, or the front one {@code steps} along. */
    protected static double particleSlide(BlockState state, RandomSource random, int steps) {
        float slide = -5.0F;
        if (random.nextBoolean()) {
            slide = steps * 2 - 1;
        }
        return slide / 16.0F;
    }

    // ---- geometry --------------------------------------------------------------------

    /** Whether a facing lies in the plane of a mount. */
    public static boolean facingFitsMount(Direction mount, Direction facing) {
        return mount.getAxis() != facing.getAxis();
    }

    /**
     * The facing for a new diode: toward the player when that lies in the
     * plane, else the fallback, else the first direction of the plane.
     */
    public static Direction placementFacing(Direction mount, Direction toward, Direction fallback) {
        if (facingFitsMount(mount, toward)) {
            return toward;
        }
        if (facingFitsMount(mount, fallback)) {
            return fallback;
        }
        return SurfaceRing.of(mount).get(0);
    }

    /** One clockwise step within the plane of the mount. */
    public static Direction nextFacing(Direction mount, Direction facing) {
        return SurfaceRing.next(mount, facing);
    }

    /** The four sides around a facing, where locks and side inputs come from. */
    public static List<Direction> lockSides(Direction facing) {
        return SurfaceRing.of(facing);
    }

    /**
     * Turns the diode one step clockwise in its plane. It comes out unpowered so
     * the new front sees no pulse; the input is then looked at afresh.
     */
    public static Direction turnClockwise(ServerLevel level, BlockPos pos, BlockState state) {
        Direction before = state.getValue(FACING);
        Direction next = nextFacing(state.getValue(MOUNT), before);
        BlockState turned = state.setValue(FACING, next).setValue(POWERED, false);
        level.setBlock(pos, turned, Block.UPDATE_ALL);
        // The old front no longer hears from it.
        BlockPos oldFront = pos.relative(before.getOpposite());
        level.neighborChanged(oldFront, turned.getBlock(), pos);
        level.updateNeighborsAtExceptFromFacing(oldFront, turned.getBlock(), before);
        level.neighborChanged(pos, turned.getBlock(), pos);
        return next;
    }

    /**
     * The signal coming in from the neighbour on {@code side}: the level's weak
     * and strong signal, through the frame of a carried diode, and the answer of
     * a component held in a host block there.
     */
    public static int neighbourSignal(Level level, BlockPos pos, Direction side) {
        BlockPos cell = pos.relative(side);
        int signal = Math.max(level.getSignal(cell, side), level.getDirectSignal(cell, side));
        if (level instanceof ServerLevel server) {
            signal = Math.max(signal, ProductFrame.carriedAt(server, pos).signalInto(server, cell, side));
            signal = Math.max(signal, InnerRedstoneNetwork.readSignal(server, cell, side));
            signal = Math.max(signal, InnerRedstoneNetwork.worldStoreSignalAt(server, cell, side));
        }
        return Math.max(0, Math.min(15, signal));
    }

    /** Whether one of the sheet's planes runs on toward {@code towards}. */
    private static boolean inPlaneOf(BlockState sheet, Direction towards) {
        for (Direction face : SurfaceWireBlock.faces(sheet)) {
            if (face.getAxis() != towards.getAxis()) {
                return true;
            }
        }
        return false;
    }

    /** A vanilla diode or one of ours. */
    private static boolean isDiode(BlockState state) {
        return state.getBlock() instanceof SurfaceDiodeBlock || state.getBlock() instanceof DiodeBlock;
    }

    private static Direction facingOf(BlockState state) {
        return state.getBlock() instanceof SurfaceDiodeBlock
                ? state.getValue(FACING)
                : state.getValue(DiodeBlock.FACING);
    }
}
