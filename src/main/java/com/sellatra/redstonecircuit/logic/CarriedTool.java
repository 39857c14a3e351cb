package com.sellatra.redstonecircuit.logic;

import com.sellatra.redstonecircuit.carrier.CarriedHost;
import com.sellatra.redstonecircuit.carrier.CarriedHostIndex;
import com.sellatra.redstonecircuit.carrier.CarrierId;
import com.sellatra.redstonecircuit.data.ConnectionState;
import com.sellatra.redstonecircuit.data.HostEntry;
import com.sellatra.redstonecircuit.data.Slot;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

/**
 * What the wrench and the rotation rod do to a carried host.
 *
 * Every tool here hands the changed slot back to the {@link CarriedHostIndex}
 * that owns the structure.
 *
 * Stateless; refusals are data.
 */
public final class CarriedTool {

    /** What one hand action did. */
    public sealed interface Action permits Action.Selected, Action.Linked, Action.Cleared,
            Action.AlreadyClear, Action.Turned, Action.NoComponent, Action.NoPick, Action.PickedElsewhere,
            Action.CrossLinked, Action.CrossFarEndEmpty, Action.NoDirection, Action.NotAdjacent,
            Action.FarEndEmpty, Action.LockedOutside, Action.LockedInside {

        /** Where it happened. */
        CarrierId carrier();

        /** The local coordinate it was aimed at. */
        BlockPos localPos();

        /** What it says back to the player. */
        String describe();

        /** The reference was recorded. */
        record Selected(CarrierId carrier, BlockPos localPos, String component) implements Action {
            @Override public String describe() { return "select " + component + " at local=" + localPos.toShortString(); }
        }

        /** One direction's state advanced within the structure, on both ends. */
        record Linked(CarrierId carrier, BlockPos localPos, BlockPos towards, Direction localSide, ConnectionState state) implements Action {
            @Override public String describe() {
                // localPos.relative(localSide) is the same coordinate as towards, because link()
                // builds this only for neighbours.
                return "link local=" + localPos.toShortString() + " side=" + localSide.getName()
                        + " -> " + localPos.relative(localSide).toShortString() + " state=" + state;
            }
        }

        /** Every link through one host was severed. */
        record Cleared(CarrierId carrier, BlockPos localPos) implements Action {
            @Override public String describe() { return "clear local=" + localPos.toShortString(); }
        }

        /** {@link #clearChecked} found nothing to take. Nothing was touched. */
        record AlreadyClear(CarrierId carrier, BlockPos localPos) implements Action {
            @Override public String describe() {
                return "link refused: this is the block that was picked (there was nothing left to clear), and a line runs between TWO neighbouring blocks - shift-right-click the one beside it";
            }
        }

        /** The rotation rod advanced the facing. */
        record Turned(CarrierId carrier, BlockPos localPos, Direction localFacing) implements Action {
            @Override public String describe() { return "rod local=" + localPos.toShortString() + " -> " + localFacing.getName(); }
        }

        /** There was no component here. */
        record NoComponent(CarrierId carrier, BlockPos localPos, String tool) implements Action {
            @Override public String describe() { return tool + " refused: no component at local=" + localPos.toShortString(); }
        }

        /** Shift-use with no reference picked. */
        record NoPick(CarrierId carrier, BlockPos localPos) implements Action {
            @Override public String describe() {
                return "link refused: nothing picked yet, at local=" + localPos.toShortString();
            }
        }

        /** The endpoints were picked on different structures. */
        record PickedElsewhere(CarrierId carrier, BlockPos localPos, CarrierId pickedCarrier,
                               BlockPos pickedLocalPos, boolean worldAdjacent,
                               BlockPos pickedWorld, BlockPos clickWorld) implements Action {
            /**
             * pickedWorld and clickWorld are not read here, so the zero coordinates linkFrom
             * passes never show up in the message.
             */
            @Override public String describe() {
                return "link refused: the pick is in ANOTHER structure (" + pickedCarrier.shortId()
                        + " local=" + pickedLocalPos.toShortString()
                        + ", this click is on " + carrier.shortId()
                        + " local=" + localPos.toShortString() + ")"
                        + (worldAdjacent
                        ? " and the two blocks ARE neighbours where they stand, so they look like one machine: they have to be part of ONE structure for the wrench to route between them"
                        : " and the two blocks are not neighbours anywhere either, so there is nothing to route between them");
            }
        }

        /** A line across two structures was pinned on both ends. */
        record CrossLinked(CarrierId carrier, BlockPos localPos, CarrierId farCarrier, BlockPos farLocalPos,
                           Direction localSide, Direction farLocalSide, ConnectionState state) implements Action {
            @Override public String describe() {
                return "link ACROSS STRUCTURES local=" + localPos.toShortString() + " side=" + localSide.getName()
                        + " <-> " + farCarrier.shortId() + " local=" + farLocalPos.toShortString()
                        + " side=" + farLocalSide.getName() + " state=" + state;
            }
        }

        /** A line across two structures whose far end holds no component; only the near end was pinned. */
        record CrossFarEndEmpty(CarrierId carrier, BlockPos localPos, CarrierId farCarrier, BlockPos farLocalPos,
                                Direction localSide, ConnectionState state) implements Action {
            @Override public String describe() {
                return "link ACROSS STRUCTURES local=" + localPos.toShortString() + " side=" + localSide.getName()
                        + " -> " + farCarrier.shortId() + " local=" + farLocalPos.toShortString()
                        + ": the far end holds no component, so only this end is pinned";
            }
        }

        /** The component here has no facing to turn. */
        record NoDirection(CarrierId carrier, BlockPos localPos) implements Action {
            @Override public String describe() {
                return "rod refused: no orientation at local=" + localPos.toShortString();
            }
        }

        /** The two coordinates are not neighbours inside the structure. */
        record NotAdjacent(CarrierId carrier, BlockPos localPos, BlockPos towards) implements Action {
            @Override public String describe() {
                return "link refused: local=" + localPos.toShortString() + " and " + towards.toShortString()
                        + " are not neighbours inside the structure";
            }
        }

        /** The far end holds no component; only the near end was pinned. */
        record FarEndEmpty(CarrierId carrier, BlockPos localPos, BlockPos towards) implements Action {
            @Override public String describe() {
                return "link local=" + localPos.toShortString() + " side -> " + towards.toShortString()
                        + ": the far end holds no component, so only this end is pinned";
            }
        }

        /** The wrench pinned the near end of a line whose far end is a block outside any carrier. */
        record LockedOutside(CarrierId carrier, BlockPos localPos, Direction side,
                             ConnectionState state, BlockPos pickedWorld, BlockPos clickWorld) implements Action {
            @Override public String describe() {
                return "locked OUTSIDE the structure local=" + localPos.toShortString()
                        + " side=" + side.getName()
                        + " (world " + pickedWorld.toShortString() + " at " + clickWorld.toShortString()
                        + ") state=" + state
                        + ": no carrier owns that block and it holds no embedded component, so only this end is pinned and every other side is cut";
            }
        }

        /** The wrench pinned the near end of a line whose far end is a device inside this structure with no component of its own. */
        record LockedInside(CarrierId carrier, BlockPos localPos, Direction side,
                            ConnectionState state, BlockPos pickedLocal, BlockPos clickLocal) implements Action {
            @Override public String describe() {
                return "locked INSIDE the structure local=" + localPos.toShortString()
                        + " side=" + side.getName()
                        + " (local " + pickedLocal.toShortString() + " at " + clickLocal.toShortString() + ")"
                        + " state=" + state
                        + ": the far end is a device inside this structure with no component of its own, so only this end is pinned and every other side is cut";
            }
        }
    }

    private CarriedTool() {}

    /**
     * The host at a local coordinate **if it may be worked**: a host that
     * has already landed is not answered.
     *
     * @param index   the index
     * @param carrier the structure's identity
     * @param localPos structure-local position
     * @return the host, or null
     */
    public static @Nullable CarriedHost hostAt(CarriedHostIndex index, CarrierId carrier, BlockPos localPos) {
        // A null argument counts as "no host", so callers turn it into their own refusal instead
        // of throwing.
        if (index == null || carrier == null || localPos == null) return null;
        CarriedHost host = index.at(carrier, localPos);
        // A landed host is treated exactly like an empty coordinate: every tool here refuses it.
        return host == null || host.landed() ? null : host;
    }

    /**
     * The direction from a local coordinate to an adjacent one. Empty when
     * they are the same, or not next to each other at all.
     *
     * @param from local coordinate
     * @param to   local coordinate
     * @return the side {@code to} is on, if it is a neighbour
     */
    public static Optional<Direction> localDirectionBetween(BlockPos from, BlockPos to) {
        if (from == null || to == null) return Optional.empty();
        // A position is never its own neighbour, so equal coordinates fall through to empty, as do
        // diagonal or farther ones.
        for (Direction direction : Direction.values()) {
            if (from.relative(direction).equals(to)) return Optional.of(direction);
        }
        return Optional.empty();
    }

    /**
     * Record a component as the reference.
     *
     * @param index   the index
     * @param carrier the structure's identity
     * @param localPos structure-local position
     * @return what was selected
     */
    public static Action select(CarriedHostIndex index, CarrierId carrier, BlockPos localPos) {
        CarriedHost host = hostAt(index, carrier, localPos);
        // Refused when there is no host at all and when the host holds no slot.
        if (host == null || host.slot() == null) return new Action.NoComponent(carrier, localPos, "wrench");
        return new Action.Selected(carrier, localPos, WrenchLinks.describe(host.slot()));
    }

    /**
     * Advance the connection state on one side, towards the neighbour along it.
     *
     * The near end is always pinned; the far end takes the same state on the
     * opposite side when it holds a component.
     *
     * @param index     the index
     * @param carrier   the structure's identity
     * @param localPos  structure-local position
     * @param towards   the local coordinate the line runs to
     * @return what happened
     */
    public static Action link(CarriedHostIndex index, CarrierId carrier, BlockPos localPos, BlockPos towards) {
        CarriedHost near = hostAt(index, carrier, localPos);
        if (near == null || near.slot() == null) return new Action.NoComponent(carrier, localPos, "wrench");
        Optional<Direction> side = localDirectionBetween(localPos, towards);
        // Adjacency is checked before anything is written, so a refused link leaves both ends
        // untouched.
        if (side.isEmpty()) return new Action.NotAdjacent(carrier, localPos, towards);

        Direction direction = side.get();
        Slot first = near.slot();
        // The next state follows the near end's current state on that side; the far end's current
        // state is not read.
        ConnectionState after = WrenchLinks.next(WrenchLinks.stateOf(first, direction));
        // Pin the near end
        first.setConnection(direction, after);
        // The near end is written before the far end is looked up, so a FarEndEmpty result still
        // leaves the near end changed.
        index.updateSlot(carrier, localPos, first);

        // Pin the far end, if there is a component there.
        CarriedHost far = hostAt(index, carrier, towards);
        if (far == null || far.slot() == null) return new Action.FarEndEmpty(carrier, localPos, towards);

        Slot second = far.slot();
        // The far end stores the same state on the side facing back, for example EAST on the near
        // end and WEST on the far end, so both ends agree.
        second.setConnection(direction.getOpposite(), after);
        index.updateSlot(carrier, towards, second);
        return new Action.Linked(carrier, localPos, towards, direction, after);

    }

    /**
     * Take back every line running through one coordinate.
     *
     * @param index     the index
     * @param carrier   the structure's identity
     * @param localPos  structure-local position
     * @return what happened
     */
    public static Action clear(CarriedHostIndex index, CarrierId carrier, BlockPos localPos) {
        CarriedHost host = hostAt(index, carrier, localPos);
        if (host == null || host.slot() == null) return new Action.NoComponent(carrier, localPos, "wrench");
        Slot slot = host.slot();
        // Unlike clearChecked, this reports Cleared even when the slot had nothing to clear.
        slot.clearConnections();
        index.updateSlot(carrier, localPos, slot);
        return new Action.Cleared(carrier, localPos);
    }

    /**
     * Take back every line running through one coordinate, but refuse
     * with {@link Action.AlreadyClear} when the host has no forced
     * connections left to clear.
     *
     * @param index     the index
     * @param carrier   the structure's identity
     * @param localPos  structure-local position
     * @return what happened
     */
    public static Action clearChecked(CarriedHostIndex index, CarrierId carrier, BlockPos localPos) {
        CarriedHost host = hostAt(index, carrier, localPos);
        if (host == null || host.slot() == null) return new Action.NoComponent(carrier, localPos, "wrench");

        Slot slot = host.slot();
        // Only forcedOn and forcedOff count as something to clear. When both are empty the slot is
        // not rewritten.
        boolean hadOverrides = !slot.forcedOn.isEmpty() || !slot.forcedOff.isEmpty();
        if (!hadOverrides) return new Action.AlreadyClear(carrier, localPos);

        slot.clearConnections();
        index.updateSlot(carrier, localPos, slot);
        return new Action.Cleared(carrier, localPos);
    }

    /**
     * Shift-use on a component: route the stored selection to this one,
     * within the structure. Both ends have to be the same structure.
     *
     * @param index     the index
     * @param carrier   the structure's identity
     * @param localPos  structure-local position
     * @param picked    whether there is a reference
     * @param pickedCarrier the carrier that picked it
     * @param pickedLocalPos  structure-local coordinate of the picked block.
     * @param worldAdjacent whether the two blocks are neighbours as they stand - for the refusal message only
     * @return what happened
     */
    public static Action linkFrom(
            @Nullable CarriedHostIndex index, CarrierId carrier, BlockPos localPos, boolean picked,
            @Nullable CarrierId pickedCarrier, @Nullable BlockPos pickedLocalPos, boolean worldAdjacent) {
        if (!picked || pickedCarrier == null || pickedLocalPos == null) {
            return new Action.NoPick(carrier, localPos);
        }

        // Both ends have to be on the same carrier. Local coordinates from two structures cannot
        // be compared, even when the blocks touch in the world.
        if (!pickedCarrier.equals(carrier)) {
            // This path has no world coordinates, so BlockPos.ZERO fills both world fields.
            return new Action.PickedElsewhere(carrier, localPos, pickedCarrier, pickedLocalPos, worldAdjacent, BlockPos.ZERO, BlockPos.ZERO);
        }

        // The picked block is the near end and the clicked block is the far end, so the side is
        // taken from the pick towards the click. Clicking the picked block itself comes back as
        // NotAdjacent.
        return link(index, carrier, pickedLocalPos, localPos);
    }

    /**
     * The connection state one component holds on the side towards
     * a coordinate.
     *
     * @param index  the index
     * @param carrier the structure's identity
     * @param localPos  structure-local position
     * @param towards local coordinate
     * @return the state, or null when there is no component or the coordinate is not a neighbour
     */
    public static @Nullable ConnectionState stateTowards(
            CarriedHostIndex index, CarrierId carrier, BlockPos localPos, BlockPos towards) {
        CarriedHost host = hostAt(index, carrier, localPos);
        Optional<Direction> side = localDirectionBetween(localPos, towards);
        // Both the host and the adjacency are checked before the state is read. A missing host and
        // a non-neighbour both give null.
        if (host == null || host.slot() == null || side.isEmpty()) return null;
        return WrenchLinks.stateOf(host.slot(), side.get());
    }

    /**
     * Spin one component's facing.
     *
     * @param index   the index
     * @param carrier the structure's identity
     * @param localPos  structure-local position
     * @return what happened
     */
    public static Action turn(CarriedHostIndex index, CarrierId carrier, BlockPos localPos) {
        CarriedHost host = hostAt(index, carrier, localPos);
        if (host == null || host.slot() == null) return new Action.NoComponent(carrier, localPos, "rod");
        Slot slot = host.slot();
        // The type is checked before the facing is touched, so a component with no orientation
        // keeps its facing unchanged.
        if (!RotationRod.hasDirection(slot.type)) return new Action.NoDirection(carrier, localPos);
        slot.facing = RotationRod.nextFacing(slot.facing);
        index.updateSlot(carrier, localPos, slot);
        return new Action.Turned(carrier, localPos, slot.facing);
    }

    /**
     * A detached copy of the component here. No live state.
     *
     * @param index   the index
     * @param carrier the structure's identity
     * @param localPos  structure-local position
     * @return a detached entry, or null
     */
    public static @Nullable HostEntry entryOf(CarriedHostIndex index, CarrierId carrier, BlockPos localPos) {
        CarriedHost host = hostAt(index, carrier, localPos);
        // The position is made immutable so the entry does not share a mutable BlockPos the caller
        // may go on changing.
        return host == null || host.slot() == null ? null : new HostEntry(localPos.immutable(), host.slot().copy());
    }
}
