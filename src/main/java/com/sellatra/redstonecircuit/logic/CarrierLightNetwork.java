package com.sellatra.redstonecircuit.logic;

import com.sellatra.redstonecircuit.data.ComponentType;
import com.sellatra.redstonecircuit.data.Slot;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.ticks.TickPriority;

import org.jetbrains.annotations.Nullable;

/**
 * Event-driven redstone solving for one carried network.
 *
 * Wires in a connected component are solved by relaxation; components
 * with an input side then read the settled wires and either switch at
 * once or schedule a delayed flip.
 *
 * The {@link PowerEnvironment} adapter supplies positions, node power and
 * the boundary signal. What persists between solves is the set of pending
 * delayed flips.
 */
public final class CarrierLightNetwork {

    /** Upper bound on wire relaxation sweeps, on top of the component size. */
    private static final int MAX_FIXPOINT_PASSES = 512;

    private final List<BlockPos> changed = new ArrayList<>();
    private final PendingFlips pending = new PendingFlips();

    private final int maxComponentsPerSolve;
    private int solveCount;
    private int componentCount;
    /**
     * MIN_VALUE marks that solve() has not run yet.
     */
    private long lastTick = Long.MIN_VALUE;

    public CarrierLightNetwork(int maxComponentsPerSolve) {
        // Zero or negative limits become 1, so a solve may always walk at least one position.
        this.maxComponentsPerSolve = Math.max(1, maxComponentsPerSolve);
    }

    // Accessors
    public List<BlockPos> changed() { return List.copyOf(changed); }
    public int solveCount() { return solveCount; }
    public int componentCount() { return componentCount; }
    public long lastTick() { return lastTick; }
    public int pendingCount() { return pending.size(); }

    /**
     * Solve every component a change could reach.
     *
     * `seeds` are local coordinates whose signal inputs changed. Due delayed
     * flips are applied first, before any component is relaxed.
     *
     * @param env the adapter; the caller holds it open for the whole solve
     * @param seeds the local positions whose inputs changed
     * @param now the current game time
     * @return the number of power changes recorded (0 = nothing happened), or -1 when the change touched more positions than one solve may walk.
     */
    public int solve(PowerEnvironment env, List<BlockPos> seeds, long now) {
        solveCount++;
        lastTick = now;
        changed.clear();
        componentCount = 0;

        // Flips that are due are applied before the seeds are relaxed, so the relaxation reads
        // components already at their new level.
        applyDueFlips(env, now);

        Set<BlockPos> done = new HashSet<>();
        int tokens = maxComponentsPerSolve;
        for (BlockPos seed : seeds) {
            // A seed inside a component already solved in this call is skipped. A seed holding no
            // node is also skipped and costs no budget.
            if (done.contains(seed) || env.nodeAt(seed.getX(), seed.getY(), seed.getZ()) == null) continue;

            List<BlockPos> component = collectComponent(env, seed);
            // Returns before relaxing this component. Components solved earlier in this call, and
            // the due flips, stay applied and recorded.
            if (tokens < component.size()) return -1;

            tokens -= component.size();
            componentCount++;
            done.addAll(component);
            relax(env, component, now);
        }
        return changed.size();
    }

    private void applyDueFlips(PowerEnvironment env, long now) {
        List<PendingFlips.Flip> due = pending.drainDue(now);
        for (PendingFlips.Flip flip : due) {
            BlockPos pos = flip.pos();
            PowerEnvironment.Node node = env.nodeAt(pos.getX(), pos.getY(), pos.getZ());
           if (node == null || !node.type().hasInputSide()) continue;

           env.setQueryPosition(pos);
           if (PowerSolver.isSignalLocked(env, pos, node)) continue;

            int desired = PowerSolver.desiredOutput(env, pos, node);
            int before = node.power();
            int after;
            if (before > 0) {
                // A powered node whose inputs now ask for a different level, 0 included, takes
                // that level.
                if (desired == before) continue;
                after = desired;
            } else if (node.type().isDiode()) {
                // An unpowered diode takes the scheduled level when its inputs no longer ask for one.
                after = desired > 0 ? desired : PowerSolver.clamp(flip.target());
                // A flip target of 0 or below has no effect on an unpowered diode; it is skipped.
                if (after <= 0) continue;
            } else {
                if (desired == before) continue;
                after = desired;
            }

            node.setPower(after);
            changed.add(pos.immutable());

            // Turned on only by the scheduled level: schedule it to go off again.
            if (before == 0 && desired == 0) {
                pending.schedule(pos, now + Math.max(1, node.type().delayTicks(delayOf(env, pos))), TickPriority.VERY_HIGH, 0);
            }
        }
    }

    /**
     * Relax one connected component to its fixpoint, then settle and
     * schedule its delay components.
     */
    private void relax (PowerEnvironment env, List<BlockPos> component, long now) {
        Map<BlockPos, Integer> before = new HashMap<>(component.size() * 2);
        for (BlockPos pos : component) {
            PowerEnvironment.Node node = env.nodeAt(pos.getX(), pos.getY(), pos.getZ());
            // Power is recorded before wires are zeroed, so the change check below compares
            // against the level from before the solve.
            before.put(pos, node == null ? 0 : node.power());
            // Wires restart at 0 so their power is rebuilt from sources alone. Otherwise power
            // from a source now gone would keep feeding itself around a loop.
            if (node != null && node.type().isWire()) node.setPower(0);
        }

        // Wire power only ever rises during the sweeps, so they stop once a sweep raises nothing.
        int budget = 2 + Math.min(component.size(), MAX_FIXPOINT_PASSES);
        boolean moved = true;
        int sweep = 0;
        while (moved && sweep++ <= budget) {
            moved = false;
            for (BlockPos pos : component) {
                PowerEnvironment.Node node = env.nodeAt(pos.getX(), pos.getY(), pos.getZ());
                if (node == null || !node.type().isWire()) continue;

                env.setQueryPosition(pos);
                int target = PowerSolver.wireTarget(env, pos, supplyOf(env, node), node);
                if (target > node.power()) { node.setPower(target); moved = true; }
            }
        }

        for (BlockPos pos : component) {
            PowerEnvironment.Node node = env.nodeAt(pos.getX(), pos.getY(), pos.getZ());
            // The Integer is unboxed before the comparison, so levels are compared by value.
            if (node != null && before.get(pos) != node.power()) changed.add(pos.immutable());
        }

        // Then the components with an input side: read the settled wire, switch now or schedule the delay.
        for (BlockPos pos : component) {
            PowerEnvironment.Node node = env.nodeAt(pos.getX(), pos.getY(), pos.getZ());
            if (node == null || !node.type().hasInputSide()) continue;

            env.setQueryPosition(pos);
            int desired = PowerSolver.desiredOutput(env, pos, node);
            if (desired == node.power()) continue;

            int delay = node.type().delayTicks(delayOf(env, pos));
            // A zero delay switches during this solve and counts as a change. Otherwise only a
            // pending flip is recorded, and the node keeps its power until that flip comes due.
            if (delay <= 0) {
                node.setPower(desired);
                changed.add(pos.immutable());
            } else {
                pending.schedule(pos, now + delay, PowerSolver.tickPriority(env, pos, node), desired);
            }
        }
    }

    /**
     * The power supplied to a wire: the larger of the environment's
     * external signal through its open sides and the power injected into its slot, clamped.
     */
    private static int supplyOf(PowerEnvironment env, PowerEnvironment.Node node) {
        // -1 means nothing injected, so any open side's external signal wins.
        int ambient = injectedPowerOf(node);
        for (Direction side : Direction.values()) {
            // Scanning stops once 15 is reached.
            if (ambient >= 15) break;
            if (node.open(side)) ambient = Math.max(ambient, env.externalSignal(side));
        }
        return PowerSolver.clamp(ambient);
    }

    private static int injectedPowerOf(PowerEnvironment.Node node) {
        if (!(node instanceof CarrierNode carrierNode)) return -1;
        Slot slot = carrierNode.slot();
        return slot == null || !slot.hasInjectedPower() ? -1 : slot.injectedPower;
    }

    private static int delayOf(PowerEnvironment env, BlockPos pos) {
        PowerEnvironment.Node node = env.nodeAt(pos.getX(), pos.getY(), pos.getZ());
        // A node that is not a carrier node, or has no slot, uses delay 1.
        return node instanceof CarrierNode carrierNode && carrierNode.slot() != null ? carrierNode.slot().delay : 1;
    }

    // Component collecting
    /**
     * The signal-connected component a position belongs to.
     *
     * Adjacency is **signal adjacency**, not placement: two nodes are
     * connected when one reads from the side the other emits toward.
     *
     * Empty when the seed holds no node.
     *
     * @param env the adapter
     * @param seed the starting position
     * @return the component in BFS discovery order, starting at the seed.
     */
    public static List<BlockPos> collectComponent(PowerEnvironment env, BlockPos seed) {
        List<BlockPos> component = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        queue.add(seed.immutable());
        // The seed is marked seen before the null check, so an empty seed still returns an empty
        // list without walking.
        seen.add(seed.immutable());

        PowerEnvironment.Node seedNode = env.nodeAt(seed.getX(), seed.getY(), seed.getZ());
        if (seedNode == null) return component;
        component.add(seed.immutable());

        while (!queue.isEmpty()) {
            BlockPos pos = queue.poll();
            PowerEnvironment.Node node = env.nodeAt(pos.getX(), pos.getY(), pos.getZ());
            if (node == null) continue;

            for (Direction direction : Direction.values()) {
                BlockPos neighbor = pos.relative(direction);
                PowerEnvironment.Node other = env.nodeAt(neighbor.getX(), neighbor.getY(), neighbor.getZ());
                // seen.add comes last, so a neighbour is marked only once it is actually
                // connected. A neighbour reached first without a connection can still be found by
                // another path.
                if (other == null || !connected(node, other, direction) || !seen.add(neighbor.immutable())) continue;
                component.add(neighbor.immutable());
                queue.add(neighbor.immutable());
            }
        }
        return component;
    }

    private static boolean connected(PowerEnvironment.Node from, PowerEnvironment.Node to, Direction from2to) {
        // Checked in both directions, so the link holds whichever of the two nodes reads and
        // whichever emits.
        return (PowerSolver.readsFrom(from, from2to) && PowerSolver.emitsToward(to, from2to.getOpposite()))
                || (PowerSolver.readsFrom(to, from2to.getOpposite()) && PowerSolver.emitsToward(from, from2to));
    }

    /**
     * Whether a component belongs to the logic network at all: wires,
     * everything that reads a side, and time-driven components.
     */
    public static boolean isLogic(ComponentType type) {
        return type.isWire() || type.hasInputSide() || type.isTimeDriven();
    }

    /**
     * The node backing one carried component, exposing the slot it lives on.
     */
    public interface CarrierNode extends PowerEnvironment.Node {
        @Nullable
        Slot slot();
    }
}
