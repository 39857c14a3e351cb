package com.sellatra.redstonecircuit.carrier;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.data.Slot;
import com.sellatra.redstonecircuit.logic.CarrierLightNetwork;
import com.sellatra.redstonecircuit.logic.InnerRedstoneNetwork;
import com.sellatra.redstonecircuit.logic.PowerEnvironment;
import com.sellatra.redstonecircuit.logic.PowerSolver;
import com.sellatra.redstonecircuit.logic.SlotNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The adapter between the generic {@link CarrierLightNetwork} and one carrier: every
 * coordinate a caller speaks is the carrier's LOCAL space, and slot reads resolve through
 * the host's landed position.
 */
public final class CarrierSpace implements PowerEnvironment
{
    private final CarrierId carrier;
    private final CarriedHostIndex index;
    private final CarriedHostIndex.SlotWorld world;
    @Nullable private final CarrierAccess access;
    private final boolean structureSignals;

    /** Lazily resolved; null when the structure has no view or its read failed. */
    @Nullable private BlockGetter structureView;
    /**
     * Separates "not yet asked" from "asked and got null"; without it a structure with no view
     * would be asked again on every side of every host.
     */
    private boolean structureViewResolved;

    /** The zero-hop wire cells of the component around the query cell, memoised per cell. */
    @Nullable private Set<BlockPos> readerCellsAt;
    /** The query cell {@link #readerCellsAt} was collected around. */
    @Nullable private BlockPos readerCellsFor;

    /** Once-only flags for the diagnostic lines below. */
    private boolean structureSignalLogged;
    private boolean worldPairLogged;
    private boolean structureSilentLogged;
    private boolean structureZeroLogged;
    /**
     * Static, so the one-time warning and its count are shared by every space in the JVM, not kept
     * per carrier.
     */
    private static volatile boolean structureReadWarned;
    private static volatile int structureReadWarnings;

    @Nullable private final CarrierWorldIo io;

    /**
     * Starts at the origin and never becomes null, because setQueryPosition ignores null.
     */
    private BlockPos queryPos = BlockPos.ZERO;

    public CarrierSpace(CarrierId carrier, CarriedHostIndex index, CarriedHostIndex.SlotWorld world,
            @Nullable CarrierAccess access, @Nullable CarrierWorldIo io)
    {
        // The config switch is read once here; a later config change does not reach an existing
        // space.
        this(carrier, index, world, access, io, RCConfig.carrierStructureSignals());
    }

    /**
     * Explicit form: the structure-signal switch is given here rather than read from the
     * loaded config.
     */
    public CarrierSpace(CarrierId carrier, CarriedHostIndex index, CarriedHostIndex.SlotWorld world,
            @Nullable CarrierAccess access, @Nullable CarrierWorldIo io, boolean structureSignals)
    {
        this.carrier = carrier;
        this.index = index;
        this.world = world;
        this.access = access;
        this.io = io;
        this.structureSignals = structureSignals;
    }

    /**
     * The space a solve runs in, built from the tick's shared context and the carrier's
     * pose; without a pose the space has no world bridge.
     */
    public static CarrierSpace forSolve(ServerLevel level, CarrierId carrier)
    {
        CarriedHostIndex index = CarrierStore.indexOf(level);
        CarrierStore.TickContext context = CarrierStore.contextOf(level, index);
        CarrierPose pose = CarrierStore.poseOf(level, carrier);
        // Without a pose there is no world bridge, so the world half and world supply read as 0.
        CarrierWorldIo io = pose == null ? null
                : new CarrierWorldIo(pose, com.sellatra.redstonecircuit.logic.InnerRedstoneNetwork.worldSignals(level), carrier, level);
        return new CarrierSpace(carrier, index, context.slots(), context.access(), io);
    }

    public CarrierId carrier()
    {
        return carrier;
    }

    public int nodeCount()
    {
        // Counts hosts, not readable nodes; nodeAt still answers null for a host whose slot reads
        // null.
        return index.hostsOf(carrier).size();
    }

    /** Carrier-local positions of every host this space holds. */
    public List<BlockPos> localPositions()
    {
        List<CarriedHost> hosts = index.hostsOf(carrier);
        List<BlockPos> out = new ArrayList<>(hosts.size());
        for (CarriedHost host : hosts)
            out.add(host.localPos());
        return out;
    }

    @Nullable
    @Override
    public PowerEnvironment.Node nodeAt(int x, int y, int z)
    {
        CarriedHost host = index.at(carrier, new BlockPos(x, y, z));
        if (host == null)
            return null;
        Slot slot = readSlot(host);
        // A host whose slot cannot be read is treated as no node at all.
        return slot == null ? null : SlotNode.of(slot);
    }

    public CarriedHostIndex.SlotWorld world()
    {
        return world;
    }

    /** The strongest signal reaching any side, stopping early at 15. */
    @Override
    public int externalSignal()
    {
        int best = 0;
        for (Direction direction : Direction.values())
        {
            best = Math.max(best, externalSignal(direction));
            // 15 is the highest strength, so once reached no further side can raise the result.
            if (best >= 15)
                return 15;
        }
        return best;
    }

    /**
     * One side's drive into the query host: the world half, read through
     * {@link CarrierWorldIo}, and the half read from the machine's own assembled structure
     * ({@link #structureSignal}), merged with max.
     */
    @Override
    public int externalSignal(Direction direction)
    {
        if (direction == null)
            return 0;

        int worldHalf = io == null ? 0 : worldSignal(direction);
        int structureSignal = structureSignal(direction);

        // Logged only when the structure half is the one that actually sets the answer.
        if (structureSignal > worldHalf)
            logStructureSignal(direction, structureSignal, worldHalf);

        // Max, not sum: world 3 and structure 9 give 9, and the result never exceeds the larger
        // half.
        int answer = Math.max(worldHalf, structureSignal);
        logHostInput(direction, worldHalf, structureSignal, answer);
        return answer;
    }

    /**
     * Debug line for one side's input read, sampled at most once a second because it runs
     * once per host per side per pass.
     */
    private void logHostInput(Direction direction, int world, int structure, int answer)
    {
        // debugLog is tested first, so the sampling clock only advances while debug logging is on.
        if (!RCConfig.debugLog() || !hostInputDue())
            return;

        Slot self = selfSlot();
        RCConfig.LOGGER.info(
                "[redstonecircuit] HOST INPUT at {} side={} :: world={} structure={} answer={} stored={} type={}",
                queryPos.toShortString(), direction.getName(), world, structure, answer,
                self == null ? -1 : self.power,
                self == null ? "none" : self.type);
    }

    /**
     * Shared by every space, so the once-a-second sampling is global: one host input line per
     * second across all carriers.
     */
    private static long hostInputAt;

    private static boolean hostInputDue()
    {
        long now = System.currentTimeMillis();
        if (now - hostInputAt < 1000L)
            return false;
        hostInputAt = now;
        return true;
    }

    private static long pairSidesAt;

    /** The WORLD half of {@link #externalSignal(Direction)}. */
    private int worldSignal(Direction direction)
    {
        CarrierWorldIo bridge = io;
        if (bridge == null)
            return 0;
        // The stored value is read before anything else so it stays available as the fallback if
        // the pair read throws.
        int stored = bridge.signalIntoOwnFrame(queryPos, direction);

        // Beside a lossless pair wire, the answer is what the wire would hold without this
        // host rather than what it holds.
        BlockPos neighbour = queryPos.relative(direction);

        if (scopedWorldRead(neighbour))
        {
            int ownSupply = 0;
            try
            {
                BlockGetter view = structureView();
                Set<BlockPos> reader = readerCells();
                // Without a structure view only the world frame contributes to the supply.
                ownSupply = pairOwnSupply(() -> worldSupplyOf(neighbour, reader),
                        view == null ? null : () -> structureSupplyOf(neighbour, reader, view));
            }
            catch (RuntimeException | LinkageError unreadable)
            {
                // An unreadable supply falls back to the stored value.
                return stored;
            }
            logWorldPairRead(direction, neighbour, stored, ownSupply);
            // Passing true makes the answer the own supply; the stored value is used only when no
            // pair read applied.
            return worldHalfAnswer(stored, ownSupply, true);
        }
        return stored;
    }

    /**
     * Whether the world half reads a lossless pair's supply here: only where this host has
     * a lossless partner and the cell beside holds a lossless wire owned by this carrier or
     * by no known structure.
     */
    private boolean scopedWorldRead(BlockPos neighbour)
    {
        if (!losslessPartnerHere())
            return false;
        CarrierWorldIo bridge = io;
        if (bridge == null)
            return false;
        try
        {
            return worldPairRead(bridge.holdsLosslessWireAt(neighbour), carrier,
                    bridge.structureOwnerOf(neighbour));
        }
        catch (RuntimeException | LinkageError unreadable)
        {
            return false;
        }
    }

    /**
     * The pair read applies only beside a lossless wire whose storage owner is this
     * carrier; a null owner cannot be attributed and is treated as this carrier's.
     */
    static boolean worldPairRead(boolean losslessWireBeside, @Nullable CarrierId self,
            @Nullable CarrierId neighbourStorageOwner)
    {
        if (!losslessWireBeside)
            return false;
        // An owner of null cannot be attributed to any carrier, so it counts as this carrier's and
        // the pair read still applies.
        return neighbourStorageOwner == null || neighbourStorageOwner.equals(self);
    }

    /**
     * The world half's answer: the own supply where the pair read applied, otherwise the
     * stored world-frame value.
     */
    static int worldHalfAnswer(int stored, int ownSupply, boolean pairRead)
    {
        return pairRead ? ownSupply : stored;
    }

    @Override
    public int analogOutput(Direction direction)
    {
        if (direction == null)
            return 0;
        int worldHalf = io == null ? 0 : io.analogOutputIntoOwnFrame(queryPos, direction);
        // The machine's own block next to a host can be measured like any other block
        // beside it.
        return Math.max(worldHalf, structureAnalogOutput(direction));
    }

    /** The machine's OWN block's comparator answer beside the query host. */
    private int structureAnalogOutput(Direction direction)
    {
        // Without a bridge, or when plotSpace rejects the query cell, the structure contributes no
        // comparator reading.
        if (io == null || !CarrierDrawCheck.plotSpace(queryPos))
            return 0;
        return io.analogOutputAtLocal(queryPos.relative(direction), direction);
    }

    /**
     * The MACHINE's own assembled structure as an input to the inside solve - see
     * {@link #externalSignal(Direction)}.
     *
     * <p>Answers the signal the neighbour block gives, or a lossless pair wire's own
     * supply. It is 0 when the input is switched off, the structure has no view, the
     * neighbour is one of this carrier's hosts, or the read fails - a failure drops the
     * view for the rest of this space's life.
     */
    private int structureSignal(Direction direction)
    {
        if (!structureSignals)
        {
            logStructureHalfSilent(direction, queryPos.relative(direction),
                    "the structure-own-blocks input is switched off for this carrier");
            return 0;
        }
        BlockGetter blocks = structureView();
        if (blocks == null)
        {
            logStructureHalfSilent(direction, queryPos.relative(direction),
                    "the structure's own blocks could not be resolved (this structure has no view)");
            return 0;
        }
        BlockPos neighbour = queryPos.relative(direction);
        // A host of this carrier is never read as a source from the structure.
        if (index.at(carrier, neighbour) != null)
        {
            logStructureHalfSilent(direction, neighbour, "the neighbour is one of this carrier's own hosts");
            return 0;
        }

        try
        {
            // A lossless pair wire of the structure answers its supply without this host.
            if (InnerRedstoneNetwork.structureHoldsLosslessWire(blocks, neighbour)
                    && losslessPartnerHere())
            {
                // Beside a lossless pair wire, the pair's own supply replaces the plain block
                // read, so the host never reads back its own stored strength.
                int supply = ownSupplyOf(neighbour, blocks);
                logPairSides(direction, neighbour, blocks, supply);
                logStructureHalfRead(direction, neighbour, blocks, supply);
                return supply;
            }
            int answer = InnerRedstoneNetwork.readSignal(blocks, neighbour, direction);
            logStructureHalfRead(direction, neighbour, blocks, answer);
            return answer;
        }
        catch (RuntimeException | LinkageError unreadable)
        {
            // Marking the view resolved while nulling it makes every later structureView() call
            // return null without asking the access again, so one failed read silences the
            // structure half for the rest of this space's life.
            structureView = null;
            structureViewResolved = true;
            noteStructureReadFailure(unreadable);
            return 0;
        }
    }

    /**
     * Whether the query host's component can form a lossless pair with a superconductor
     * inside this carrier's own structure.
     */
    private boolean losslessPartnerHere()
    {
        Slot self = selfSlot();
        return com.sellatra.redstonecircuit.logic.InnerRedstoneNetwork.losslessPairInOneStructure(
                self == null ? null : self.type,
                com.sellatra.redstonecircuit.data.ComponentType.SUPERCONDUCTOR,
                carrier, carrier);
    }

    @Nullable
    private Slot selfSlot()
    {
        CarriedHost host = index.at(carrier, queryPos);
        return host == null ? null : readSlot(host);
    }

    /**
     * A lossless pair wire's supply over both frames, with this host's own zero-hop wire
     * cells excluded.
     */
    int ownSupplyOf(BlockPos wireCell, BlockGetter blocks)
    {
        Set<BlockPos> reader = readerCells();
        return pairOwnSupply(() -> worldSupplyOf(wireCell, reader),
                () -> structureSupplyOf(wireCell, reader, blocks));
    }

    /**
     * The query cell and the zero-hop wire cells of its component, cached while the query
     * cell stays the same. A failed collection leaves just the query cell.
     */
    private Set<BlockPos> readerCells()
    {
        // The cache is keyed by the query cell's value, not identity, so moving the query to
        // another cell always rebuilds the set; repeat sides of the same host reuse it.
        if (readerCellsAt != null && queryPos.equals(readerCellsFor))
            return readerCellsAt;
        Set<BlockPos> cells = new HashSet<>();
        try
        {
            // collectComponent is handed this space, so it reads hosts back through nodeAt and the
            // same landed-slot rule.
            for (BlockPos cell : CarrierLightNetwork.collectComponent(this, queryPos))
            {
                CarriedHost host = index.at(carrier, cell);
                Slot slot = host == null ? null : readSlot(host);
                if (slot != null && slot.type.isWire() && slot.type.hopCost() == 0)
                    cells.add(cell.immutable());
            }
        }
        catch (RuntimeException | LinkageError unreadable)
        {
            // A partial collection is thrown away rather than used, so a failure leaves exactly
            // the query cell.
            cells.clear();
        }
        // The query cell is always excluded, even when the component walk failed or found no
        // zero-hop wires.
        cells.add(queryPos.immutable());
        // Immutable copies keep a mutable position passed to setQueryPosition from changing the
        // cache key or the set's contents afterwards.
        readerCellsFor = queryPos.immutable();
        readerCellsAt = cells;
        return cells;
    }

    /**
     * The larger of the two frame supplies; the world frame is computed first and a null
     * frame contributes nothing.
     */
    static int pairOwnSupply(@Nullable FrameSupply worldFrame, @Nullable FrameSupply structureFrame)
    {
        // The world frame is always evaluated first; the structure frame's supplier runs only when
        // it is non-null. For example, world 7 and structure 12 give 12; a null structure frame
        // gives 7.
        int own = worldFrame == null ? 0 : worldFrame.supply();
        return structureFrame == null ? own : Math.max(own, structureFrame.supply());
    }

    /** One frame's supply, computed on demand. */
    @FunctionalInterface
    interface FrameSupply
    {
        int supply();
    }

    /**
     * The wire's supply in the structure frame: hosts answer through the solver's signal
     * rule, other blocks through the structure view.
     */
    private int structureSupplyOf(BlockPos wireCell, Set<BlockPos> reader, BlockGetter blocks)
    {
        return    InnerRedstoneNetwork.supplyAround(wireCell, queryPos, (side, direction) ->
        {
            CarriedHost host = index.at(carrier, side);
            Slot slot = host == null ? null : readSlot(host);
            if (slot != null)
                // A host answers as the solver would read it.
                return PowerSolver.signalAnswer(slot, direction.getOpposite(), false, false,
                        RCConfig.hostConductsStrongPower());
            return InnerRedstoneNetwork.readSignal(blocks, side, direction);
        }, reader);
    }

    private int worldSupplyOf(BlockPos wireCell, Set<BlockPos> reader)
    {
        return worldSupplyAround(io, wireCell, queryPos, reader);
    }

    /**
     * The wire's supply in the world frame, with the reader cells and the host cell
     * excluded by their world positions.
     */
    static int worldSupplyAround(@Nullable CarrierWorldIo bridge, BlockPos wireCell,
            @Nullable BlockPos hostCell, Set<BlockPos> reader)
    {
        if (bridge == null)
            return 0;
        // Reader cells are carrier-local, so they are converted to world positions before
        // comparing with world-frame sides; the extra slot is for the host cell.
        java.util.Set<BlockPos> excludedWorld = new java.util.HashSet<>(reader.size() + 1);
        for (BlockPos cell : reader)
            excludedWorld.add(bridge.worldPosOf(cell));
        // The host's own cell is excluded as well.
        if (hostCell != null)
            excludedWorld.add(bridge.worldPosOf(hostCell));
        return InnerRedstoneNetwork.supplyAround(wireCell, hostCell, null, (side, direction) ->
        {
            // Sides are compared by world position, so a reader cell excluded above contributes 0
            // whichever frame named it.
            if (excludedWorld.contains(bridge.worldPosOf(side)))
                return 0;
            return bridge.signalIntoOwnFrame(wireCell, direction);
        });
    }

    private void logWorldPairRead(Direction direction, BlockPos wireCell, int stored, int ownSupply)
    {
        // Once per space, not per side, so a solve logs this at most once per carrier space.
        if (worldPairLogged || !RCConfig.debugLog())
            return;
        worldPairLogged = true;
        RCConfig.LOGGER.info(
                "[redstonecircuit] carrier {} host local={} side={} wire local={} (world {}): the world half is a "
                        + "LOSSLESS PAIR - the wire HOLDS {} and would hold {} without this host in BOTH of its frames, "
                        + "so the second number is the answer and the first is not copied. A pair reading either other's "
                        + "stored strength sits at gain exactly one in both directions, and a strength nothing supplies "
                        + "any more would stand there for ever",
                carrier.shortId(), queryPos.toShortString(), direction.getName(), wireCell.toShortString(),
                describeWorldCell(wireCell), stored, ownSupply);
    }

    private String describeWorldCell(BlockPos localPos)
    {
        CarrierWorldIo bridge = io;
        if (bridge == null)
            return "unavailable";
        try
        {
            return bridge.worldPosOf(localPos).toShortString();
        }
        catch (RuntimeException | LinkageError unreadable)
        {
            return "unavailable";
        }
    }

    @Nullable
    private BlockGetter structureView()
    {
        // The view is requested from the access at most once per space.
        if (structureViewResolved)
            return structureView;
        structureViewResolved = true;
        CarrierAccess carrierAccess = this.access;
        // With no access the view stays null and is not requested again.
        if (carrierAccess == null)
            return null;
        try
        {
            structureView = carrierAccess.blockViewOf(carrier);
        }
        catch (RuntimeException | LinkageError unreadable)
        {
            // A misbehaving structure costs only this half, not the carrier's solve; the
            // failure is noted once.
            structureView = null;
            noteStructureReadFailure(unreadable);
        }
        return structureView;
    }

    /** One warning per JVM, however many sides, hosts or ticks hit the failure. */
    private void noteStructureReadFailure(Throwable failed)
    {
        if (structureReadWarned)
            return;
        // Double-checked under the class lock: the volatile read above skips the lock once warned,
        // and the recheck here keeps two racing spaces from both warning, so the counter never
        // passes 1.
        synchronized (CarrierSpace.class)
        {
            if (structureReadWarned)
                return;
            structureReadWarned = true;
            structureReadWarnings++;
        }
        // The warning is written outside the lock, so logging never holds it.
        RCConfig.LOGGER.warn(
                "[redstonecircuit] carrier {}: the structure's own blocks could not be read ({}), so that half of its "
                        + "input is dropped for this pass - the world half is unaffected. Logged once.",
                carrier.shortId(), failed.toString());
    }

    /** How many structure read failures were warned about; at most one per JVM. */
    static int structureReadWarnings()
    {
        return structureReadWarnings;
    }

    // ---- structure-signal diagnostics --------------------------------------------------

    /** Logs once why the structure half was not read for a side. */
    private void logStructureHalfSilent(Direction direction, BlockPos neighbour, String why)
    {
        if (structureSilentLogged || !RCConfig.debugLog())
            return;
        structureSilentLogged = true;
        RCConfig.LOGGER.info(
                "[redstonecircuit] carrier {} host local={} side={} neighbour={}: the structure's OWN blocks were NOT "
                        + "read as an input - {} - so this side's answer is the world half's alone; a device of the "
                        + "machine's own blocks here cannot feed the inside solve while that is true",
                carrier.shortId(), queryPos.toShortString(), direction.getName(), neighbour.toShortString(), why);
    }

    /**
     * Logs once a structure read that answered 0 against a non-air block; air reads are
     * skipped, as they would log per side per pass.
     */
    private void logStructureHalfRead(Direction direction, BlockPos neighbour, BlockGetter blocks, int answer)
    {
        // Only a zero answer is worth the diagnostic; any nonzero read returns here.
        if (structureZeroLogged || answer != 0 || !RCConfig.debugLog())
            return;
        BlockState state;
        try
        {
            state = blocks.getBlockState(neighbour);
        }
        catch (RuntimeException | LinkageError unreadable)
        {
            return;
        }
        // Air is skipped because a zero from air is the normal case on almost every side.
        if (state == null || state.isAir())
            return;
        structureZeroLogged = true;
        RCConfig.LOGGER.info(
                "[redstonecircuit] carrier {} host local={} side={} neighbour={}: the structure's OWN blocks WERE read "
                        + "- the block there is {} - and the read answered 0, so that device is not feeding the inside "
                        + "solve",
                carrier.shortId(), queryPos.toShortString(), direction.getName(), neighbour.toShortString(),
                state.getBlock());
    }

    /**
     * The six-side reading around a lossless pair's wire, logged at most once a second:
     * each side's structure and world reads, with this host's own component cells marked
     * {@code [X]}.
     */
    private void logPairSides(Direction direction, BlockPos wireCell, BlockGetter blocks, int answer)
    {
        // debugLog is tested first so the once-a-second clock is only advanced while logging is
        // on.
        if (!RCConfig.debugLog() || !pairSidesDue())
            return;
        StringBuilder line = new StringBuilder(160);
        for (Direction side : Direction.values())
        {
            BlockPos cell = wireCell.relative(side);
            int structure;
            boolean excluded;
            try
            {
                // This may run the component walk the first time it is reached for this query
                // cell.
                excluded = cell.equals(queryPos) || readerCells().contains(cell);
                CarriedHost host = index.at(carrier, cell);
                Slot slot = host == null ? null : readSlot(host);
                structure = slot != null
                        ? PowerSolver.signalAnswer(slot, side.getOpposite(), false, false, RCConfig.hostConductsStrongPower())
                        : InnerRedstoneNetwork.readSignal(blocks, cell, side);
            }
            catch (RuntimeException | LinkageError unreadable)
            {
                // -1 marks an unreadable side in the log line, kept apart from a real 0.
                structure = -1;
                excluded = false;
            }
            int frame;
            try
            {
                frame = this.io == null ? 0 : this.io.signalIntoOwnFrame(wireCell, side);
            }
            catch (RuntimeException | LinkageError unreadable)
            {
                // -1 again marks a failed world read rather than a zero signal.
                frame = -1;
            }
            line.append(' ').append(side.getName())
                    .append(excluded ? "[X]" : "")
                    .append(" s=").append(structure)
                    .append(" w=").append(frame)
                    .append(';');
        }
        RCConfig.LOGGER.info(
                "[redstonecircuit] carrier {} PAIR SIDES host local={} side={} wire={}: answer={} ::{}",
                carrier.shortId(), queryPos.toShortString(), direction.getName(), wireCell.toShortString(),
                answer, line);
    }

    private static boolean pairSidesDue()
    {
        long now = System.currentTimeMillis();
        if (now - pairSidesAt < 1000L)
            return false;
        pairSidesAt = now;
        return true;
    }

    private void logStructureSignal(Direction direction, int structure, int worldSignal)
    {
        if (structureSignalLogged || !RCConfig.debugLog())
            return;
        structureSignalLogged = true;
        BlockPos neighbour = queryPos.relative(direction);
        RCConfig.LOGGER.info(
                "[redstonecircuit] carrier {} host local={} side={} <- structure signal {} (the world gave {}), source={}: "
                        + "the machine's OWN block is feeding the inside solve",
                carrier.shortId(), queryPos.toShortString(), direction.getName(), structure, worldSignal,
                describeStructureBlock(neighbour));
    }

    private String describeStructureBlock(BlockPos localPos)
    {
        // Reads the field directly so a log line never triggers resolving the view; a failed or
        // missing view shows as unavailable.
        BlockGetter blocks = structureView;
        if (blocks == null)
            return "unavailable";
        try
        {
            BlockState state = blocks.getBlockState(localPos);
            return state == null ? "unavailable" : String.valueOf(state.getBlock());
        }
        catch (RuntimeException | LinkageError unreadable)
        {
            return "unavailable";
        }
    }

    @Override
    public void setQueryPosition(BlockPos pos)
    {
        // A null position is ignored and the previous query cell stays in force.
        if (pos != null)
            this.queryPos = pos;
    }

    /** Whether a world bridge is wired; a {@code forSolve} space has one whenever the carrier has a pose. */
    public boolean isBridged()
    {
        return io != null;
    }

    @Override
    public boolean isRedstoneConductor(int x, int y, int z)
    {
        // Without a structure view nothing counts as a conductor.
        BlockGetter blocks = structureView();
        if (blocks == null)
            return false;
        BlockPos local = new BlockPos(x, y, z);
        return blocks.getBlockState(local).isRedstoneConductor(blocks, local);
    }

    /**
     * Where the slot lives right now, re-read on every call: a landed host reads the live
     * slot at its landed position, falling back to its own slot; any other host reads its
     * own slot.
     */
    @Nullable
    private Slot readSlot(CarriedHost host)
    {
        // A host that has not landed has no live position, so its own slot is the answer.
        if (!host.landed())
            return host.slot();
        // The live slot is re-read on every call and never cached; an empty landed position falls
        // back to the host's own slot.
        Slot live = world.get(host.at());
        return live != null ? live : host.slot();
    }
}
