package com.sellatra.redstonecircuit.carrier;

import org.jetbrains.annotations.Nullable;

/** The seam: carrier bookkeeping reads moved things via small interfaces this bundles. */
public record CarrierWorldBridge(
        CarrierWorldBridge.Poses poses,
        CarrierWorldSignals signals
) {
    /**
     * Maps a carrier to its current pose, or null when it has none.
     */
    @FunctionalInterface
    public interface Poses {
        /**
         * Callers must handle null: a carrier without a pose yields null.
         */
        @Nullable CarrierPose poseOf(CarrierId carrier);
    }
}
