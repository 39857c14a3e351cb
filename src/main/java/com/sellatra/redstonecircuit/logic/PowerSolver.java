package com.sellatra.redstonecircuit.logic;

import com.sellatra.redstonecircuit.data.ComparatorMode;
import com.sellatra.redstonecircuit.data.ComponentType;
import com.sellatra.redstonecircuit.data.Slot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.ticks.TickPriority;

import org.jetbrains.annotations.Nullable;

/**
 * The redstone rules of one component, with no state of their own: which sides it puts out on and
 * reads from, what it answers a neighbour, and what it wants to put out given what it reads.
 *
 * <p>A component's {@code facing} is its input (attachment) side. One-way parts put out at the
 * opposite side only; a torch on every side but its facing; a lever, button or plate at its facing;
 * a wire everywhere. A side the wrench has cut, or left out of a lock, passes nothing either way.
 */
public final class PowerSolver {

    private PowerSolver() {
    }

    public static int clamp(int power) {
        return Math.max(0, Math.min(15, power));
    }

    // Sides

    /** Whether the component puts out a signal through side {@code direction} of its host. */
    public static boolean emitsToward(Slot slot, Direction direction) {
        return slot.isOpen(direction) && emitsOn(slot.type, slot.facing, slot.syncInputs, direction);
    }

    public static boolean emitsToward(PowerEnvironment.Node node, Direction direction) {
        if (node instanceof CarrierLightNetwork.CarrierNode held && held.slot() != null) {
            return emitsToward(held.slot(), direction);
        }
        return node.open(direction) && emitsOn(node.type(), node.facing(), (byte) 0, direction);
    }

    private static boolean emitsOn(ComponentType type, @Nullable Direction facing, byte syncInputs, Direction direction) {
        if (type.isWire()) return true;
        if (facing == null) return false;
        return switch (type) {
            case TORCH -> direction != facing;
            case SYNC_TORCH -> SyncTorchRule.emitsOn(syncInputs, facing, direction);
            case LEVER, BUTTON, PRESSURE_PLATE -> direction == facing;
            default -> direction == facing.getOpposite();
        };
    }

    /** Whether the component takes a signal in through side {@code direction}. */
    public static boolean readsFrom(PowerEnvironment.Node node, Direction direction) {
        if (!node.open(direction)) return false;
        ComponentType type = node.type();
        if (type.isWire()) return true;
        Direction facing = node.facing();
        if (facing == null || !type.hasInputSide()) return false;
        if (direction == facing) return true;
        // Repeaters are locked from their sides, and a comparator subtracts them.
        return type.isDiode() && lockSides(facing).contains(direction);
    }

    /** The sides a diode facing {@code facing} is locked or subtracted from: the horizontal sides across its line. */
    public static List<Direction> lockSides(Direction facing) {
        List<Direction> sides = new ArrayList<>(4);
        for (Direction side : Direction.Plane.HORIZONTAL) {
            if (side.getAxis() != facing.getAxis()) sides.add(side);
        }
        return sides;
    }

    /** Whether the component on side {@code side} of a repeater holds it locked: a powered diode putting out into it. */
    public static boolean holdsToward(@Nullable Slot neighbour, Direction side) {
        return neighbour != null && neighbour.type.isDiode() && neighbour.power > 0
                && emitsToward(neighbour, side.getOpposite());
    }

    /** As {@link #holdsToward(Slot, Direction)}, for a vanilla diode on that side. */
    public static boolean holdsToward(PowerEnvironment.@Nullable VanillaDiode neighbour, Direction side) {
        return neighbour != null && neighbour.power() > 0 && neighbour.output() == side.getOpposite();
    }

    private static boolean holdsToward(@Nullable PowerEnvironment.Node neighbour, Direction side) {
        return neighbour != null && neighbour.type().isDiode() && neighbour.power() > 0
                && emitsToward(neighbour, side.getOpposite());
    }

    // Answers to the world

    /**
     * What the host answers a neighbour asking through side {@code emitted} of the host. A strong
     * question is answered only while hosts conduct strong power, and never to a neighbour that holds
     * a component of its own: that block's faces belong to its component, which reads this one
     * through the solver.
     */
    public static int signalAnswer(@Nullable Slot slot, Direction emitted, boolean strong,
                                   boolean neighbourHoldsComponent, boolean hostConductsStrong) {
        if (slot == null || emitted == null || !emitsToward(slot, emitted)) return 0;
        if (strong && (!hostConductsStrong || neighbourHoldsComponent)) return 0;
        return clamp(slot.power);
    }

    /** A wire reading another wire pays the source's hop; every other reading passes unchanged. */
    public static int afterHop(ComponentType reader, ComponentType source, int answer) {
        if (!reader.isWire() || !source.isWire()) return answer;
        return Math.max(0, answer - source.hopCost());
    }

    // Reading

    /**
     * The signal reaching the node at {@code pos} through side {@code side}: the stronger of a
     * neighbouring node putting out into it (after its hop) and whatever else the environment
     * delivers there. A closed side reads nothing.
     */
    public static int inputFrom(PowerEnvironment env, BlockPos pos, Direction side, PowerEnvironment.Node node) {
        if (side == null || !node.open(side)) return 0;
        int best = 0;
        BlockPos beside = pos.relative(side);
        PowerEnvironment.Node other = env.nodeAt(beside.getX(), beside.getY(), beside.getZ());
        if (other != null && emitsToward(other, side.getOpposite())) {
            best = afterHop(node.type(), other.type(), clamp(other.power()));
        }
        env.setQueryPosition(pos);
        return clamp(Math.max(best, env.externalSignal(side)));
    }

    /** Whether a repeater is held by a powered diode putting out into one of its sides. */
    public static boolean isSignalLocked(PowerEnvironment env, BlockPos pos, PowerEnvironment.Node node) {
        if (!node.type().isRepeater() || node.facing() == null) return false;
        for (Direction side : lockSides(node.facing())) {
            if (!node.open(side)) continue;
            BlockPos beside = pos.relative(side);
            if (holdsToward(env.nodeAt(beside.getX(), beside.getY(), beside.getZ()), side)
                    || holdsToward(env.vanillaDiodeAt(beside), side)) {
                return true;
            }
        }
        return false;
    }

    /**
     * What a component with an input side wants to put out now. The input read is noted on the
     * node. An extender passes a live input and otherwise keeps the power its tick step holds; a
     * trigger keeps the power its tick step gave it; a locked repeater keeps what it has.
     */
    public static int desiredOutput(PowerEnvironment env, BlockPos pos, PowerEnvironment.Node node) {
        ComponentType type = node.type();
        Direction facing = node.facing();
        if (!type.hasInputSide() || facing == null) return node.power();

        int input = inputFrom(env, pos, facing, node);
        if (type == ComponentType.COMPARATOR) {
            input = Math.max(input, node.open(facing) ? clamp(env.analogOutput(facing)) : 0);
        }
        node.noteInput(input);

        return switch (type) {
            case REPEATER, DOUBLE_REPEATER -> isSignalLocked(env, pos, node) ? node.power() : input > 0 ? 15 : 0;
            case RETAINING_REPEATER, DOUBLE_RETAINING_REPEATER -> isSignalLocked(env, pos, node) ? node.power() : input;
            case COMPARATOR -> comparatorOutput(node.mode(), input, sideInput(env, pos, node));
            case TORCH -> input > 0 ? 0 : 15;
            case CONTROLLER -> clamp(node.controller().answer(input));
            case TRANSFORMER -> TransformerRule.answer(input, node.transformer());
            // A live input passes straight through; once it is gone the tick step holds and drops it.
            case EXTENDER -> input > 0 ? input : node.power();
            default -> node.power();
        };
    }

    private static int sideInput(PowerEnvironment env, BlockPos pos, PowerEnvironment.Node node) {
        int best = 0;
        for (Direction side : lockSides(node.facing())) {
            best = Math.max(best, inputFrom(env, pos, side, node));
        }
        env.setQueryPosition(pos);
        return best;
    }

    private static int comparatorOutput(@Nullable ComparatorMode mode, int rear, int side) {
        if (mode == ComparatorMode.SUBTRACT) return Math.max(0, rear - side);
        return rear >= side ? rear : 0;
    }

    /**
     * The level a wire settles toward: its own supply, or the strongest neighbour putting out into
     * it after the hop, whichever is higher.
     */
    public static int wireTarget(PowerEnvironment env, BlockPos pos, int supply, PowerEnvironment.Node node) {
        int best = clamp(supply);
        for (Direction side : Direction.values()) {
            if (best >= 15) break;
            if (!node.open(side)) continue;
            BlockPos beside = pos.relative(side);
            PowerEnvironment.Node other = env.nodeAt(beside.getX(), beside.getY(), beside.getZ());
            if (other == null || !emitsToward(other, side.getOpposite())) continue;
            best = Math.max(best, afterHop(node.type(), other.type(), clamp(other.power())));
        }
        return best;
    }

    /**
     * The priority a delayed change is scheduled with, as vanilla's diodes pick it: a repeater
     * feeding another diode side-on goes first, one turning off next; a comparator feeding a
     * diode goes before the rest.
     */
    public static TickPriority tickPriority(PowerEnvironment env, BlockPos pos, PowerEnvironment.Node node) {
        ComponentType type = node.type();
        Direction facing = node.facing();
        if (!type.isDiode() || facing == null) return TickPriority.NORMAL;
        BlockPos front = pos.relative(facing.getOpposite());
        PowerEnvironment.Node ahead = env.nodeAt(front.getX(), front.getY(), front.getZ());
        boolean feedsDiode = ahead != null && ahead.type().isDiode() && ahead.facing() != facing;
        if (type == ComponentType.COMPARATOR) return feedsDiode ? TickPriority.HIGH : TickPriority.NORMAL;
        if (feedsDiode) return TickPriority.EXTREMELY_HIGH;
        return node.power() > 0 ? TickPriority.VERY_HIGH : TickPriority.HIGH;
    }
}
