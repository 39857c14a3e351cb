package com.sellatra.redstonecircuit.logic;

/**
 * The transformer's output band and the value it answers with.
 */
public final class TransformerRule {
    public static final int MIN = 1;
    public static final int MAX = 15;
    /** Default output level. */
    public static final int DEFAULT = 15;

    private TransformerRule() {
    }

    /** Whether {@code value} is a level the device can hold. */
    public static boolean isOutput(int value) {
        return value >= MIN && value <= MAX;
    }

    /** {@code value} clamped into the output band. */
    public static int clamp(int value) {
        return Math.max(MIN, Math.min(MAX, value));
    }

    /**
     * The clamped {@code output} while the input is live, 0 otherwise.
     */
    public static int answer(int input, int output) {
        // MIN is 1, so a live input never answers 0: answer(3, 0) gives 1. answer(0, 15) and any
        // negative input give 0.
        return input > 0 ? clamp(output) : 0;
    }
}
