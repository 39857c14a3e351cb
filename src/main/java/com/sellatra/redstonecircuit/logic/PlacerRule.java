package com.sellatra.redstonecircuit.logic;

/**
 * How the placer makes up its mind each tick, kept free of the level so the
 * rule itself can be tested without booting one.
 */
public final class PlacerRule {
    /** What the placer decided to do this tick. */
    public enum Verdict {
        /** The front was free and something was there to place - place it. */
        PLACE,
        /** Nothing was there to place. */
        NOTHING,
        /** Something was there to place but the front is occupied. */
        BLOCKED
    }

    private PlacerRule() {}

    /**
     * The first slot holding a component.
     *
     * @param filled Which slots hold something, in container order.
     * @return The lowest such index or {@code -1} when the container is empty.
     */
    public static int firstFilled(boolean[] filled) {
        // An empty array returns -1, the same as an array with nothing filled.
        for (int i = 0; i < filled.length; i++) {
            if (filled[i]) return i;
        }
        return -1;
    }

    /**
     * Decides the placer's tick from what it can see.
     *
     * @param hasSomethingToPlace Whether there is a component to place at all.
     * @param frontIsFree         Whether the front block can take one.
     */
    public static Verdict decide(boolean hasSomethingToPlace, boolean frontIsFree) {
        // Nothing to place wins over a blocked front, so an empty placer facing a wall reports
        // NOTHING, not BLOCKED.
        if (!hasSomethingToPlace) return Verdict.NOTHING;
        return frontIsFree ? Verdict.PLACE : Verdict.BLOCKED;
    }
}
