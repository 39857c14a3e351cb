/*
 * Presents one stored slot as a carrier-network node. Each getter reads a field of that same slot
 * and each setter writes into it, so changes made through the node show up on the slot directly.
 */
package com.sellatra.redstonecircuit.logic;

import com.sellatra.redstonecircuit.data.ComparatorMode;
import com.sellatra.redstonecircuit.data.ComponentType;
import com.sellatra.redstonecircuit.data.Slot;

import net.minecraft.core.Direction;

/** A node over a slot; writes go straight to the slot in hand. */
public record SlotNode(Slot slot) implements CarrierLightNetwork.CarrierNode {

    public static SlotNode of(Slot slot) {
        return new SlotNode(slot);
    }

    @Override public ComponentType type() { return slot.type; }
    @Override public int power() { return slot.power; }
    /**
     * Power goes through PowerSolver.clamp before it is stored, so a value set through this node
     * is always in the solver's range.
     */
    @Override public void setPower(int power) { slot.power = PowerSolver.clamp(power); }
    @Override public Direction facing() { return slot.facing; }
    @Override public ComparatorMode mode() { return slot.mode; }
    @Override public ControllerRule.Setting controller() { return slot.controller; }
    @Override public int transformer() { return slot.transformer; }
    @Override public void noteInput(int input) { slot.lastInput = input; }
    @Override public boolean open(Direction direction) { return slot.isOpen(direction); }
}
