package com.sellatra.redstonecircuit.client;

import com.sellatra.redstonecircuit.data.ComparatorMode;
import com.sellatra.redstonecircuit.data.ComponentType;
import com.sellatra.redstonecircuit.data.Slot;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * The inner component of one slot, reduced to the comparable state that drives its appearance.
 */
public record InnerComponentLine(
        ComponentType type,
        StateKind kind,
        int power,
        int delay,
        boolean subtrahend,
        boolean powered
) {
    /**
     * The shape family of a component, fixing which of the fields above are meaningful.
     *
     * <p>The mapping from {@link ComponentType} is an exhaustive {@code switch}, so a new component
     * type has to be given a family explicitly.
     */
    public enum StateKind {
        STRENGTH,
        REPEATER,
        COMPARATOR,
        TORCH,
        SWITCH,
        PLATE,
        CONTROLLER,
        TRANSFORMER,
        CLOCK,
        EXTENDER,
        SYNC_TORCH
    }

    /**
     * The inner-component view of a slot, or {@code null} if no component is placed.
     */
    @Nullable
    public static InnerComponentLine of(@Nullable Slot slot) {
        // An empty slot yields null rather than a line, and sameFieldsAs never matches null, so
        // emptying or filling a slot always counts as a change.
        if (slot == null || slot.type == null) {
            return null;
        }
        StateKind kind = switch (slot.type) {
            case DUST, SUPERCONDUCTOR -> StateKind.STRENGTH;
            case REPEATER, RETAINING_REPEATER, DOUBLE_REPEATER, DOUBLE_RETAINING_REPEATER -> StateKind.REPEATER;
            case COMPARATOR -> StateKind.COMPARATOR;
            // TRIGGER shares the TORCH family, so its description reads lit or unlit from power.
            case TORCH, TRIGGER -> StateKind.TORCH;
            case LEVER, BUTTON -> StateKind.SWITCH;
            case PRESSURE_PLATE -> StateKind.PLATE;
            case CONTROLLER -> StateKind.CONTROLLER;
            case TRANSFORMER -> StateKind.TRANSFORMER;
            case CLOCK -> StateKind.CLOCK;
            case EXTENDER -> StateKind.EXTENDER;
            case SYNC_TORCH -> StateKind.SYNC_TORCH;
        };
        return new InnerComponentLine(
                slot.type,
                kind,
                slot.power,
                slot.delay,
                slot.mode == ComparatorMode.SUBTRACT,
                slot.powered
        );
    }

    /**
     * Whether the component is currently outputting a signal.
     */
    public boolean hasOutput() {
        // Zero or negative power counts as no output.
        return power > 0;
    }

    /**
     * A one-line description of the component and its state.
     */
    public String describe() {
        return switch (kind) {
            case STRENGTH -> type + " out=" + power;
            case REPEATER -> type + " " + (hasOutput() ? "output" : "no output") + " delay=" + delay;
            case COMPARATOR ->
                    type + " " + (hasOutput() ? "output" : "no output") + " mode=" + (subtrahend ? "subtract" : "compare");
            case TORCH -> type + " " + (hasOutput() ? "lit" : "unlit");
            // Switches report the powered flag, not power, so a switch's power never changes its
            // description.
            case SWITCH -> type + " " + (powered ? "on" : "off");
            case PLATE -> type + " out=" + power;
            case CONTROLLER -> type + " " + (hasOutput() ? "output=" + power : "no output");
            case TRANSFORMER -> type + " " + (hasOutput() ? "output=" + power : "no output");
            case CLOCK -> type + " " + (hasOutput() ? "output=" + power : "no output");
            case EXTENDER -> type + " " + (hasOutput() ? "output=" + power : "no output");
            case SYNC_TORCH -> type + " " + (hasOutput() ? "lit" : "dark");
        };
    }

    /**
     * Whether every field matches {@code other}.
     */
    public boolean sameFieldsAs(@Nullable InnerComponentLine other) {
        return other != null
                && type == other.type
                && kind == other.kind
                && power == other.power
                && delay == other.delay
                && subtrahend == other.subtrahend
                && powered == other.powered;
    }

    public ComponentType requireType() {
        // The type is only null if the record was built directly, since of() never builds a line
        // for a slot without a type.
        return Objects.requireNonNull(type, "a line is only built for a slot that has a type");
    }
}
