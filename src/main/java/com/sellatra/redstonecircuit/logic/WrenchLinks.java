package com.sellatra.redstonecircuit.logic;

import com.sellatra.redstonecircuit.data.ConnectionState;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.data.Slot;
import com.sellatra.redstonecircuit.network.HostSync;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

/**
 * What the wrench does to components standing in the world: the line between two neighbouring hosts steps
 * through automatic, locked and cut, and a clear gives a component back to the automatic wiring.
 *
 * <p>The world twin of {@link CarriedTool#link} and {@link CarriedTool#clear}, which work the same way on a
 * carried host index. Stateless.
 */
public final class WrenchLinks {

    /** What one wrench action did. */
    public enum Result {
        /** The line is locked: it is kept, and every other side of a locked component is cut. */
        LINKED_ON(true),
        /** The line is cut. */
        LINKED_OFF(true),
        /** The line is back to automatic. */
        LINKED_AUTO(true),
        /** Every override on the component was dropped. */
        CLEARED(true),
        /** There is no component where the line starts. */
        NO_COMPONENT(false),
        /** The two positions are not neighbours. */
        NOT_ADJACENT(false);

        private final boolean acted;

        Result(boolean acted) { this.acted = acted; }

        /** Whether anything changed. */
        public boolean acted() { return acted; }

        /** The result for a line now in {@code state}. */
        static Result linked(ConnectionState state) {
            return switch (state) {
                case ON -> LINKED_ON;
                case OFF -> LINKED_OFF;
                case AUTO -> LINKED_AUTO;
            };
        }
    }

    private WrenchLinks() {}

    /**
     * Advance the state of the line from {@code from} to its neighbour {@code to}. The near end is always
     * pinned; the far end takes the same state on the opposite side when it holds a component.
     */
    public static Result link(ServerLevel level, BlockPos from, BlockPos to) {
        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        Slot near = store.slotAt(from);
        if (near == null) return Result.NO_COMPONENT;
        Optional<Direction> side = directionBetween(from, to);
        if (side.isEmpty()) return Result.NOT_ADJACENT;

        Direction direction = side.get();
        ConnectionState after = next(stateOf(near, direction));
        near.setConnection(direction, after);
        changed(level, store, from, near);

        Slot far = store.slotAt(to);
        if (far != null) {
            far.setConnection(direction.getOpposite(), after);
            changed(level, store, to, far);
        }
        return Result.linked(after);
    }

    /** Drop every override on the component at {@code pos}. */
    public static Result clear(ServerLevel level, BlockPos pos) {
        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        Slot slot = store.slotAt(pos);
        if (slot == null) return Result.NO_COMPONENT;
        slot.clearConnections();
        changed(level, store, pos, slot);
        return Result.CLEARED;
    }

    /** The component's name for messages and logs, with its facing when it has one to turn. */
    public static String describe(Slot slot) {
        String name = slot.type.name().toLowerCase(Locale.ROOT);
        return RotationRod.hasDirection(slot.type) && slot.facing != null
                ? name + " facing " + slot.facing.getName() : name;
    }

    /** What the wrench has set on one side of a component. */
    public static ConnectionState stateOf(Slot slot, Direction side) {
        if (slot.forcedOn.contains(side)) return ConnectionState.ON;
        if (slot.forcedOff.contains(side)) return ConnectionState.OFF;
        return ConnectionState.AUTO;
    }

    /** The state one more click gives: automatic, then locked, then cut, then automatic again. */
    public static ConnectionState next(ConnectionState state) {
        return switch (state) {
            case AUTO -> ConnectionState.ON;
            case ON -> ConnectionState.OFF;
            case OFF -> ConnectionState.AUTO;
        };
    }

    /** The side of {@code from} that {@code to} lies on, if they are neighbours. */
    public static Optional<Direction> directionBetween(BlockPos from, BlockPos to) {
        return CarriedTool.localDirectionBetween(from, to);
    }

    /** A stored slot changed its lines: save it, re-solve around it and show it. */
    private static void changed(ServerLevel level, InnerRedstoneStore store, BlockPos pos, Slot slot) {
        store.markDirty();
        InnerRedstoneNetwork.notifyOutputChanged(level, pos);
        HostSync.broadcast(level, pos, slot);
    }
}
