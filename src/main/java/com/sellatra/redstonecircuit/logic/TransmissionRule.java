package com.sellatra.redstonecircuit.logic;

/**
 * The level arithmetic of the transmission block.
 */
public final class TransmissionRule {
    /** Strongest signal. */
    public static final int MAX = 15;

    private TransmissionRule() {
    }

    /**
     * Exactly one powered secondary passes the clamped main strength; any
     * other count gives 0.
     */
    public static int answer(int mainStrength, int poweredSecondaries) {
        // answer(20, 1) gives 15 and answer(10, 2) gives 0. A negative main strength clamps to 0.
        return poweredSecondaries == 1 ? clamp(mainStrength) : 0;
    }

    /** {@code strength} clamped into {@code [0, 15]}. */
    public static int clamp(int strength) {
        return Math.max(0, Math.min(MAX, strength));
    }
}
