package com.sellatra.redstonecircuit.block;

import com.sellatra.redstonecircuit.carrier.CarriedSupport;
import com.sellatra.redstonecircuit.carrier.ProductFrame;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.data.Slot;
import com.sellatra.redstonecircuit.logic.InnerRedstoneNetwork;
import com.mojang.serialization.MapCodec;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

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
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.SupportType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.RedstoneSide;

import org.jetbrains.annotations.Nullable;

/**
 * Superconducting redstone: dust that loses nothing along its run. A connected
 * run - this wire, stepping up and down blocks as dust does, and the
 * superconducting surface sheets beside it - takes the strongest supply any of
 * its cells gets from outside and holds it in every cell. Its sides grow exactly
 * as vanilla dust's do.
 *
 * <p>While a run measures its supply, every superconductor is silent, so a run
 * never reads its own output back through the blocks it powers.
 */
public class SuperconductingWireBlock extends RedStoneWireBlock {
    public static final MapCodec<RedStoneWireBlock> CODEC = simpleCodec(SuperconductingWireBlock::new);

    /** While positive, superconductors give out no signal. */
    private static int suppressed;

    public SuperconductingWireBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public MapCodec<RedStoneWireBlock> codec() {
        return CODEC;
    }

    /** This wire or a superconducting surface sheet. */
    public static boolean isSuperconducting(BlockState state) {
        return state.getBlock() instanceof SuperconductingWireBlock
                || state.getBlock() instanceof SurfaceSuperconductingWireBlock;
    }

    /** This wire itself. */
    public static boolean isSuperconductor(BlockState state) {
        return state.getBlock() instanceof SuperconductingWireBlock;
    }

    /** Whether a run is measuring its supply right now. */
    public static boolean isSuppressed() {
        return suppressed > 0;
    }

    // ---- the sides, as vanilla dust grows them ---------------------------------------

    private BlockState crossState() {
        BlockState state = defaultBlockState();
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            state = state.setValue(side(direction), RedstoneSide.SIDE);
        }
        return state;
    }

    private static EnumProperty<RedstoneSide> side(Direction direction) {
        return RedStoneWireBlock.PROPERTY_BY_DIRECTION.get(direction);
    }

    private static boolean isDot(BlockState state) {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (state.getValue(side(direction)).isConnected()) {
                return false;
            }
        }
        return true;
    }

    private static boolean isCross(BlockState state) {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (state.getValue(side(direction)) != RedstoneSide.SIDE) {
                return false;
            }
        }
        return true;
    }

    /** The sides worked out afresh; a lone line is extended to both ends, as dust is. */
    private BlockState connectionState(BlockGetter level, BlockState state, BlockPos pos) {
        boolean wasDot = isDot(state);
        state = missingConnections(level, defaultBlockState().setValue(POWER, state.getValue(POWER)), pos);
        if (wasDot && isDot(state)) {
            return state;
        }
        boolean north = state.getValue(NORTH).isConnected();
        boolean south = state.getValue(SOUTH).isConnected();
        boolean east = state.getValue(EAST).isConnected();
        boolean west = state.getValue(WEST).isConnected();
        boolean noNorthSouth = !north && !south;
        boolean noEastWest = !east && !west;
        if (!west && noNorthSouth) {
            state = state.setValue(WEST, RedstoneSide.SIDE);
        }
        if (!east && noNorthSouth) {
            state = state.setValue(EAST, RedstoneSide.SIDE);
        }
        if (!north && noEastWest) {
            state = state.setValue(NORTH, RedstoneSide.SIDE);
        }
        if (!south && noEastWest) {
            state = state.setValue(SOUTH, RedstoneSide.SIDE);
        }
        return state;
    }

    private BlockState missingConnections(BlockGetter level, BlockState state, BlockPos pos) {
        boolean openAbove = !level.getBlockState(pos.above()).isRedstoneConductor(level, pos);
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (!state.getValue(side(direction)).isConnected()) {
                state = state.setValue(side(direction), connectingSide(level, pos, direction, openAbove));
            }
        }
        return state;
    }

    private RedstoneSide connectingSide(BlockGetter level, BlockPos pos, Direction direction) {
        return connectingSide(level, pos, direction, !level.getBlockState(pos.above()).isRedstoneConductor(level, pos));
    }

    /** Up a block face, along the floor, or nothing - vanilla dust's rule. */
    private RedstoneSide connectingSide(BlockGetter level, BlockPos pos, Direction direction, boolean openAbove) {
        BlockPos sidePos = pos.relative(direction);
        BlockState sideState = level.getBlockState(sidePos);
        if (openAbove) {
            if (canSurviveOn(level, sidePos, sideState) && connects(level, sidePos.above(), null)) {
                return sideState.isFaceSturdy(level, sidePos, direction.getOpposite())
                        ? RedstoneSide.UP : RedstoneSide.SIDE;
            }
        }
        boolean reaches = connects(level, sidePos, direction)
                || !sideState.isRedstoneConductor(level, sidePos) && connects(level, sidePos.below(), null);
        return reaches ? RedstoneSide.SIDE : RedstoneSide.NONE;
    }

    /** Whether the block there takes a wire: any wire does, from any side. */
    private static boolean connects(BlockGetter level, BlockPos pos, @Nullable Direction direction) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof RedStoneWireBlock || state.canRedstoneConnectTo(level, pos, direction);
    }

    private static boolean canSurviveOn(BlockGetter level, BlockPos pos, BlockState state) {
        return state.isFaceSturdy(level, pos, Direction.UP) || state.is(Blocks.HOPPER);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return connectionState(context.getLevel(), crossState(), context.getClickedPos());
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbourState,
                                     LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        if (direction == Direction.DOWN) {
            return state.canSurvive(level, pos) ? state : Blocks.AIR.defaultBlockState();
        }
        if (direction == Direction.UP) {
            return connectionState(level, state, pos);
        }
        RedstoneSide side = connectingSide(level, pos, direction);
        if (side.isConnected() == state.getValue(side(direction)).isConnected() && !isCross(state)) {
            return state.setValue(side(direction), side);
        }
        return connectionState(level, crossState().setValue(POWER, state.getValue(POWER))
                .setValue(side(direction), side), pos);
    }

    /**
     * Wires one step up or down beside this one re-grow their sides toward it,
     * as vanilla does for dust through the corner updates.
     */
    private void updateCorners(Level level, BlockPos pos, BlockState state) {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos beside = pos.relative(direction);
            if (state.getValue(side(direction)) == RedstoneSide.NONE || level.getBlockState(beside).is(this)) {
                continue;
            }
            for (BlockPos corner : new BlockPos[] {beside.below(), beside.above()}) {
                if (level.getBlockState(corner).is(this)) {
                    BlockPos from = corner.relative(direction.getOpposite());
                    level.neighborShapeChanged(direction.getOpposite(), level.getBlockState(from), corner, from,
                            Block.UPDATE_CLIENTS, 511);
                }
            }
        }
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return CarriedSupport.sturdy(level, pos.below(), Direction.UP, SupportType.FULL)
                || level.getBlockState(pos.below()).is(Blocks.HOPPER);
    }

    // ---- signals ---------------------------------------------------------------------

    /** Like vanilla dust it takes a wire from any side, from above and below too. */
    @Override
    public boolean canConnectRedstone(BlockState state, BlockGetter level, BlockPos pos, @Nullable Direction direction) {
        return true;
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        return !isSuppressed();
    }

    /** Dust's answer: the block below and the sides it runs into; never upward. */
    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        if (isSuppressed() || side == Direction.DOWN) {
            return 0;
        }
        int power = state.getValue(POWER);
        if (power == 0) {
            return 0;
        }
        return side == Direction.UP || state.getValue(side(side.getOpposite())).isConnected() ? power : 0;
    }

    @Override
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        return isSuppressed() ? 0 : state.getSignal(level, pos, side);
    }

    // ---- the run ---------------------------------------------------------------------

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos,
                                   boolean isMoving) {
        if (level.isClientSide) {
            return;
        }
        if (!state.canSurvive(level, pos)) {
            dropResources(state, level, pos);
            level.removeBlock(pos, false);
            return;
        }
        updateComponent(level, pos);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
        if (level.isClientSide) {
            return;
        }
        boolean fresh = !oldState.is(state.getBlock());
        if (fresh || sidesDiffer(oldState, state)) {
            updateCorners(level, pos, state);
        }
        if (!fresh) {
            return;
        }
        updateComponent(level, pos);
        for (Direction direction : Direction.values()) {
            level.updateNeighborsAt(pos.relative(direction), this);
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        if (isMoving || state.is(newState.getBlock())) {
            return;
        }
        super.onRemove(state, level, pos, newState, isMoving);
        if (level.isClientSide) {
            return;
        }
        // What is left of the run, beside and at the corners, measures itself again.
        for (Direction direction : Direction.values()) {
            level.updateNeighborsAt(pos.relative(direction), this);
        }
        updateCorners(level, pos, state);
    }

    private static boolean sidesDiffer(BlockState before, BlockState after) {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (before.getValue(side(direction)) != after.getValue(side(direction))) {
                return true;
            }
        }
        return false;
    }

    /** Measures the whole run through {@code pos} and writes its strength into every cell. */
    public static void updateComponent(Level level, BlockPos pos) {
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        List<BlockPos> run = collectRun(server, pos);
        if (run.isEmpty()) {
            return;
        }
        InnerRedstoneStore store = InnerRedstoneStore.get(server);
        int supply = 0;
        suppressed++;
        try {
            for (BlockPos cell : run) {
                supply = Math.max(supply, supplyAt(server, cell, store));
                if (supply >= 15) {
                    break;
                }
            }
        } finally {
            suppressed--;
        }
        writeRun(server, run, supply);
    }

    /** Every cell of the run through {@code origin}; empty when no superconductor is there. */
    public static List<BlockPos> collectRun(Level level, BlockPos origin) {
        List<BlockPos> run = new ArrayList<>();
        if (!isSuperconducting(level.getBlockState(origin))) {
            return run;
        }
        Set<BlockPos> seen = new LinkedHashSet<>();
        Deque<BlockPos> open = new ArrayDeque<>();
        seen.add(origin.immutable());
        open.add(origin.immutable());
        while (!open.isEmpty()) {
            BlockPos cell = open.poll();
            run.add(cell);
            for (BlockPos next : linked(level, cell)) {
                if (seen.add(next)) {
                    open.add(next);
                }
            }
        }
        return run;
    }

    /** The superconducting cells joined to {@code cell}. */
    private static List<BlockPos> linked(Level level, BlockPos cell) {
        List<BlockPos> out = new ArrayList<>();
        BlockState here = level.getBlockState(cell);
        for (Direction direction : Direction.values()) {
            BlockPos next = cell.relative(direction);
            BlockState there = level.getBlockState(next);
            if (isSuperconducting(there) && reaches(here, direction) && reaches(there, direction.getOpposite())) {
                out.add(next);
            }
        }
        if (!isSuperconductor(here)) {
            return out;
        }
        // Dust steps: up a block when nothing solid is overhead, down where the side is open.
        boolean openAbove = !level.getBlockState(cell.above()).isRedstoneConductor(level, cell.above());
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos beside = cell.relative(direction);
            boolean solid = level.getBlockState(beside).isRedstoneConductor(level, beside);
            BlockPos step = solid ? (openAbove ? beside.above() : null) : beside.below();
            if (step != null && isSuperconductor(level.getBlockState(step))) {
                out.add(step);
            }
        }
        return out;
    }

    /** Whether a run cell joins across its side toward {@code direction}: dust along the floor, a sheet in its planes. */
    private static boolean reaches(BlockState state, Direction direction) {
        if (isSuperconductor(state)) {
            return direction.getAxis().isHorizontal();
        }
        for (Direction face : SurfaceWireBlock.faces(state)) {
            if (SurfaceWireBlock.ring(face).contains(direction)) {
                return true;
            }
        }
        return false;
    }

    /**
     * What a run cell gets from outside the run: signals and strong power from
     * its neighbours, one less from an ordinary wire beside it, and the answer
     * of a component held in a host block beside it. Lossless wires are part of
     * the run, never its supply.
     */
    public static int supplyAt(ServerLevel level, BlockPos cell, InnerRedstoneStore store) {
        int best = 0;
        for (Direction direction : Direction.values()) {
            BlockPos next = cell.relative(direction);
            BlockState there = level.getBlockState(next);
            if (isSuperconducting(there)) {
                continue;
            }
            int signal = SurfaceWireBlock.isWire(there)
                    ? there.getValue(BlockStateProperties.POWER) - 1
                    : level.getSignal(next, direction);
            Slot slot = store == null ? null : store.slotAt(next);
            if (slot != null && !(slot.type.isWire() && slot.type.hopCost() == 0)) {
                int inner = InnerRedstoneNetwork.worldStoreSignalAt(level, next, direction);
                if (slot.type.isWire()) {
                    inner -= slot.type.hopCost();
                }
                signal = Math.max(signal, inner);
            }
            best = Math.max(best, signal);
            if (best >= 15) {
                return 15;
            }
        }
        return Math.max(0, best);
    }

    /** Sets every cell of the run to {@code strength} and tells the blocks around the ones that changed. */
    public static void writeRun(ServerLevel level, List<BlockPos> cells, int strength) {
        List<BlockPos> changed = new ArrayList<>();
        for (BlockPos cell : cells) {
            BlockState state = level.getBlockState(cell);
            if (isSuperconducting(state) && state.getValue(BlockStateProperties.POWER) != strength) {
                level.setBlock(cell, state.setValue(BlockStateProperties.POWER, strength), Block.UPDATE_CLIENTS);
                changed.add(cell);
            }
        }
        // The cells and their neighbours, each told once, so strong power reaches past solid blocks.
        Set<BlockPos> told = new LinkedHashSet<>();
        for (BlockPos cell : changed) {
            Block wire = level.getBlockState(cell).getBlock();
            if (told.add(cell)) {
                level.updateNeighborsAt(cell, wire);
            }
            for (Direction direction : Direction.values()) {
                BlockPos next = cell.relative(direction);
                if (told.add(next)) {
                    level.updateNeighborsAt(next, wire);
                }
            }
        }
        // A carried run is also reported where it is drawn.
        for (BlockPos cell : changed) {
            ProductFrame frame = ProductFrame.carriedAt(level, cell);
            BlockPos drawn = frame.carried() ? frame.worldPosOf(cell) : cell;
            if (!drawn.equals(cell)) {
                level.updateNeighborsAt(drawn, level.getBlockState(cell).getBlock());
                InnerRedstoneNetwork.notifyOutputChanged(level, drawn);
                InnerRedstoneNetwork.notifyOutputChangedNow(level, drawn);
            }
        }
    }
}
