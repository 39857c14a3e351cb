package com.sellatra.redstonecircuit.logic;

import com.sellatra.redstonecircuit.InnerRedstoneInteraction;
import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.block.SuperconductingWireBlock;
import com.sellatra.redstonecircuit.block.SurfaceWireBlock;
import com.sellatra.redstonecircuit.carrier.CarrierDirections;
import com.sellatra.redstonecircuit.carrier.CarrierId;
import com.sellatra.redstonecircuit.carrier.CarrierProjection;
import com.sellatra.redstonecircuit.carrier.CarrierStore;
import com.sellatra.redstonecircuit.carrier.CarrierWorldSignals;
import com.sellatra.redstonecircuit.compat.physics.PhysicsCompat;
import com.sellatra.redstonecircuit.data.ComponentType;
import com.sellatra.redstonecircuit.data.HostEntry;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.data.Slot;
import com.sellatra.redstonecircuit.network.HostSync;
import com.sellatra.redstonecircuit.structure.pocket.PocketDimension;

import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.IntSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.SignalGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DiodeBlock;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The inner redstone of the world: the solver of the components stored in host blocks, and the bridge between them
 * and the world's signal query.
 *
 * <p>The world is solved like one carrier: {@link CarrierLightNetwork} over a {@link PowerEnvironment} that reads
 * the world store ({@link WorldSpace}, the world twin of {@code CarrierSpace}). Positions whose inputs changed are
 * queued by {@link #markDirtyWithNeighbours} and solved by {@link #tick}; {@link #recompute} solves one component
 * at once.
 *
 * <p>While the world solve reads the world (the solve window), the world store does not answer the signal query:
 * stored components reach each other through the solve itself, never back through the world, so none can feed its
 * own answer back. {@link #queryingWorld} lifts that for one read.
 *
 * <p>All state is static and meant for the server thread only.
 */
public final class InnerRedstoneNetwork {

    /** What {@link #signalAt} returns when nothing of this mod answers for the block asked. */
    public static final int NO_ANSWER = -1;

    /**
     * One neighbour of a wire cell: the signal {@code side} gives when asked from the wire in {@code direction}.
     */
    @FunctionalInterface
    public interface SideRead {
        int read(BlockPos side, Direction direction);
    }

    /** Per-level solver state: the delayed flips and the positions waiting for a solve. */
    private static final class LevelState {
        final CarrierLightNetwork network = new CarrierLightNetwork(Integer.MAX_VALUE);
        final Set<BlockPos> dirty = new LinkedHashSet<>();
    }

    /** Keyed by the level itself, so a level of a stopped server takes its state with it. */
    private static final Map<ServerLevel, LevelState> STATES = new WeakHashMap<>();

    /** Open solve windows; while positive the world store does not answer the signal query. */
    private static int solveWindow;

    /** The carrier reading the world in its own frame right now; its own projected hosts do not answer it. */
    @Nullable private static CarrierId ownFrameReader;

    /** The component type reading across a seam right now; a carried answer charges it the seam hop. */
    @Nullable private static ComponentType seamReaderType;

    private InnerRedstoneNetwork() {
    }

    private static LevelState stateOf(ServerLevel level) {
        return STATES.computeIfAbsent(level, key -> new LevelState());
    }

    // ---- queueing and notifications ------------------------------------------------------------------------------

    /** Queues a position and its six neighbours for the next solve. */
    public static void markDirtyWithNeighbours(ServerLevel level, BlockPos pos) {
        Set<BlockPos> dirty = stateOf(level).dirty;
        dirty.add(pos.immutable());
        for (Direction direction : Direction.values()) {
            dirty.add(pos.relative(direction));
        }
    }

    /**
     * The output at a position changed: the components around it are queued for a solve and its neighbours are
     * woken, held for the flush while a notification session is open.
     */
    public static void notifyOutputChanged(ServerLevel level, BlockPos pos) {
        markDirtyWithNeighbours(level, pos);
        SolverNotifications.offer(level, pos);
    }

    /** Wakes the neighbours of a changed output now, and those of its neighbours, which a conducted signal reaches. */
    public static void notifyOutputChangedNow(ServerLevel level, BlockPos pos) {
        InnerRedstoneInteraction.notifyNeighbours(level, pos);
    }

    /**
     * Wakes the blocks the component at {@code pos} emits toward, and the blocks beyond them; with no component,
     * every side.
     */
    public static void notifyNeighboursNow(ServerLevel level, BlockPos pos, @Nullable Slot slot) {
        Block block = level.getBlockState(pos).getBlock();
        for (Direction direction : Direction.values()) {
            if (slot != null && !PowerSolver.emitsToward(slot, direction)) continue;
            BlockPos front = pos.relative(direction);
            level.neighborChanged(front, block, pos);
            level.updateNeighborsAtExceptFromFacing(front, block, direction.getOpposite());
        }
    }

    // ---- solving ---------------------------------------------------------------------------------------------------

    /** Solves the component at {@code pos} now, its stored clocks, extenders and triggers stepped first. */
    public static void recompute(ServerLevel level, InnerRedstoneStore store, BlockPos pos) {
        long now = level.getGameTime();
        WorldSpace space = new WorldSpace(level, store);
        SolverLog.recompute(pos);
        Set<BlockPos> changed = step(store, space, CarrierLightNetwork.collectComponent(space, pos), now);
        changed.addAll(solve(stateOf(level), space, List.of(pos.immutable()), now));
        publish(level, store, changed);
    }

    /**
     * Solves every stored component of a level just loaded. The delayed flips are kept in memory only, so a delay
     * that was running when the world was saved starts again from the load and finishes within its delay.
     */
    public static void solveLoaded(ServerLevel level) {
        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        publish(level, store, solve(stateOf(level), new WorldSpace(level, store), store.positions(),
                level.getGameTime()));
    }

    /**
     * The per-tick driver of one level: the deferred piston refresh, then, inside one notification session, the
     * carriers and the carried products, the stored clocks, extenders and triggers, and the world solve, repeated
     * while its own notifications queue more work, up to {@code solverCascadeLimit} rounds; what is left settles in
     * the following ticks. Last the tick's logs are written and stale published outputs dropped.
     */
    public static void tick(ServerLevel level) {
        long now = level.getGameTime();
        PistonHostTransfer.flushDeferred(level);
        SolverNotifications.Session session = SolverNotifications.begin(level);
        try {
            CarrierStore.tick(level);
            tickCarriedProducts(level);
            solveWorld(level, session, now);
        } finally {
            SolverNotifications.end(level);
        }
        PublishedStructureOutput.forgetStale(now);
        SolverLog.flush(level);
        SignalReadTrace.flush();
    }

    private static void tickCarriedProducts(ServerLevel level) {
        ServerLevel pocket = PocketDimension.of(level.getServer());
        if (pocket != null && pocket != level) PhysicsCompat.tickCarriedProducts(level, pocket);
    }

    private static void solveWorld(ServerLevel level, @Nullable SolverNotifications.Session session, long now) {
        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        LevelState state = stateOf(level);
        WorldSpace space = new WorldSpace(level, store);
        Set<BlockPos> stepped = step(store, space, timeDriven(level, store), now);
        state.dirty.addAll(stepped);
        if (state.dirty.isEmpty() && state.network.pendingCount() == 0) return;

        int limit = RCConfig.solverCascadeLimit();
        int rounds = 0;
        int recomputes = 0;
        while (true) {
            List<BlockPos> seeds = new ArrayList<>();
            for (BlockPos pos : state.dirty) {
                if (store.slotAt(pos) != null) seeds.add(pos);
            }
            state.dirty.clear();
            rounds++;
            recomputes += seeds.size();
            for (BlockPos seed : seeds) SolverLog.recompute(seed);

            Set<BlockPos> changed = solve(state, space, seeds, now);
            if (rounds == 1) changed.addAll(stepped);
            publish(level, store, changed);
            // The woken neighbours may queue components again: another round, while the budget lasts.
            SolverNotifications.flushKeepingOpen(level);
            if (state.dirty.isEmpty()) break;
            if (rounds >= limit) {
                if (session != null) session.noteCascadeCapped();
                break;
            }
            if (session != null) session.noteCascade();
        }
        if (session != null) session.note(rounds, recomputes);
    }

    /** One solve inside the solve window; the positions whose power changed. */
    private static Set<BlockPos> solve(LevelState state, WorldSpace space, List<BlockPos> seeds, long now) {
        solveWindow++;
        try {
            state.network.solve(space, seeds, now);
        } finally {
            solveWindow--;
        }
        return new LinkedHashSet<>(state.network.changed());
    }

    /** The loaded stored clocks, extenders and triggers, which change with time rather than with a notification. */
    private static List<BlockPos> timeDriven(ServerLevel level, InnerRedstoneStore store) {
        List<BlockPos> out = new ArrayList<>();
        LongIterator keys = store.positionKeys().iterator();
        while (keys.hasNext()) {
            BlockPos pos = BlockPos.of(keys.nextLong());
            Slot slot = store.slotAt(pos);
            if (slot == null || !(slot.type.isTimeDriven() || slot.type == ComponentType.EXTENDER
                    || slot.type == ComponentType.TRIGGER)) continue;
            if (level.isLoaded(pos)) out.add(pos);
        }
        return out;
    }

    /**
     * Advances the time-driven, extender and trigger slots among {@code positions}, as the carried solve does;
     * extenders and triggers read their input now. The positions whose power changed.
     */
    private static Set<BlockPos> step(InnerRedstoneStore store, WorldSpace space, List<BlockPos> positions,
                                      long now) {
        Set<BlockPos> changed = new LinkedHashSet<>();
        solveWindow++;
        try {
            for (BlockPos pos : positions) {
                Slot slot = store.slotAt(pos);
                if (slot == null) continue;
                int before = slot.power;
                if (slot.type.isTimeDriven()) {
                    slot.power = slot.clock.answer(now);
                } else if (slot.type == ComponentType.EXTENDER) {
                    int input = PowerSolver.clamp(reading(space, pos, slot));
                    slot.extenderDeadline = ExtenderRule.deadline(now, input, slot.extender.holdTicks(),
                            slot.extenderDeadline);
                    slot.power = ExtenderRule.answer(now, input, slot.power, slot.extenderDeadline);
                } else if (slot.type == ComponentType.TRIGGER) {
                    TriggerRule.Step next = TriggerRule.step(slot.triggerInput,
                            TriggerRule.live(reading(space, pos, slot)), slot.powered);
                    slot.powered = next.powered();
                    slot.triggerInput = next.input();
                    slot.power = TriggerRule.output(slot.powered);
                } else {
                    continue;
                }
                if (slot.power != before) changed.add(pos.immutable());
            }
        } finally {
            solveWindow--;
        }
        return changed;
    }

    /** What a component's input side reads this instant. */
    private static int reading(WorldSpace space, BlockPos pos, Slot slot) {
        space.setQueryPosition(pos);
        return PowerSolver.inputFrom(space, pos, slot.facing, SlotNode.of(slot));
    }

    /** Saves the changed slots, shows them and wakes their neighbours (held for the flush in a session). */
    private static void publish(ServerLevel level, InnerRedstoneStore store, Set<BlockPos> changed) {
        if (changed.isEmpty()) return;
        store.markDirty();
        List<HostEntry> entries = new ArrayList<>(changed.size());
        for (BlockPos pos : changed) {
            Slot slot = store.slotAt(pos);
            if (slot == null) continue;
            SolverLog.change(pos);
            entries.add(new HostEntry(pos, slot.copy()));
        }
        HostSync.broadcast(level, entries);
        for (BlockPos pos : changed) SolverNotifications.offer(level, pos);
    }

    /**
     * Closes a notification session left open in this level, and the suppressions a broken solve could leave behind.
     */
    public static void watchdog(ServerLevel level) {
        if (SolverNotifications.open(level.dimension()) != null) {
            RCConfig.LOGGER.warn("[redstonecircuit] a solver notification session was left open in {} ({} pending);"
                    + " closing it", level.dimension().location(), SolverNotifications.pendingCount(level));
            SolverNotifications.finish(level.dimension());
        }
        solveWindow = 0;
        ownFrameReader = null;
        seamReaderType = null;
        SurfaceWireBlock.resetQuiet();
    }

    /** The signal-connected component of stored components {@code seed} belongs to. */
    public static List<BlockPos> collectComponent(ServerLevel level, InnerRedstoneStore store, BlockPos seed) {
        return CarrierLightNetwork.collectComponent(new WorldSpace(level, store), seed);
    }

    // ---- the signal query ----------------------------------------------------------------------------------------

    /**
     * The answer this mod gives for the block at {@code pos} to a neighbour asking in {@code direction}, for the
     * world's signal query (weak, or {@code strong} for the direct one): the structure frame host, the projected
     * carried host or the world store's component there, as {@link BlockSignalSources#select} chooses, with the hop
     * a vanilla wire or a seam reader pays. {@link #NO_ANSWER} when none of them answers (nothing there, a refused
     * frame, the world store inside the solve window), and always for a getter that is not a server level; the
     * block's own answer stands then.
     */
    public static int signalAt(BlockGetter getter, BlockPos pos, Direction direction, boolean strong) {
        if (!(getter instanceof ServerLevel level) || direction == null) return NO_ANSWER;
        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        Slot worldSlot = store.slotAt(pos);
        CarrierProjection.ProjectedHost projected = CarrierStore.projectedHostAt(level, pos);
        CarrierProjection.ProjectedHost inStructure = CarrierStore.structureHostAt(level, pos);
        boolean declined = inStructure == null && CarrierStore.lastStructureFrameDeclined();
        if (worldSlot == null && projected == null && inStructure == null && !declined) return NO_ANSWER;

        BlockPos asker = pos.relative(direction.getOpposite());
        boolean neighbourHoldsComponent = store.slotAt(asker) != null
                || CarrierStore.projectedHostAt(level, asker) != null;
        BlockSignalSources.Read read = BlockSignalSources.select(worldSlot, projected, inStructure, declined,
                worldSlot != null && BlockSignalSources.suppressWorldStore(), direction, strong,
                neighbourHoldsComponent);

        if (read.source() == BlockSignalSources.Source.NO_SIGNAL) {
            CarrierStore.noteSignalRead(level, read, pos, direction, 0);
            return NO_ANSWER;
        }
        boolean wireAsks = read.answer() > 0 && level.getBlockState(asker).getBlock() instanceof RedStoneWireBlock;
        int answer;
        if (read.source() == BlockSignalSources.Source.WORLD_STORE) {
            answer = seamReaderType != null
                    ? PowerSolver.afterHop(seamReaderType, read.slot().type, read.answer())
                    : BlockSignalSources.hopChargedByReader(read.slot(), read.answer(), wireAsks);
        } else {
            answer = BlockSignalSources.projectionChargedByReader(read.host(), read.answer(), seamReaderType,
                    wireAsks);
        }
        if (read.source() == BlockSignalSources.Source.WORLD_PROJECTION) CarrierStore.noteWorldQuery(projected);
        CarrierStore.noteSignalRead(level, read, pos, direction, answer);
        return answer;
    }

    /**
     * The signal the block at {@code pos} gives a neighbour asking in {@code direction}, as the world's query
     * answers it (host components included), plus what a carried structure over the position gives.
     */
    public static int readSignal(BlockGetter level, BlockPos pos, Direction direction) {
        if (level instanceof SignalGetter signals) {
            int answer = signals.getSignal(pos, direction);
            return level instanceof ServerLevel server
                    ? Math.max(answer, PhysicsCompat.carriedSignalAt(server, pos, direction, false))
                    : answer;
        }
        // A plain view (a structure's blocks): the vanilla rule, a conductor passing on the direct signal it gets.
        BlockState state = level.getBlockState(pos);
        int answer = state.getSignal(level, pos, direction);
        if (!state.isRedstoneConductor(level, pos)) return answer;
        for (Direction side : Direction.values()) {
            BlockPos from = pos.relative(side);
            answer = Math.max(answer, level.getBlockState(from).getDirectSignal(level, from, side));
        }
        return answer;
    }

    /** Only the world store's answer: what the component stored at {@code pos} gives toward the asker. */
    public static int worldStoreSignalAt(ServerLevel level, BlockPos pos, Direction direction) {
        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        Slot slot = store.slotAt(pos);
        if (slot == null || direction == null) return 0;
        return BlockSignalSources.select(slot, null, null, false, BlockSignalSources.suppressWorldStore(),
                direction, false, store.slotAt(pos.relative(direction.getOpposite())) != null).answer();
    }

    /** What a comparator reads off the block at {@code pos}, asked in {@code direction}. */
    public static int readAnalogOutput(ServerLevel level, BlockPos pos, Direction direction) {
        BlockState state = level.getBlockState(pos);
        int answer = state.hasAnalogOutputSignal() ? state.getAnalogOutputSignal(level, pos) : 0;
        answer = Math.max(answer, DirectionalAnalog.analogOutputFrom(state, level, pos, direction));
        return Math.max(answer, PhysicsCompat.carriedAnalogAt(level, pos, direction));
    }

    /** The world as the carriers read it, one face at a time. */
    public static CarrierWorldSignals worldSignals(ServerLevel level) {
        return (worldPos, worldDirection) -> readSignal(level, worldPos, worldDirection);
    }

    /** A world read made for a carrier in its own frame: that carrier's own projected hosts do not answer it. */
    public static int worldSignalIntoOwnFrame(ServerLevel level, BlockPos worldPos, Direction worldDirection,
                                              CarrierId reader, @Nullable ComponentType readerType) {
        CarrierId heldReader = ownFrameReader;
        ComponentType heldType = seamReaderType;
        ownFrameReader = reader;
        if (readerType != null) seamReaderType = readerType;
        try {
            return readSignal(level, worldPos, worldDirection);
        } finally {
            ownFrameReader = heldReader;
            seamReaderType = heldType;
        }
    }

    /** Runs a read made by a component of type {@code reader} across a seam; a carried answer charges it the hop. */
    public static int seamReader(@Nullable ComponentType reader, IntSupplier read) {
        ComponentType held = seamReaderType;
        seamReaderType = reader;
        try {
            return read.getAsInt();
        } finally {
            seamReaderType = held;
        }
    }

    /** The answer a component of type {@code reader} gets from a carried host across a seam, after the hop. */
    public static int seamHop(@Nullable CarrierProjection.ProjectedHost host, ComponentType reader, int answer) {
        if (host == null || host.slot() == null || answer <= 0) return answer;
        return PowerSolver.afterHop(reader, host.slot().type, answer);
    }

    /** Runs a read with the solve window's suppression lifted, so it answers as it does outside the window. */
    public static int queryingWorld(ServerLevel level, IntSupplier read) {
        int held = solveWindow;
        solveWindow = 0;
        try {
            return read.getAsInt();
        } finally {
            solveWindow = held;
        }
    }

    /** Whether the world store is kept from answering the signal query right now. */
    public static boolean isAnySignalSuppressed() {
        return solveWindow > 0;
    }

    /** Whether a projected host may answer a world read at its drawn position: never to its own carrier. */
    public static boolean projectionMayAnswer(@Nullable CarrierProjection.ProjectedHost host, BlockPos worldPos) {
        return CarrierProjection.readableBy(host, ownFrameReader);
    }

    // ---- lossless wires ------------------------------------------------------------------------------------------

    /** The supply reaching a wire cell from its sides, {@code host} and the {@code excluded} cells left out. */
    public static int supplyAround(BlockPos wire, BlockPos host, SideRead read, Set<BlockPos> excluded) {
        return supplyAround(wire, host, excluded, read);
    }

    /** The same; a null host or excluded set leaves nothing out. */
    public static int supplyAround(BlockPos wire, @Nullable BlockPos host, @Nullable Set<BlockPos> excluded,
                                   SideRead read) {
        int best = 0;
        for (Direction direction : Direction.values()) {
            BlockPos side = wire.relative(direction);
            if (side.equals(host) || excluded != null && excluded.contains(side)) continue;
            best = Math.max(best, read.read(side, direction));
            if (best >= 15) return 15;
        }
        return PowerSolver.clamp(best);
    }

    /** Whether a structure's own blocks hold a superconducting wire at {@code pos}. */
    public static boolean structureHoldsLosslessWire(BlockGetter blocks, BlockPos pos) {
        return SuperconductingWireBlock.isSuperconductor(blocks.getBlockState(pos));
    }

    /** Whether two components are both lossless wires and stand in the same structure. */
    public static boolean losslessPairInOneStructure(@Nullable ComponentType first, @Nullable ComponentType second,
                                                     @Nullable CarrierId firstCarrier,
                                                     @Nullable CarrierId secondCarrier) {
        return lossless(first) && lossless(second) && firstCarrier != null && firstCarrier.equals(secondCarrier);
    }

    private static boolean lossless(@Nullable ComponentType type) {
        return type != null && type.isWire() && type.hopCost() == 0;
    }

    /**
     * Joins the lossless wires of carriers that face each other into one network and settles it: every cell of it
     * takes the strongest supply reaching the network from outside. Starts at {@code seed} (local to
     * {@code carrier}); returns the carriers the network reaches.
     */
    public static List<CarrierId> settleCarriedUnion(ServerLevel level, CarrierId carrier, BlockPos seed) {
        SeamLookup seams = SeamLookup.of(level, InnerRedstoneStore.get(level));
        SeamLookup.CarriedFrame first = seams.frameOf(carrier);
        if (first == null || seed == null) return List.of();
        Map<CarrierId, SeamLookup.CarriedFrame> frames = new LinkedHashMap<>();
        frames.put(carrier, first);

        CarriedUnion union = new CarriedUnion(level);
        Deque<BlockPos> queue = new ArrayDeque<>();
        BlockPos start = union.add(first, seed);
        if (start != null) queue.add(start);
        while (!queue.isEmpty()) {
            UnionCell cell = union.cells.get(queue.poll());
            PowerEnvironment.Node node = union.owned.get(cell.world());
            for (Direction local : Direction.values()) {
                BlockPos besideLocal = cell.local().relative(local);
                PowerEnvironment.Node inside = cell.frame().space()
                        .nodeAt(besideLocal.getX(), besideLocal.getY(), besideLocal.getZ());
                if (inside != null && lossless(inside.type()) && node.open(local)
                        && inside.open(local.getOpposite())) {
                    BlockPos added = union.add(cell.frame(), besideLocal);
                    if (added != null) queue.add(added);
                    continue;
                }
                // Across the seam: another carrier's lossless wire drawn beside this one.
                BlockPos besideWorld = CarrierProjection.project(cell.frame().pose(), besideLocal);
                CarrierProjection.ProjectedHost other = seams.carriedAt(besideWorld);
                if (other == null || other.carrier().equals(cell.frame().carrier()) || other.slot() == null
                        || !lossless(other.slot().type) || !node.open(local)) continue;
                SeamLookup.CarriedFrame frame = frames.get(other.carrier());
                if (frame == null) {
                    frame = seams.frameOf(other.carrier());
                    if (frame == null) continue;
                    frames.put(other.carrier(), frame);
                }
                Direction world = CarrierDirections.worldDirection(cell.frame().pose(), local);
                PowerEnvironment.Node far = frame.space().nodeAt(
                        other.localPos().getX(), other.localPos().getY(), other.localPos().getZ());
                if (far == null || !far.open(CarrierDirections.localDirection(frame.pose(), world.getOpposite())))
                    continue;
                BlockPos added = union.add(frame, other.localPos());
                if (added != null) queue.add(added);
            }
        }
        if (frames.size() < 2) return List.copyOf(frames.keySet());

        union.owning(union.owned);
        int supply = 0;
        for (UnionCell cell : union.cells.values()) {
            PowerEnvironment.Node node = union.owned.get(cell.world());
            union.setQuery(cell.world(), node.type());
            supply = Math.max(supply, union.externalSignal());
            if (node instanceof CarrierLightNetwork.CarrierNode held && held.slot() != null
                    && held.slot().hasInjectedPower()) {
                supply = Math.max(supply, held.slot().injectedPower);
            }
        }
        int settled = PowerSolver.clamp(supply);
        for (PowerEnvironment.Node node : union.owned.values()) node.setPower(settled);
        return List.copyOf(frames.keySet());
    }

    /** One cell of a carried union: its carrier's frame, its local position and where it is drawn. */
    private record UnionCell(SeamLookup.CarriedFrame frame, BlockPos local, BlockPos world) {}

    /**
     * The joined lossless wires of several carriers, keyed by the world position each is drawn at. Reads go through
     * each cell's own carrier space; a side facing another cell of the union reads nothing, so the union never
     * supplies itself.
     */
    private static final class CarriedUnion implements UnionEnvironment {
        private final ServerLevel level;
        final Map<BlockPos, UnionCell> cells = new LinkedHashMap<>();
        final Map<BlockPos, PowerEnvironment.Node> owned = new HashMap<>();
        private Map<BlockPos, PowerEnvironment.Node> owning = Map.of();
        @Nullable private UnionCell query;
        @Nullable private ComponentType queryType;

        CarriedUnion(ServerLevel level) {
            this.level = level;
        }

        /** Adds a cell and returns where it is drawn; null when it is already in or holds no node. */
        @Nullable
        BlockPos add(SeamLookup.CarriedFrame frame, BlockPos local) {
            BlockPos world = CarrierProjection.project(frame.pose(), local);
            if (cells.containsKey(world)) return null;
            PowerEnvironment.Node node = frame.space().nodeAt(local.getX(), local.getY(), local.getZ());
            if (node == null) return null;
            cells.put(world, new UnionCell(frame, local.immutable(), world));
            owned.put(world, node);
            return world;
        }

        @Override
        public void setQuery(BlockPos pos, @Nullable ComponentType type) {
            query = cells.get(pos);
            queryType = type;
        }

        @Override
        public void owning(Map<BlockPos, Node> owning) {
            this.owning = owning;
        }

        @Nullable
        @Override
        public Node nodeAt(int x, int y, int z) {
            return owning.get(new BlockPos(x, y, z));
        }

        /**
         * One world side of the query cell: nothing from a cell of the union; a component of the same carrier
         * beside it by what it emits toward the cell; otherwise the carrier space's own read of that side.
         */
        @Override
        public int externalSignal(Direction direction) {
            UnionCell cell = query;
            if (cell == null || owning.containsKey(cell.world().relative(direction))) return 0;
            Direction local = CarrierDirections.localDirection(cell.frame().pose(), direction);
            BlockPos beside = cell.local().relative(local);
            PowerEnvironment space = cell.frame().space();
            Node neighbour = space.nodeAt(beside.getX(), beside.getY(), beside.getZ());
            if (neighbour != null) {
                if (!PowerSolver.emitsToward(neighbour, local.getOpposite())) return 0;
                return queryType == null ? neighbour.power()
                        : PowerSolver.afterHop(queryType, neighbour.type(), neighbour.power());
            }
            space.setQueryPosition(cell.local());
            return space.externalSignal(local);
        }

        @Override
        public int analogOutput(Direction direction) {
            UnionCell cell = query;
            if (cell == null) return 0;
            cell.frame().space().setQueryPosition(cell.local());
            return cell.frame().space().analogOutput(CarrierDirections.localDirection(cell.frame().pose(), direction));
        }

        @Override
        public void setQueryPosition(BlockPos pos) {
            setQuery(pos, null);
        }

        @Override
        public boolean isRedstoneConductor(int x, int y, int z) {
            BlockPos pos = new BlockPos(x, y, z);
            return level.getBlockState(pos).isRedstoneConductor(level, pos);
        }
    }

    // ---- the world as a power environment ----------------------------------------------------------------------

    /**
     * The world store as a {@link PowerEnvironment}: nodes are the stored slots of loaded positions, and a side's
     * signal is the world's answer for the neighbour there (the world store itself is silent while a solve reads).
     */
    private static final class WorldSpace implements PowerEnvironment {
        private final ServerLevel level;
        private final InnerRedstoneStore store;
        private BlockPos queryPos = BlockPos.ZERO;

        WorldSpace(ServerLevel level, InnerRedstoneStore store) {
            this.level = level;
            this.store = store;
        }

        @Nullable
        @Override
        public Node nodeAt(int x, int y, int z) {
            BlockPos pos = new BlockPos(x, y, z);
            Slot slot = store.slotAt(pos);
            return slot == null || !level.isLoaded(pos) ? null : SlotNode.of(slot);
        }

        @Override
        public int externalSignal(Direction direction) {
            BlockPos neighbour = queryPos.relative(direction);
            return level.isLoaded(neighbour) ? PowerSolver.clamp(readSignal(level, neighbour, direction)) : 0;
        }

        @Override
        public int analogOutput(Direction direction) {
            BlockPos neighbour = queryPos.relative(direction);
            return level.isLoaded(neighbour) ? readAnalogOutput(level, neighbour, direction) : 0;
        }

        @Override
        public void setQueryPosition(BlockPos pos) {
            if (pos != null) queryPos = pos;
        }

        /** A vanilla repeater or comparator: the side it puts out toward and what it gives the block there. */
        @Nullable
        @Override
        public VanillaDiode vanillaDiodeAt(BlockPos pos) {
            if (!level.isLoaded(pos)) return null;
            BlockState state = level.getBlockState(pos);
            if (!(state.getBlock() instanceof DiodeBlock)) return null;
            Direction facing = state.getValue(DiodeBlock.FACING);
            return new VanillaDiode(facing.getOpposite(), state.getSignal(level, pos, facing));
        }

        @Override
        public boolean isRedstoneConductor(int x, int y, int z) {
            BlockPos pos = new BlockPos(x, y, z);
            return level.getBlockState(pos).isRedstoneConductor(level, pos);
        }
    }
}
