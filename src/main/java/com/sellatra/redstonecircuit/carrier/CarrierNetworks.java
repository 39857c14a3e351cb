package com.sellatra.redstonecircuit.carrier;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.data.ComponentType;
import com.sellatra.redstonecircuit.data.Slot;
import com.sellatra.redstonecircuit.logic.CarrierLightNetwork;
import com.sellatra.redstonecircuit.logic.ExtenderRule;
import com.sellatra.redstonecircuit.logic.InnerRedstoneNetwork;
import com.sellatra.redstonecircuit.logic.PowerSolver;
import com.sellatra.redstonecircuit.logic.SlotNode;
import com.sellatra.redstonecircuit.logic.TriggerRule;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Solves the carried networks of the loaded carriers.
 *
 * The whole dimension solves at most once per game tick: only the first call of
 * a tick does work, later calls return that tick's summary.
 */
public final class CarrierNetworks {

    /** Telemetry for inspector data, a budget overflow and stuck-network diagnostics. */
    public record SolveReport(int nodes, int components, int solves, long lastTick,
                              int lastDiff, int unsentDiff, int pendingFlips, boolean overflowed) {
        /**
         * lastTick -1 marks a report that never ran. describe prints it as "never".
         */
        public static SolveReport never() { return new SolveReport(0, 0, 0, -1L, 0, 0, 0, false); }

        /** One compact line describing the solve that ran. */
        public String describe() {
            return "nodes=" + nodes
                    + " solvedComponents=" + components
                    + " solves=" + solves
                    + " lastTick=" + (lastTick < 0 ? "never" : Long.toString(lastTick))
                    + " lastDiff=" + lastDiff
                    + " unsentDiff=" + unsentDiff
                    + " pendingDelays=" + pendingFlips
                    + (overflowed ? " BUDGET-EXHAUSTED" : "");
        }

        /** True if the solve ran, did not exhaust its budget, and made no state change. */
        public boolean settledWithNoChange() {
            // solves > 0 keeps a report that never ran from counting as settled.
            return solves > 0 && lastDiff == 0 && !overflowed;
        }
    }

    /**
     * What one dimension solve did. Carriers without live hosts are not counted.
     */
    public record TickSummary(int carriers, int nodes, int components,
                              int solvedChanges, int changes, int budgetExhausted, long tick) {

        static TickSummary nothing() { return new TickSummary(0, 0, 0, 0, 0, 0, -1L); }

        /** True if no carrier was solved. */
        public boolean idle() { return carriers == 0; }

        /** One compact line describing what the solve did. */
        public String describe() {
            return "solve: carriers=" + carriers
                    + " nodes=" + nodes
                    + " components=" + components
                    + " solvedChanges=" + solvedChanges
                    + " unsentChanges=" + changes
                    + (budgetExhausted > 0 ? " budgetExhausted=" + budgetExhausted : "")
                    + " tick=" + tick;
        }
    }

    /**
     * Per-carrier persistent state: the synced cache, pending deltas and the
     * network solver. Lives for the whole carrier (not per pass).
     */
    private static final class CarrierState {
        final Long2IntMap synced = new Long2IntOpenHashMap();
        final Long2IntMap changedSinceSync = new Long2IntOpenHashMap();
        CarrierLightNetwork network;
        // telemetry
        int nodes;
        int components;
        int solves;
        long lastTick = -1L;
        int lastDiff;
        boolean overflowed;

        CarrierState() {
            // A missing key reads as Integer.MIN_VALUE, which the change scan in solve treats as
            // "never synced". The same holds for changedSinceSync.
            synced.defaultReturnValue(Integer.MIN_VALUE);
            changedSinceSync.defaultReturnValue(Integer.MIN_VALUE);
        }

        SolveReport report() {
            return new SolveReport(nodes, components, solves, lastTick, lastDiff,
                    changedSinceSync.size(), network == null ? 0 : network.pendingCount(), overflowed);
        }
    }

    /**
     * One map for every dimension. Each dimension's TRACKED set decides which entries that
     * dimension's solve may remove.
     */
    private static final Map<UUID, CarrierState> STATES = new HashMap<>();
    /** The carriers each dimension's last solve kept state for. */
    private static final Map<ResourceKey<Level>, Set<UUID>> TRACKED = new HashMap<>();

    /** The last solve summary per dimension, and the game time it last ran at. {@link #tick}. */
    private static final Map<ResourceKey<Level>, TickSummary> LAST_TICK = new HashMap<>();
    private static final Map<ResourceKey<Level>, Long> SOLVED_AT = new HashMap<>();

    private CarrierNetworks() {}

    /**
     * Solve one tick of a dimension, at most once.
     *
     * The first call of a given game tick per dimension does the work, later calls
     * return that tick's summary.
     */
    public static TickSummary tick(CarrierStore.TickContext ctx, CarrierStore.Clock clock) {
        ResourceKey<Level> dimension = clock.dimension();
        Long last = SOLVED_AT.get(dimension);
        if (last != null && last == clock.gameTime()) return lastTick(dimension);
        // The tick is recorded before solving, so any further call in this game tick returns the
        // stored summary instead of solving again.
        SOLVED_AT.put(dimension, clock.gameTime());
        return solveAll(ctx, clock);
    }

    private static TickSummary solveAll(CarrierStore.TickContext ctx, CarrierStore.Clock clock) {
        CarriedHostIndex index = ctx.index();
        if (index.isEmpty()) {
            // no hosts: drop this dimension's tracked carrier state
            Set<UUID> dropped = TRACKED.remove(clock.dimension());
            if (dropped != null) STATES.keySet().removeAll(dropped);
            return TickSummary.nothing();
        }
        long tick = clock.gameTime();
        int carriers = 0, nodes = 0, components = 0, solvedChanges = 0, changes = 0, exhausted = 0;
        Set<UUID> seen = new HashSet<>();
        for (CarrierId carrier : index.carriers()) {
            List<CarriedHost> hosts = index.liveHostsOf(carrier);
            // A carrier without live hosts loses its state and is neither counted nor added to
            // seen.
            if (hosts.isEmpty()) { STATES.remove(carrier.uuid()); continue; }
            seen.add(carrier.uuid());
            CarrierState state = STATES.computeIfAbsent(carrier.uuid(), u -> new CarrierState());
            try {
                SolveReport report = solve(ctx, index, carrier, state, tick);
                carriers++;
                nodes += report.nodes();
                components += report.components();
                solvedChanges += report.lastDiff();
                changes += report.unsentDiff();
                if (report.overflowed()) exhausted++;
            } catch (RuntimeException failed) {
                // Poison this carrier, not the dimension. Only this carrier was
                // mid-solve; every other carrier still solves this tick.
                SolveFailureLedger.fail(carrier, failed);
            }
        }
        // Runs after every carrier has solved and synced on its own, so the merge sees this tick's
        // interior powers.
        mergeCarriedPairs(ctx, index);
        // The previous set of carriers for this dimension comes back. Carriers it had that this
        // solve did not see lose their state. A carrier whose solve threw is still in seen, so it
        // keeps its state.
        Set<UUID> before = TRACKED.put(clock.dimension(), seen);
        if (before != null) {
            before.removeAll(seen);
            STATES.keySet().removeAll(before);
        }
        TickSummary summary = new TickSummary(carriers, nodes, components, solvedChanges, changes, exhausted, tick);
        LAST_TICK.put(clock.dimension(), summary);
        if (RCConfig.traceCarrierSolve() && carriers > 0) {
            RCConfig.LOGGER.info("[redstonecircuit] carrier {}", summary.describe());
        }
        return summary;
    }

    /**
     * Lossless wires of different carriers that face each other join into one
     * network. Each carrier solves its interior in isolation, so without this pass
     * two carriers resting face to face never form one powered network.
     */
    private static void mergeCarriedPairs(CarrierStore.TickContext ctx, CarriedHostIndex index) {
        ServerLevel level = ctx.level();
        if (level == null) return;
        // Each joined group is settled once, from the first carrier in order that
        // reaches it; the seed is one of that carrier's facing wire positions.
        List<CarrierId> order = new ArrayList<>();
        Map<CarrierId, BlockPos> seeds = new HashMap<>();
        // Only the first facing lossless wire of each carrier becomes its seed. The order follows
        // index.carriers(), so the earliest carrier settles each joined group.
        for (CarrierId carrier : index.carriers()) {
            CarrierPose pose = poseOf(ctx, carrier);
            if (pose == null) continue;
            for (CarriedHost host : index.liveHostsOf(carrier)) {
                Slot slot = host.slot();
                if (slot != null && losslessWire(slot.type)
                        && facesAnotherLosslessHost(level, carrier, pose, host.localPos())) {
                    seeds.put(carrier, host.localPos());
                    order.add(carrier);
                    break;
                }
            }
        }
        Set<CarrierId> covered = new HashSet<>();
        Set<CarrierId> joined  = new LinkedHashSet<>();
        for (CarrierId carrier : order) {
            // add returns false once a carrier is covered, so every joined group settles once per
            // tick.
            if (!covered.add(carrier)) continue;             // a component already grew through it
            try {
                List<CarrierId> once = InnerRedstoneNetwork.settleCarriedUnion(level, carrier, seeds.get(carrier));
                covered.addAll(once);
                joined.addAll(once);
            } catch (RuntimeException failed) {  // poison only the carrier whose merge threw
                SolveFailureLedger.fail(carrier, failed);
            }
        }
        // A joined component rewrites its members' power after this tick's solve
        // already flushed, so mark the changed slots and sync again.
        for (CarrierId carrier : joined) {
            CarrierState state = STATES.get(carrier.uuid());
            // Joined carriers that were not solved this tick have no state and are not resynced.
            if (state == null) continue;
            markForResend(index.liveHostsOf(carrier), state.synced, state.changedSinceSync);
            sync(ctx, index, carrier, state);
        }
    }

    /**
     * Mark the slots whose power differs from what was last synced, and no others.
     */
    static void markForResend(List<CarriedHost> hosts, Long2IntMap synced, Long2IntMap changedSinceSync) {
        for (CarriedHost host : hosts) {
            Slot slot = host.slot();
            if (slot == null) continue;
            long key = host.localPos().asLong();
            // A slot with no synced entry is always marked. A slot whose synced power matches is
            // never marked.
            if (synced.containsKey(key) && synced.get(key) == slot.power) continue;
            changedSinceSync.put(key, slot.power);
        }
    }

    /**
     * Whether a lossless wire at local faces ANOTHER carrier's lossless wire.
     * A failed read counts as no.
     */
    private static boolean facesAnotherLosslessHost(ServerLevel level, CarrierId carrier,
                                                    CarrierPose pose, BlockPos local) {
        try {
            // One facing neighbour in any of the six directions is enough. Neighbours are found by
            // projecting the local neighbour position into the world.
            for (Direction d : Direction.values()) {
                BlockPos beside = CarrierProjection.project(pose, local.relative(d));
                CarrierProjection.ProjectedHost other = CarrierStore.projectedHostAt(level, beside);
                // A lossless wire of the same carrier does not count, since the interior solve
                // already joins it.
                if (other == null || other.slot() == null || other.carrier().equals(carrier)
                        || !losslessWire(other.slot().type)) {
                    continue;
                }
                return true;
            }
        } catch (RuntimeException | LinkageError unreadable) {
            // an unreadable neighbour counts as not facing one
        }
        return false;
    }

    private static boolean losslessWire(@Nullable ComponentType type) {
        // Lossless means a wire whose hop cost is zero.
        return type != null && type.isWire() && type.hopCost() == 0;
    }

    /**
     * The carrier's pose from the bridge when bound, otherwise from the store.
     */
    @Nullable
    private static CarrierPose poseOf(CarrierStore.TickContext ctx, CarrierId carrier) {
        CarrierWorldBridge bridge = ctx.bridge();
        // A bridge without a pose for this carrier falls through to the store lookup.
        if (bridge != null && bridge.poses() != null) {
            CarrierPose pose = bridge.poses().poseOf(carrier);
            if (pose != null) return pose;
        }
        ServerLevel level = ctx.level();
        if (level == null) return null;
        try {
            return CarrierStore.poseOf(level, carrier);
        } catch (RuntimeException | LinkageError unreadable) {
            // an unreadable pose must never crash the solve
            return null;
        }
    }

    private static SolveReport solve(CarrierStore.TickContext ctx, CarriedHostIndex index,
                                     CarrierId carrier, CarrierState state, long tick) {
        CarriedHostIndex.SlotWorld world = ctx.slots();
        CarrierSpace space = new CarrierSpace(carrier, index, world, ctx.access(),
                worldIoOf(ctx, carrier));  // optional projection for hand-off field

        int cap = RCConfig.carrierSolveMaxNodesPerCarrier();
        List<BlockPos> seeds = new ArrayList<>();
        int taken = 0;
        // One walk per tick over the live logic slots: advance the time-driven,
        // extender and trigger slots, record a first synced power for each slot
        // and seed the solve with up to cap of them.
        for (CarriedHost host : index.liveHostsOf(carrier)) {
            Slot slot = host.slot();
            if (slot == null || !CarrierLightNetwork.isLogic(slot.type)) continue;
            long key = host.localPos().asLong();
            if (slot.type.isTimeDriven()) {
                slot.power = slot.clock.answer(tick);
            } else if (slot.type == ComponentType.EXTENDER) {
                // A negative lastInput means no input is recorded and reads as 0. Otherwise it is
                // clamped.
                int input = slot.lastInput >= 0 ? PowerSolver.clamp(slot.lastInput) : 0;
                // The deadline is updated first, and the answer uses the new deadline.
                slot.extenderDeadline = ExtenderRule.deadline(tick, input, slot.extender.holdTicks(), slot.extenderDeadline);
                slot.power = ExtenderRule.answer(tick, input, slot.power, slot.extenderDeadline);
            } else if (slot.type == ComponentType.TRIGGER) {
                int before = slot.power;
                boolean input = TriggerRule.live(triggerReading(space, host.localPos(), slot));
                TriggerRule.Step step = TriggerRule.step(slot.triggerInput, input, slot.powered);
                slot.powered = step.powered();
                slot.triggerInput = step.input();
                slot.power = TriggerRule.output(slot.powered);
                // Record the pre-step power so the change is seen as unsynced even
                // if the solve below never touches this slot.
                if (slot.power != before && !state.synced.containsKey(key)) {
                    state.synced.put(key, before);
                }
            }
            // The first sighting records the current power, so a newly seen slot counts as changed
            // only if the solve moves it afterwards.
            if (!state.synced.containsKey(key)) state.synced.put(key, slot.power);
            // taken counts every logic slot, even past cap, while only cap of them seed the solve.
            // With 1200 logic slots and a cap of 1000, nodes reports 1000.
            if (taken++ < cap) seeds.add(host.localPos());
        }
        state.nodes = Math.min(taken, cap);

        // Created once and then reused, so the component budget is read only when a carrier's
        // state is first made. A config change reaches only carriers tracked after it.
        if (state.network == null) {
            state.network = new CarrierLightNetwork(RCConfig.carrierSolveMaxComponentsPerTick());
        }
        int diff = state.network.solve(space, seeds, tick);
        state.solves++;
        state.lastTick = tick;
        // diff < 0 is the over-budget signal: the solve stopped with pending work,
        // which settles over the following ticks.
        int lastDiff = diff < 0 ? 0 : diff;
        state.overflowed = diff < 0;
        state.lastDiff = lastDiff;
        state.components = state.network.componentCount();

        // Scan logic slots for power changes since last sync. Clear instead of
        // reallocating so the per-carrier map is reused across ticks.
        state.changedSinceSync.clear();
        for (CarriedHost host : index.liveHostsOf(carrier)) {
            Slot slot = host.slot();
            if (slot == null || !CarrierLightNetwork.isLogic(slot.type)) continue;
            long key = host.localPos().asLong();
            int before = state.synced.get(key);
            // A slot with no synced entry is skipped rather than reported, so MIN_VALUE must stay
            // the "never synced" marker.
            if (before != Integer.MIN_VALUE && before != slot.power) {
                state.changedSinceSync.put(key, slot.power);
            }
        }
        if (!state.changedSinceSync.isEmpty()) {
            sync(ctx, index, carrier, state);
        }
        if (state.overflowed) {
            RCConfig.LOGGER.warn("[redstonecircuit] carrier {} has more component work than the per-tick budget allows ({} component(s) per pass); the rest settles over the following ticks",
                    carrier.shortId(), RCConfig.carrierSolveMaxComponentsPerTick());
        }
        return state.report();
    }

    /**
     * What a Trigger's input port reads this instant, from the carrier space at
     * the trigger's position and facing.
     */
    private static int triggerReading(CarrierSpace space, BlockPos local, Slot slot) {
        // inputFrom reads through the space, so its query position has to be the trigger's before
        // the read.
        space.setQueryPosition(local);
        return PowerSolver.inputFrom(space, local, slot.facing, SlotNode.of(slot));
    }

    /**
     * The carrier's current pose plus its signal adapter, when both the signals
     * and the pose store of the bridge are bound and the carrier has a pose.
     * Otherwise null: the carrier is unconnected to the world but its interior
     * still solves.
     */
    @Nullable
    private static CarrierWorldIo worldIoOf(CarrierStore.TickContext ctx, CarrierId carrier) {
        CarrierWorldBridge bridge = ctx.bridge();
        // Both signals and poses are required. Either one missing leaves the carrier
        // interior-only.
        if (bridge == null || bridge.signals() == null || bridge.poses() == null) return null;
        CarrierPose pose = bridge.poses().poseOf(carrier);
        if (pose == null) return null;
        return new CarrierWorldIo(pose, bridge.signals(), carrier, ctx.level());
    }

    /**
     * Flush changed slots back: hand each one to the index, record its synced
     * power and report the write. The pending set and the overflow flag clear only
     * if something was written.
     */
    private static void sync(CarrierStore.TickContext ctx, CarriedHostIndex index, CarrierId carrier, CarrierState state) {
        boolean wrote = false;
        // Only synced is written inside the loop, never the key set being iterated.
        for (long key : state.changedSinceSync.keySet()) {
            BlockPos local = BlockPos.of(key);
            CarriedHost host = index.at(carrier, local);
            Slot current = host == null ? null : host.slot();
            // A slot that has gone since it was marked is skipped and stays unsynced.
            if (current == null) continue;
            index.updateSlot(carrier, local, current);
            // The power recorded is the slot's power at write time, not the value stored when it
            // was marked.
            state.synced.put(key, current.power);
            wrote = true;
        }
        // When nothing was written, pending entries and the overflow flag stay. The next solve
        // clears and rescans them.
        if (!wrote) return;
        ctx.writeBack().wrote(carrier);
        state.changedSinceSync.clear();
        state.overflowed = false;
    }

    // ---- debug / inspector ----

    /** The last dimension solve that ran, zero if none for that dimension. {@link #tick}. */
    public static TickSummary lastTick(ResourceKey<Level> dimension) {
        // A null dimension gives the empty summary, with tick -1.
        if (dimension == null) return TickSummary.nothing();
        TickSummary summary = LAST_TICK.get(dimension);
        return summary == null ? TickSummary.nothing() : summary;
    }

    /** Convenience overload taking the level's dimension. */
    public static TickSummary lastTick(@Nullable Level level) {
        return level == null ? TickSummary.nothing() : lastTick(level.dimension());
    }

    /** The solve report for one carrier, zero values if it never ran on this side. */
    public static SolveReport reportOf(CarrierId carrier) {
        CarrierState state = STATES.get(carrier.uuid());
        return state == null ? SolveReport.never() : state.report();
    }

    /**
     * How many carriers the solver is currently tracking.
     */
    public static int trackedCarrierCount() {
        return STATES.size();
    }

    /**
     * Inspector lines: the carrier's last solve report and how many of its hosts
     * take part in a solve.
     */
    public static List<String> describe(CarrierId carrier, CarriedHostIndex index) {
        List<String> out = new ArrayList<>();
        // Counts every host, not only live ones, so these numbers can exceed what a solve uses.
        List<CarriedHost> hosts = index.hostsOf(carrier);
        int wires = 0, driven = 0, empty = 0;
        for (CarriedHost host : hosts) {
            Slot slot = host.slot();
            if (slot == null) { empty++; continue; }
            ComponentType type = slot.type;
            // Wires and slots with an input side count as logic. Every other non-empty slot is not
            // counted in either total.
            if (type.isWire()) wires++;
            else if (type.hasInputSide()) driven++;
        }
        out.add("      solve             : " + reportOf(carrier).describe());
        out.add("      solveInputs       : hosts=" + hosts.size()
                + " logic=" + (wires + driven) + " (wire=" + wires + " driven=" + driven + ")"
                + (empty > 0 ? " empty=" + empty : "")
                + "  <- only these take part in a solve");
        return out;
    }

    /**
     * Clearing SOLVED_AT lets the next tick call of any dimension solve again, even within the
     * same game tick.
     */
    public static void clear() {
        STATES.clear();
        TRACKED.clear();
        LAST_TICK.clear();
        SOLVED_AT.clear();
    }
}
