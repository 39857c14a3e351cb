package com.sellatra.redstonecircuit.carrier;

import com.sellatra.redstonecircuit.HostRules;
import com.sellatra.redstonecircuit.RCRegistry;
import com.sellatra.redstonecircuit.item.FrequencyTunerItem;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * What a click on a carried host means, read from what the hand holds and whether the player sneaks.
 */
public final class CarrierGesture {

    /** The kinds of gesture a carried host answers to. */
    public enum Kind {
        /** A sneaking click with a component (insert) or with an empty hand (retrieve). */
        PLACEMENT,
        /** The wrench: pick, link, clear. */
        WRENCH,
        /** The rotation rod: turn the component. */
        ROD,
        /** A plain click with an empty hand: work a lever, repeater or comparator. */
        SWITCH,
        /** The frequency tuner, which goes its own way. */
        TUNER,
        /** Anything else: not the carrier layer's. */
        NONE
    }

    /** What one hand holds, as far as the carrier layer cares. */
    public record Hold(boolean wrench, boolean rod, boolean component, boolean tuner, boolean empty) {
        public static Hold of(@Nullable ItemStack stack) {
            if (stack == null || stack.isEmpty()) {
                return new Hold(false, false, false, false, true);
            }
            return new Hold(RCRegistry.isWrench(stack), RCRegistry.isRotationRod(stack),
                    HostRules.componentFor(stack) != null, stack.getItem() instanceof FrequencyTunerItem, false);
        }
    }

    private CarrierGesture() {}

    /** The gesture a click with {@code hold} makes; the tools win over a component. */
    public static Kind classify(Hold hold, boolean sneaking) {
        if (hold == null) return Kind.NONE;
        if (hold.wrench()) return Kind.WRENCH;
        if (hold.rod()) return Kind.ROD;
        if (hold.tuner()) return Kind.TUNER;
        if (hold.component()) return Kind.PLACEMENT;
        if (hold.empty()) return sneaking ? Kind.PLACEMENT : Kind.SWITCH;
        return Kind.NONE;
    }
}
