package com.sellatra.redstonecircuit.data;

/**
 * Every kind of component a host block can hold.
 */
public enum ComponentType {
    DUST,
    SUPERCONDUCTOR,
    REPEATER,
    RETAINING_REPEATER,
    DOUBLE_REPEATER,
    DOUBLE_RETAINING_REPEATER,
    COMPARATOR,
    TORCH,
    LEVER,
    BUTTON,
    PRESSURE_PLATE,
    CONTROLLER,
    TRANSFORMER,
    CLOCK,
    EXTENDER,
    SYNC_TORCH,
    TRIGGER;

    /** Dust and superconductor: carry a signal to every connected side. */
    public boolean isWire() {
        return this == DUST || this == SUPERCONDUCTOR;
    }

    /** Strength lost per wire hop: dust loses one, the superconductor none. Not a wire: 0. */
    public int hopCost() {
        return this == DUST ? 1 : 0;
    }

    /** The four repeaters. */
    public boolean isRepeater() {
        return this == REPEATER || this == RETAINING_REPEATER
                || this == DOUBLE_REPEATER || this == DOUBLE_RETAINING_REPEATER;
    }

    /** Repeaters and the comparator: one input side, one output side opposite it. */
    public boolean isDiode() {
        return isRepeater() || this == COMPARATOR;
    }

    /** Components whose output the solver works out from what they read. */
    public boolean hasInputSide() {
        return isDiode() || this == TORCH || this == CONTROLLER || this == TRANSFORMER
                || this == EXTENDER || this == TRIGGER;
    }

    /** Driven by game time rather than by a signal. */
    public boolean isTimeDriven() {
        return this == CLOCK;
    }

    /** Driven by its sync group rather than by its own solve. */
    public boolean isGroupDriven() {
        return this == SYNC_TORCH;
    }

    /**
     * Game ticks between a changed input and the output following it; {@code delay} is a repeater's
     * 1..4 setting. 0 means the component switches at once.
     */
    public int delayTicks(int delay) {
        int steps = Math.max(1, Math.min(4, delay));
        return switch (this) {
            case REPEATER, RETAINING_REPEATER -> steps * 2;
            case DOUBLE_REPEATER, DOUBLE_RETAINING_REPEATER -> steps * 4;
            case COMPARATOR, TORCH -> 2;
            default -> 0;
        };
    }

    /** What a freshly inserted component puts out: a torch starts lit, everything else dark. */
    public int initialPower() {
        return this == TORCH ? 15 : 0;
    }
}
