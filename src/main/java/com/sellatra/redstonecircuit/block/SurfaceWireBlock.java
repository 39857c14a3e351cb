package com.sellatra.redstonecircuit.block;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.carrier.CarriedBlocks;
import com.sellatra.redstonecircuit.carrier.CarriedSupport;
import com.sellatra.redstonecircuit.carrier.CarrierProjection;
import com.sellatra.redstonecircuit.carrier.CarrierStore;
import com.sellatra.redstonecircuit.carrier.ProductFrame;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.data.Slot;
import com.sellatra.redstonecircuit.logic.InnerRedstoneNetwork;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SupportType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Wire on the faces of a block.  One sheet holds any number of planes -- one
 * per cube face it sticks to -- all in the one cell.
 */
public class SurfaceWireBlock extends Block implements EntityBlock {

    public static final BooleanProperty DOWN = BooleanProperty.create("down");
    public static final BooleanProperty UP = BooleanProperty.create("up");
    public static final BooleanProperty NORTH = BooleanProperty.create("north");
    public static final BooleanProperty SOUTH = BooleanProperty.create("south");
    public static final BooleanProperty WEST = BooleanProperty.create("west");
    public static final BooleanProperty EAST = BooleanProperty.create("east");

    public static final List<BooleanProperty> FACE_PROPERTIES =
            List.of(DOWN, UP, NORTH, SOUTH, WEST, EAST);

    private static final Map<Direction, BooleanProperty> FACE =
            new EnumMap<>(Direction.class);

    static {
        // Each Direction is paired with the property at its ordinal, so FACE_PROPERTIES must stay
        // in Direction order (DOWN, UP, NORTH, SOUTH, WEST, EAST) or every face maps to the wrong
        // property.
        for (Direction direction : Direction.values()) {
            FACE.put(direction, FACE_PROPERTIES.get(direction.ordinal()));
        }
    }

    public static final IntegerProperty POWER = BlockStateProperties.POWER;

    private static final Map<Direction, VoxelShape> SHAPES = Map.of(
            Direction.DOWN,  Block.box(0, 0, 0, 16, 1, 16),
            Direction.UP,    Block.box(0, 15, 0, 16, 16, 16),
            Direction.NORTH, Block.box(0, 0, 0, 16, 16, 1),
            Direction.SOUTH, Block.box(0, 0, 15, 16, 16, 16),
            Direction.WEST,  Block.box(0, 0, 0, 1, 16, 16),
            Direction.EAST,  Block.box(15, 0, 0, 16, 16, 16));

    /**
     * 64 entries cover every subset of the six faces, indexed by mask(); DOWN plus NORTH is 1 | 4
     * = 5.
     */
    private static final VoxelShape[] SHAPE_CACHE = new VoxelShape[64];

    static {
        // Every subset of the six faces, built once.
        SHAPE_CACHE[0] = Shapes.empty();
        for (int bits = 1; bits < SHAPE_CACHE.length; bits++) {
            VoxelShape shape = Shapes.empty();
            for (Direction direction : Direction.values()) {
                if ((bits & bit(direction)) != 0) {
                    shape = Shapes.or(shape, SHAPES.get(direction));
                }
            }
            SHAPE_CACHE[bits] = shape;
        }
    }

    /** While positive, sheets give out no signal, so a sheet does not read its own output back. */
    private static int quiet;

    /**
     * Cells of sheets to refresh through {@link #refreshCarriedSheets}, per
     * dimension.
     */
    private static final Map<ResourceKey<Level>, LongSet> CARRIED = new HashMap<>();

    /** How deep the current signal suppression is. */
    public static int quietDepth() {
        return quiet;
    }

    /** Clears the signal suppression. */
    public static void resetQuiet() {
        quiet = 0;
    }

    public SurfaceWireBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A fresh state holds no planes, so its shape is empty until a face is set.
        BlockState state = stateDefinition.any().setValue(POWER, 0);
        for (BooleanProperty property : FACE_PROPERTIES) {
            state = state.setValue(property, false);
        }
        registerDefaultState(state);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(POWER);
        builder.add(FACE_PROPERTIES.toArray(new BooleanProperty[0]));
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SurfaceWireEntity(pos, state);
    }

    private static int bit(Direction direction) {
        return 1 << direction.ordinal();
    }

    /** The cube faces this wire is a plane on, as a bitmask. */
    public static int mask(BlockState state) {
        int mask = 0;
        for (Direction direction : Direction.values()) {
            if (state.getValue(FACE.get(direction))) {
                mask |= bit(direction);
            }
        }
        return mask;
    }

    /** Is this wire a plane on {@code face}'s own cube face? */
    public static boolean hasFace(BlockState state, Direction face) {
        return state.getValue(FACE.get(face));
    }

    public static List<Direction> faces(BlockState state) {
        List<Direction> held = new ArrayList<>(6);
        for (Direction direction : Direction.values()) {
            if (state.getValue(FACE.get(direction))) {
                held.add(direction);
            }
        }
        return held;
    }

    public static BlockState withFace(BlockState state, Direction face) {
        return state.setValue(FACE.get(face), true);
    }

    public static BlockState withoutFace(BlockState state, Direction face) {
        return state.setValue(FACE.get(face), false);
    }

    public static boolean isWire(BlockState state) {
        return state.getBlock() instanceof SurfaceWireBlock || state.getBlock() instanceof RedStoneWireBlock;
    }

    /** The item one plane of this sheet is worth; subclasses may return their own. */
    protected ItemStack sheetItem() {
        return new ItemStack(Items.REDSTONE);
    }

    /** The per-plane item a sheet in some state came from. */
    public static ItemStack sheetItemOf(BlockState state) {
        return state.getBlock() instanceof SurfaceWireBlock sheet
                ? sheet.sheetItem()
                : new ItemStack(Items.REDSTONE);
    }

    /** The texture path prefix of this sheet's per-plane strips. */
    public String stripPrefix() {
        return "block/surface_dust_";
    }

    /** The strip prefix for some state, or the dust default. */
    public static String stripPrefixOf(BlockState state) {
        return state.getBlock() instanceof SurfaceWireBlock sheet
                ? sheet.stripPrefix()
                : "block/surface_dust_";
    }

    // --- geometry ------------------------------------------------------

    private static int wirePower(BlockState state) {
        if (state.getBlock() instanceof SurfaceWireBlock) {
            return state.getValue(POWER);
        }
        if (state.getBlock() instanceof RedStoneWireBlock) {
            return state.getValue(RedStoneWireBlock.POWER);
        }
        // Returns -1 for anything that is not wire, which tells callers to skip that neighbour.
        return -1;
    }

    /**
     * Does the thing at {@code neighbour} lay a plane on {@code face}?
     * A sheet lays whichever of its planes it holds.
     */
    private static boolean holdsPlane(BlockState neighbour, Direction face) {
        if (neighbour.getBlock() instanceof SurfaceWireBlock) {
            return neighbour.getValue(FACE.get(face));
        }
        // Live vanilla dust is a ground plane and nothing else.
        return neighbour.getBlock() instanceof RedStoneWireBlock && face == Direction.DOWN;
    }

    /** The same plane across the shared edge. */
    public static boolean joined(BlockGetter level, BlockPos pos, Direction face, Direction towards) {
        BlockState neighbour = CarriedBlocks.neighbourOf(level, pos, towards);
        return isWire(neighbour) && holdsPlane(neighbour, face);
    }

    /** Is there any wire next to this cell in that direction? */
    public static boolean adjacentWire(BlockGetter level, BlockPos pos, Direction towards) {
        return isWire(CarriedBlocks.neighbourOf(level, pos, towards));
    }

    /**
     * Can the plane on {@code face} reach around into {@code cell}?  The cell
     * needs a full face on the side away from the plane, and the block there
     * must accept a redstone connection.
     */
    private static boolean climbsTowards(BlockGetter level, BlockPos cell,
                                         Direction face, Direction towards) {
        // A plane can climb only onto a full face; staying on the block, by contrast, needs only a
        // rigid face.
        if (!CarriedSupport.sturdy(level, cell, face.getOpposite(), SupportType.FULL)) {
            return false;
        }
        BlockPos front = cell.relative(face.getOpposite());
        if (front.equals(cell)) {
            return false;
        }
        return CarriedBlocks.neighbourOf(level, cell, face.getOpposite())
                .canRedstoneConnectTo(level, front, null);
    }

    /** Is the neighbour in that direction something other than wire that connects to or powers the cell? */
    public static boolean drawsTowards(BlockGetter level, BlockPos pos, Direction towards) {
        BlockPos cell = pos.relative(towards);
        return !isWire(CarriedBlocks.neighbourOf(level, pos, towards))
                && powersCell(level, pos, cell, towards);
    }

    // --- shape and support ----------------------------------------------

    /** The directions around {@code mount}'s plane. */
    public static List<Direction> ring(Direction mount) {
        return SurfaceRing.of(mount);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE_CACHE[mask(state)];
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE_CACHE[mask(state)];
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return canStay(state, level, pos);
    }

    /** A sheet stays while any one of its planes is still backed by a rigid face. */
    public boolean canStay(BlockState state, LevelReader level, BlockPos pos) {
        for (Direction face : faces(state)) {
            if (supported(level, pos, face)) {
                return true;
            }
        }
        return false;
    }

    private static boolean supported(LevelReader level, BlockPos pos, Direction face) {
        return CarriedSupport.sturdy(level, pos.relative(face), face.getOpposite(), SupportType.RIGID);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction,
                                     BlockState neighbourState, LevelAccessor level,
                                     BlockPos pos, BlockPos neighbourPos) {
        // Only the face that faces the changed neighbour is checked here; the sheet's other planes
        // are left as they are.
        if (!hasFace(state, direction) || supported(level, pos, direction)) {
            return state;
        }
        BlockState left = withoutFace(state, direction);
        // When the last plane goes, the cell turns to air and the item comes from the block's
        // drops instead of from here.
        if (faces(left).isEmpty()) {
            return Blocks.AIR.defaultBlockState();
        }
        // The other faces stay, so this one gives its dust back itself.
        if (level instanceof Level world && !world.isClientSide) {
            Block.popResource(world, pos, sheetItemOf(state));
        }
        return left;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        BlockState out = state;
        // Values are always read from the untouched input state and written into out, so a face
        // swapped early in the loop is never read back already overwritten.
        for (Direction direction : Direction.values()) {
            out = out.setValue(FACE.get(rotation.rotate(direction)), state.getValue(FACE.get(direction)));
        }
        return out;
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        BlockState out = state;
        for (Direction direction : Direction.values()) {
            out = out.setValue(FACE.get(mirror.mirror(direction)), state.getValue(FACE.get(direction)));
        }
        return out;
    }

    // --- power ----------------------------------------------------------

    @Override
    protected boolean isSignalSource(BlockState state) {
        // Sheets stop counting as sources altogether while a read is suppressed, not just their
        // signal values.
        return quiet == 0;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        // While any strength read is in progress, sheets report nothing, so a sheet cannot see its
        // own output echoed back through a neighbour.
        if (quiet > 0) {
            return 0;
        }
        int power = state.getValue(POWER);
        if (power == 0) {
            return 0;
        }
        Direction towards = side.getOpposite();
        BlockPos asker = pos.relative(towards);
        BlockState neighbour = CarriedBlocks.neighbourOf(level, pos, towards);
        // An inner circuit wire slot in the asking cell gets one less than the sheet holds, as one
        // wire step would; power 7 is answered as 6, and 0 stays 0.
        int answer = holdsWire(level, asker) ? Math.max(0, power - 1) : power;

        // A plane lying against the asker's block powers it, and so does a plane whose edge ring
        // reaches the asker when wire or a climbable full face is there.
        for (Direction face : faces(state)) {
            if (towards == face) {
                return answer;
            }
            if (ring(face).contains(towards) && (isWire(neighbour) || climbsTowards(level, asker, face, towards))) {
                return answer;
            }
        }
        // When the asker is a conductor, power also goes out along a plane's edge towards the cell
        // on the far side, provided that cell holds wire or accepts a redstone connection.
        if (neighbour.isRedstoneConductor(level, asker)) {
            BlockPos sideCell = pos.relative(side);
            BlockState sideState = level.getBlockState(sideCell);
            boolean connected = isWire(sideState)
                    || sideState.canRedstoneConnectTo(level, sideCell, side.getOpposite());
            if (connected) {
                for (Direction face : faces(state)) {
                    if (ring(face).contains(side)) {
                        return answer;
                    }
                }
            }
        }
        // A wire in the asking cell is fed whichever faces it holds.
        if (holdsWire(level, asker)) {
            return answer;
        }
        // Nothing goes out through a face this sheet lies on.
        if (hasFace(state, side)) {
            return 0;
        }
        // Otherwise only to a neighbour that takes or gives redstone.
        return powersCell(level, pos, asker, towards) ? answer : 0;
    }

    @Override
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        // Strong power is the same as weak power, so a block a sheet powers can pass the full
        // level on to its own neighbours.
        return state.getSignal(level, pos, side);
    }

    /**
     * Does an inner circuit, a projected host or a structure host put a wire
     * slot in this cell?
     */
    private static boolean holdsWire(BlockGetter level, BlockPos cell) {
        if (level instanceof ServerLevel server) {
            // The sheet's own store takes precedence; a projection is consulted only when the
            // store has no slot there, and a structure only after both.
            try {
                // Own store first, then drawn projections, then structures.
                InnerRedstoneStore store = InnerRedstoneStore.get(server);
                Slot mine = store == null ? null : store.slotAt(cell);
                if (mine != null) {
                    return mine.type.isWire();
                }
                CarrierProjection.ProjectedHost drawn = CarrierStore.projectedHostAt(server, cell);
                if (drawn != null && drawn.slot() != null) {
                    return drawn.slot().type.isWire();
                }
                CarrierProjection.ProjectedHost inside = CarrierStore.structureHostAt(server, cell);
                return inside != null && inside.slot() != null && inside.slot().type.isWire();
            } catch (RuntimeException | LinkageError ignored) {
                // Any failure to look the cell up counts as no wire.
            }
        }
        return false;
    }

    /**
     * Does the neighbour in that direction connect to or give out redstone, or
     * does an inner circuit slot sit in {@code cell}?
     */
    private static boolean powersCell(BlockGetter level, BlockPos pos, BlockPos cell, Direction towards) {
        BlockState neighbour = CarriedBlocks.neighbourOf(level, pos, towards);
        if (neighbour.canRedstoneConnectTo(level, cell, towards)) {
            return true;
        }
        if (neighbour.isSignalSource()) {
            return true;
        }
        // Inner circuit slots are checked only on the server. On a client this part is always
        // false.
        return level instanceof ServerLevel server
                && InnerRedstoneStore.get(server).slotAt(cell) != null;
    }

    private static int sourceStrength(BlockGetter level, BlockPos pos) {
        int strongest = 0;
        boolean server = level instanceof ServerLevel;
        for (Direction direction : Direction.values()) {
            BlockPos cell = pos.relative(direction);
            // Wire neighbours are skipped here because wireStrength counts them along the planes,
            // with the one-step loss.
            if (isWire(level.getBlockState(cell))) {
                continue;
            }
            int signal = signalInto(level, cell, direction);
            if (server) {
                // Inner circuit outputs stored for this cell count as a source too.
                signal = Math.max(signal, InnerRedstoneNetwork.worldStoreSignalAt((ServerLevel) level, cell, direction));
            }
            // Signal fed into an inner circuit wire slot loses one step, so a source of 15 in that
            // cell counts as 14.
            if (signal > 0 && holdsWire(level, cell)) {
                signal = Math.max(0, signal - 1);
            }
            strongest = Math.max(strongest, signal);
        }
        return strongest;
    }

    /** What one neighbour cell gives out, standing or made strong. */
    private static int signalInto(BlockGetter level, BlockPos cell, Direction side) {
        BlockState state = level.getBlockState(cell);
        int signal = state.getSignal(level, cell, side);
        return state.isRedstoneConductor(level, cell)
                ? Math.max(signal, directSignalTo(level, cell))
                : signal;
    }

    private static int directSignalTo(BlockGetter level, BlockPos cell) {
        int best = 0;
        for (Direction direction : Direction.values()) {
            BlockPos from = cell.relative(direction);
            BlockState contributor = CarriedBlocks.neighbourOf(level, cell, direction);
            int signal = contributor.getDirectSignal(level, from, direction);
            // Power a wire puts into a conductor loses a step before it is passed back out; the
            // loop stops at 15 because no signal can be higher.
            if (signal > 0 && isWire(contributor)) {
                signal -= 1;
            }
            best = Math.max(best, signal);
            if (best >= 15) {
                return best;
            }
        }
        return best;
    }

    /**
     * Power handed along the attached planes: one short of the strongest wire
     * seen, or level with it for a superconducting one.
     */
    private static int wireStrength(BlockGetter level, BlockPos pos, BlockState state) {
        int best = 0;
        for (Direction face : faces(state)) {
            for (Direction direction : ring(face)) {
                BlockState neighbour = CarriedBlocks.neighbourOf(level, pos, direction);
                int power = wirePower(neighbour);
                if (power < 0) {
                    continue;
                }
                boolean lossless = SuperconductingWireBlock.isSuperconducting(neighbour);
                // Vanilla dust or a sheet at 9 hands 8 on, and a superconducting one hands 9 on. A
                // neighbour with 0 yields -1, which the starting best of 0 absorbs.
                best = Math.max(best, lossless ? power : power - 1);
            }
        }
        return best;
    }

    /** The power this sheet should hold: the stronger of direct sources and neighbouring wires. */
    private static int targetStrength(Level level, BlockPos pos, BlockState state) {
        // Sheets stay silent while sources are read, so this one does not read itself.
        quiet++;
        int source;
        try {
            source = sourceStrength(level, pos);
        } finally {
            quiet--;
        }
        return Math.max(source, Math.max(0, wireStrength(level, pos, state)));
    }

    protected void updateStrength(Level level, BlockPos pos, BlockState state) {
        updatePowerStrength(level, pos, state);
    }

    /** Remember a sheet cell so that {@link #refreshCarriedSheets} refreshes it. */
    public static void noteCarried(ServerLevel level, BlockPos pos, BlockState state) {
        if (!(state.getBlock() instanceof SurfaceWireBlock)) {
            return;
        }
        CARRIED.computeIfAbsent(level.dimension(), key -> new LongOpenHashSet()).add(pos.asLong());
    }

    /** Recompute every carried sheet, dropping the ones that are gone. */
    public static void refreshCarriedSheets(ServerLevel level) {
        LongSet cells = CARRIED.get(level.dimension());
        if (cells == null || cells.isEmpty()) {
            return;
        }
        LongIterator it = cells.iterator();
        List<Long> gone = new ArrayList<>();
        while (it.hasNext()) {
            long packed = it.nextLong();
            BlockPos cell = BlockPos.of(packed);
            BlockState state = level.getBlockState(cell);
            if (!(state.getBlock() instanceof SurfaceWireBlock)) {
                gone.add(packed);
                continue;
            }
            refreshCarried(level, cell, state);
        }
        // Stale cells are removed only after the walk, because removing them through the set while
        // its iterator is live is not allowed.
        for (long packed : gone) {
            cells.remove(packed);
        }
    }

    /** Refresh one sheet and keep it on the carried list. */
    public static void refreshCarried(ServerLevel level, BlockPos cell, BlockState state) {
        if (state.getBlock() instanceof SurfaceWireBlock wire) {
            // Refreshing a cell also records it, so it is picked up on later refresh passes.
            noteCarried(level, cell, state);
            wire.updateStrength(level, cell, state);
        }
    }

    /**
     * Set the new power and tell the neighbours, including those of the drawn
     * cell when the sheet is carried.
     */
    private static void updatePowerStrength(Level level, BlockPos pos, BlockState state) {
        int target = targetStrength(level, pos, state);
        if (state.getValue(POWER) == target) {
            return;
        }

        BlockState updated = state.setValue(POWER, target);
        // The new state is written only if the cell still holds exactly the state this was
        // computed from, so a cell changed meanwhile is not overwritten with a stale face set.
        if (level.getBlockState(pos) == state) {
            // Flag 2: send to clients without block updates.
            level.setBlock(pos, updated, 2);
        }

        Set<BlockPos> cells = new HashSet<>();
        cells.add(pos);
        for (Direction direction : Direction.values()) {
            cells.add(pos.relative(direction));
        }
        // Updating the sheet's cell and all six neighbours reaches blocks two steps away, so a
        // block being powered through a neighbour also sees the change.
        for (BlockPos cell : cells) {
            level.updateNeighborsAt(cell, updated.getBlock());
        }
        // A carried sheet is also reported at its drawn cell.
        if (level instanceof ServerLevel server) {
            ProductFrame carried = ProductFrame.carriedAt(server, pos);
            BlockPos drawn = carried.carried() ? carried.worldPosOf(pos) : null;
            // A carried sheet lives at one position but is drawn at another; neighbours and inner
            // circuits around the drawn cell are told as well, unless the two are the same cell.
            if (drawn != null && !drawn.equals(pos)) {
                level.updateNeighborsAt(drawn, updated.getBlock());
                InnerRedstoneNetwork.notifyOutputChanged(server, drawn);
                InnerRedstoneNetwork.notifyOutputChangedNow(server, drawn);
            }
        }
    }

    private static void probe(Level level, BlockPos pos, BlockState state, int target) {
        // Logs what a wire sees around it, when debug logging is on.
        if (!(level instanceof ServerLevel server) || !RCConfig.debugLog()) {
            return;
        }
        ProductFrame frame = ProductFrame.carriedAt(server, pos);
        StringBuilder line = new StringBuilder();
        line.append("wire ").append(pos.toShortString());
        line.append(frame.carried()
                ? " drawn at " + frame.worldPosOf(pos).toShortString()
                : " in the world");
        line.append(" power ").append(state.getValue(POWER)).append("->").append(target);
        for (Direction face : faces(state)) {
            line.append(" [").append(face).append("]");
            for (Direction towards : ring(face)) {
                BlockState seen = CarriedBlocks.neighbourOf(level, pos, towards);
                line.append(' ').append(towards).append('=')
                        .append(seen.getBlock() instanceof SurfaceWireBlock ? "wire" : (Object) seen.getBlock());
            }
        }
        CarriedBlocks.noteWire(level, line.toString());
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
        // A change within the same block, such as a plane added or removed, is not a new
        // placement. The state is read back from the level because it may have changed after the
        // call began.
        if (oldState.is(state.getBlock()) || level.isClientSide) {
            return;
        }
        updateStrength(level, pos, level.getBlockState(pos));
        for (Direction direction : Direction.values()) {
            level.updateNeighborsAt(pos.relative(direction), this);
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Moved blocks and changes within the same block skip the neighbour updates.
        if (isMoving || state.is(newState.getBlock())) {
            return;
        }
        super.onRemove(state, level, pos, newState, isMoving);
        if (level.isClientSide) {
            return;
        }
        for (Direction direction : Direction.values()) {
            level.updateNeighborsAt(pos.relative(direction), this);
        }
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos,
                                   Block block, BlockPos fromPos, boolean isMoving) {
        if (level.isClientSide) {
            return;
        }
        // canStay passes while any single plane is backed, so losing the backing of one plane
        // alone does not remove the sheet.
        if (!canStay(state, level, pos)) {
            // No backing left: drop the planes and clear the cell.
            dropResources(state, level, pos);
            // dropResources has already given one item per plane, so removeBlock is called without
            // drops.
            level.removeBlock(pos, false);
            return;
        }
        updateStrength(level, pos, state);
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Clicking a block's top face lays a DOWN plane on that block. With no rigid backing the
        // result is null and placement fails.
        BlockState state = withFace(defaultBlockState(), context.getClickedFace().getOpposite());
        return canStay(state, context.getLevel(), context.getClickedPos()) ? state : null;
    }

    /** Clicking a plane strips it off, as long as another plane remains. */
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The hit face points out of the plane, so its opposite is the cube face the plane lies
        // on.
        Direction face = hit.getDirection().getOpposite();
        if (!removeFace(level, pos, state, face)) {
            return InteractionResult.PASS;
        }
        level.playSound(player, pos, state.getSoundType().getBreakSound(), SoundSource.BLOCKS, 0.7F, 1.0F);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * Take one plane off a sheet that holds at least two, popping its item on
     * the server.
     */
    public static boolean removeFace(Level level, BlockPos pos, BlockState state, Direction face) {
        // The last plane can't be stripped off, so clicking a one-plane sheet is left to the
        // default handling.
        if (faces(state).size() < 2 || !hasFace(state, face)) {
            return false;
        }
        // Flag 3 sends block updates to neighbours and syncs clients. The item is popped only on
        // the server, so the client's copy of the click does not drop a second one.
        level.setBlock(pos, withoutFace(state, face), 3);
        if (!level.isClientSide) {
            Block.popResource(level, pos, sheetItemOf(state));
        }
        return true;
    }

    @Override
    public List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // One item per plane held.
        List<ItemStack> drops = new ArrayList<>(6);
        // Three planes drop three items, and an empty sheet drops none.
        for (int i = 0; i < faces(state).size(); i++) {
            drops.add(sheetItemOf(state));
        }
        return drops;
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (state.getValue(POWER) == 0) {
            return;
        }
        // Dust particles on each attached plane while powered.
        for (Direction face : faces(state)) {
            // Each plane gives one particle per call, moved towards the open side of its plane.
            Direction out = face.getOpposite();
            double x = pos.getX() + 0.5 + (random.nextDouble() - 0.5) * 0.6 + out.getStepX() * 0.45;
            double y = pos.getY() + 0.5 + (random.nextDouble() - 0.5) * 0.6 + out.getStepY() * 0.45;
            double z = pos.getZ() + 0.5 + (random.nextDouble() - 0.5) * 0.6 + out.getStepZ() * 0.45;
            level.addParticle(DustParticleOptions.REDSTONE, x, y, z, 0.0, 0.0, 0.0);
        }
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        return sheetItemOf(state);
    }
}
