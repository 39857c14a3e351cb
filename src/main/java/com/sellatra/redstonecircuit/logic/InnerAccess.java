package com.sellatra.redstonecircuit.logic;

/**
 * Whether the player may adjust inner settings: always when goggles are not required, and otherwise
 * only while wearing goggles or using the hand switch.
 */
public final class InnerAccess {

    public static boolean mayAdjust(boolean requiresGoggles, boolean wearingGoggles, boolean handSwitch) {
        // Goggles matter only when required, and the hand switch passes either way.
        return !requiresGoggles || wearingGoggles || handSwitch;
    }

    private InnerAccess() {}
}
