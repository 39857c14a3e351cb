package com.sellatra.redstonecircuit.logic;

import com.sellatra.redstonecircuit.carrier.CarriedHost;
import com.sellatra.redstonecircuit.carrier.CarriedHostIndex;
import com.sellatra.redstonecircuit.carrier.CarrierId;
import com.sellatra.redstonecircuit.data.ComparatorMode;
import com.sellatra.redstonecircuit.data.ComponentType;
import com.sellatra.redstonecircuit.data.Slot;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * Changing a carried component from the outside with a bare hand.
 *
 * ### What each component takes
 *
 * |Component|Bare hand|
 * |--|--|
 * |lever|toggle power|
 * |button|refused - its release cannot be scheduled at a moving position|
 * |repeater|step the delay up, wrapping at four|
 * |comparator|flip between compare and subtract|
 *
 * Anything else is refused.
 *
 * Stateless.
 */
public final class CarriedSwitch {

    /** What the bare-hand use turned out to be. */
    public enum Action {
        /** A lever was thrown on. */
        ENGAGED(true),
        /** A lever was thrown off. */
        RELEASED(true),
        /** A repeater's delay or a comparator's mode changed. */
        ADJUSTED(true),
        /** There was no carried host at that coordinate. */
        REFUSED_POSITION(false),
        /** The carried host holds no component. */
        NOTHING_THERE(false),
        /** The component here has no bare-hand action. */
        NOT_WORKABLE(false),
        /** A button was struck, but its release cannot be scheduled on a moving block. */
        BUTTON_NEEDS_A_STABLE_POSITION(false);

        /**
         * False for every refusal, so callers can test for a change without listing the refusal
         * constants.
         */
        private final boolean acted;

        Action(boolean acted) { this.acted = acted; }

        /** Whether anything changed. */
        public boolean acted() { return acted; }

        /** What it says back to the player. */
        public String describe() {
            // An exhaustive switch over the enum, so adding a constant without a message here
            // fails to compile.
            return switch (this) {
                case ENGAGED -> "engaged";
                case RELEASED -> "released";
                case ADJUSTED -> "adjusted";
                case REFUSED_POSITION -> "refused: no carried host at this coordinate";
                case NOTHING_THERE -> "refused: the carried host holds nothing to work";
                case NOT_WORKABLE -> "refused: the component inside has no bare-hand action";
                case BUTTON_NEEDS_A_STABLE_POSITION -> "refused: a button's release has to be scheduled at a position that does not move, and a carried block's moves with the machine";
            };
        }
    }

    private CarriedSwitch() {}

    /**
     * Whether this type is one of the components a bare hand is meant for.
     */
    public static boolean isWorkable(ComponentType type) {
        // CONTROLLER, TRANSFORMER, CLOCK and EXTENDER count as workable here, but apply() answers
        // NOT_WORKABLE for them.
        return type == ComponentType.LEVER
                || type == ComponentType.BUTTON
                || type.isRepeater()
                || type == ComponentType.COMPARATOR
                || type == ComponentType.CONTROLLER
                || type == ComponentType.TRANSFORMER
                || type == ComponentType.CLOCK
                || type == ComponentType.EXTENDER;
    }

    /**
     * Work the component at one local coordinate and hand the changed
     * slot back to the index.
     *
     * @param index   the index
     * @param carrier the structure's identity
     * @param localPos structure-local position
     * @return what happened
     */
    public static Action apply(@Nullable CarriedHostIndex index, @Nullable CarrierId carrier,
            @Nullable BlockPos localPos) {
        CarriedHost host = CarriedTool.hostAt(index, carrier, localPos);
        // hostAt answers null for a null index, carrier or position, so every branch below may
        // call index.updateSlot without its own null check.
        if (host == null) return Action.REFUSED_POSITION;
        Slot slot = host.slot();
        if (slot == null) return Action.NOTHING_THERE;
        switch (slot.type) {
            case LEVER -> {
                // The slot is changed in place and then handed back to the index; without
                // updateSlot the change is not passed on to the index.
                slot.powered = !slot.powered;
                // Power follows the new state: 15 when thrown on, 0 when thrown off.
                slot.power = slot.powered ? 15 : 0;
                index.updateSlot(carrier, localPos, slot);
                return slot.powered ? Action.ENGAGED : Action.RELEASED;
            }
            case BUTTON -> {
                return Action.BUTTON_NEEDS_A_STABLE_POSITION;
            }
            case REPEATER, RETAINING_REPEATER, DOUBLE_REPEATER, DOUBLE_RETAINING_REPEATER -> {
                // Cycles 1, 2, 3, 4, 1. Any delay of 4 or more wraps to 1, and a delay of 0
                // becomes 1.
                slot.delay = slot.delay >= 4 ? 1 : slot.delay + 1;
                index.updateSlot(carrier, localPos, slot);
                return Action.ADJUSTED;
            }
            case COMPARATOR -> {
                // Anything that is not SUBTRACT, null included, becomes SUBTRACT, so the first use
                // on an unset mode subtracts.
                slot.mode = (slot.mode == ComparatorMode.SUBTRACT)
                        ? ComparatorMode.COMPARE : ComparatorMode.SUBTRACT;
                index.updateSlot(carrier, localPos, slot);
                return Action.ADJUSTED;
            }
            default -> {
                return Action.NOT_WORKABLE;
            }
        }
    }

    /**
     * Whether the component at this coordinate is workable by hand here;
     * buttons are excluded because a carried one cannot be pressed.
     */
    public static boolean workable(@Nullable CarriedHostIndex index, @Nullable CarrierId carrier,
            @Nullable BlockPos localPos) {
        CarriedHost host = CarriedTool.hostAt(index, carrier, localPos);
        if (host == null || host.slot() == null) return false;
        ComponentType type = host.slot().type;
        // A button passes isWorkable but is taken out here, to match apply(), which always refuses
        // it.
        return isWorkable(type) && type != ComponentType.BUTTON;
    }
}
