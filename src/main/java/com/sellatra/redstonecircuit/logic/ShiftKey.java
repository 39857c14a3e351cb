package com.sellatra.redstonecircuit.logic;

/**
 * Holds whether the local player is currently pressing Shift.
 */
public final class ShiftKey {
    /**
     * volatile makes a write on one thread visible to readers on other threads.
     */
    private static volatile boolean held;

    private ShiftKey() {
    }

    public static void set(boolean down) {
        held = down;
    }

    public static boolean held() {
        return held;
    }
}
