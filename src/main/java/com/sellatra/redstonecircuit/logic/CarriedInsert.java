package com.sellatra.redstonecircuit.logic;

import com.sellatra.redstonecircuit.carrier.CarriedHost;
import com.sellatra.redstonecircuit.carrier.CarriedHostIndex;
import com.sellatra.redstonecircuit.carrier.CarrierId;
import com.sellatra.redstonecircuit.data.ComponentType;
import com.sellatra.redstonecircuit.data.Slot;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

/**
 * Decides whether an interaction with a carried host inserts a component, retrieves one, or is refused, and applies
 * the edit to the carried host index.
 */
public final class CarriedInsert {

    /** What the interaction did. */
    public enum Action {
        /** A component was put in — the held item is consumed. */
        INSERT(true),
        /** The component came back out — the slot is now free. */
        RETRIEVE(true),
        /**
         * No carried host exists at the coordinate.
         */
        REFUSED_POSITION(false),
        /** The host holds nothing to take out. */
        NOTHING_TO_RETRIEVE(false),
        /** A plain right-click belongs to the block itself. */
        NOT_SNEAKING(false),
        /**
         * The held item is not a redstone component.
         */
        NOT_A_COMPONENT(false),
        /** The block cannot host a component: transparent, a workstation, or not a full cube. */
        NOT_A_HOST(false),
        /** No face of the host was read, so no direction is ever made up for it. */
        REFUSED_DIRECTION(false),
        /** The host already holds a component. */
        BLOCKED(false);

        private final boolean acted;

        /**
         * Only INSERT and RETRIEVE are built with acted set.
         */
        Action(boolean acted) {this.acted = acted;}

        /** Whether anything changed. */
        public boolean acted() {return acted;}

        /** Whether the held component is used up by the interaction. */
        public boolean consumesItem() {return this == INSERT;}

        /** A short sentence describing the action. */
        public String describe() {
            // A switch expression over the enum must be exhaustive, so a new constant needs its
            // own case here.
            return switch (this) {
                case INSERT -> "insert";
                case RETRIEVE -> "retrieve";
                case REFUSED_POSITION -> "refused: no carried host at this coordinate";
                case NOTHING_TO_RETRIEVE -> "refused: the carried host holds nothing to take out";
                case NOT_SNEAKING -> "refused: not sneaking (plain right-click is the block's own)";
                case NOT_A_COMPONENT -> "refused: the held item is not a redstone component";
                case NOT_A_HOST -> "refused: this block cannot host a component (transparent, a workstation, or not a full cube)";
                case REFUSED_DIRECTION -> "refused: the click carried no face to read from";
                case BLOCKED -> "refused: the carried host already holds a component";
            };
        }
    }

    private CarriedInsert() {}

    /**
     * Applies the action {@link #preview} decides to the carried host index, and returns it. Only an insert or a
     * retrieval touches the index.
     */
    public static Action apply(CarriedHostIndex index,
                               CarrierId carrier,
                               BlockPos localPos,
                               boolean hostAcceptsComponent,
                               @Nullable Direction localFace,
                               boolean sneaking,
                               @Nullable ComponentType held,
                               boolean replaceExisting) {
        // The host is looked up once. Its absence alone makes the action REFUSED_POSITION.
        CarriedHost host = CarriedTool.hostAt(index, carrier, localPos);
        Action action = preview(host != null,
                hostAcceptsComponent,
                host == null ? null : host.slot(),
                localFace,
                sneaking,
                held,
                replaceExisting);
        // The removed slot is not handed back. Read slotOf beforehand if the component is needed.
        if (action == Action.RETRIEVE) {
            index.updateSlot(carrier, localPos, null);
        } else if (action == Action.INSERT && held != null) {
            // Insertion starts at the type's initial power and faces the clicked face in
            // carrier-local coordinates. With replaceExisting set, any old slot is overwritten.
            Slot slot = new Slot(held);
            slot.power = held.initialPower();
            slot.facing = localFace;
            index.updateSlot(carrier, localPos, slot);
        }
        return action;
    }

    public static Action apply(CarriedHostIndex index,
                               CarrierId carrier,
                               BlockPos localPos,
                               @Nullable Direction localFace,
                               boolean sneaking,
                               @Nullable ComponentType held,
                               boolean replaceExisting) {
        // This overload treats every host as accepting components.
        return apply(index, carrier, localPos, true, localFace, sneaking, held, replaceExisting);
    }

    /** The local positions whose component a retrieval removed. */
    public static List<BlockPos> removalNotice(@Nullable Action action, @Nullable BlockPos localPos) {
        // The position is copied with immutable(), so a mutable position passed in cannot alter
        // the list later.
        return action == Action.RETRIEVE && localPos != null ? List.of(localPos.immutable()) : List.of();
    }

    /** Decides the action without touching the store. */
    public static Action preview(boolean hostExists,
                                 boolean hostAcceptsComponent,
                                 @Nullable Slot slot,
                                 @Nullable Direction localFace,
                                 boolean sneaking,
                                 @Nullable ComponentType held,
                                 boolean replaceExisting) {
        // The order decides which refusal is reported. An empty hand retrieves before host
        // acceptance or the face is checked, so retrieval needs neither.
        if (!hostExists) return Action.REFUSED_POSITION;
        if (!sneaking) return Action.NOT_SNEAKING;
        if (held == null) return slot == null ? Action.NOTHING_TO_RETRIEVE : Action.RETRIEVE;
        if (!hostAcceptsComponent) return Action.NOT_A_HOST;
        if (localFace == null) return Action.REFUSED_DIRECTION;
        // replaceExisting lets an insert overwrite an occupied host.
        if (slot != null && !replaceExisting) return Action.BLOCKED;
        return Action.INSERT;
    }

    /** {@link #preview} for a host that accepts components. */
    public static Action preview(boolean hostExists,
                                 @Nullable Slot slot,
                                 @Nullable Direction localFace,
                                 boolean sneaking,
                                 @Nullable ComponentType held,
                                 boolean replaceExisting) {
        return preview(hostExists, true, slot, localFace, sneaking, held, replaceExisting);
    }

    /**
     * Whether a click with a component in hand would act on an existing, empty host.
     */
    public static boolean wouldInsert(boolean hostAcceptsComponent,
                                      @Nullable Direction localFace,
                                      boolean sneaking,
                                      @Nullable ComponentType held,
                                      boolean replaceExisting) {
        // The slot passed is null, so BLOCKED and RETRIEVE cannot occur. acted() is therefore true
        // only for INSERT.
        return preview(true, hostAcceptsComponent, null, localFace, sneaking, held, replaceExisting).acted();
    }

    /** {@link #wouldInsert(boolean, Direction, boolean, ComponentType, boolean)} for a host already judged acceptable. */
    public static boolean wouldInsert(@Nullable Direction localFace,
                                      boolean sneaking,
                                      @Nullable ComponentType held,
                                      boolean replaceExisting) {
        return wouldInsert(true, localFace, sneaking, held, replaceExisting);
    }

    /** The component held by the carried host at {@code localPos}, if any. */
    @Nullable
    public static Slot slotOf(CarriedHostIndex index, CarrierId carrier, BlockPos localPos) {
        CarriedHost host = CarriedTool.hostAt(index, carrier, localPos);
        return host == null ? null : host.slot();
    }
}
