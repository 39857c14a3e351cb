package com.sellatra.redstonecircuit.carrier;

/**
 * The ownership rule for a host square: where a world host has its block
 * present, the world path draws it; everywhere else the carried fallback does.
 */
public final class HostPathOwnership {

    public enum Owner { WORLD_PATH, CARRIED_PATH }

    private HostPathOwnership() {
    }

    /** The world path owns the square exactly when it is a world host with its block present. */
    public static boolean worldPathDraws(boolean worldHost, boolean blockPresent) {
        // A world host whose block was broken is not drawn by the world path, so the fallback
        // draws it.
        return worldHost && blockPresent;
    }

    public static Owner owner(boolean worldHost, boolean blockPresent) {
        return worldPathDraws(worldHost, blockPresent) ? Owner.WORLD_PATH : Owner.CARRIED_PATH;
    }

    /** The fallback pass draws every square the world path does not. */
    public static boolean fallbackDraws(boolean worldHost, boolean blockPresent) {
        return !worldPathDraws(worldHost, blockPresent);
    }

    /**
     * Whether the world side draws this square: never when not loaded, always
     * when the world path owns it, and otherwise only for a world host the
     * carried path does not already draw.
     */
    public static boolean drawsHere(boolean worldHost, boolean blockPresent,
                                    boolean carriedDrawsHere, boolean loaded) {
        // Checked first: an unloaded square is not drawn even when the world path would own it.
        if (!loaded) {
            return false;
        }
        if (worldPathDraws(worldHost, blockPresent)) {
            return true;
        }
        // Only a world host with no block can still be drawn here; a non-host never is.
        return worldHost && !carriedDrawsHere;
    }
}
