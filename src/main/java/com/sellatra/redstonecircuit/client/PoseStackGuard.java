package com.sellatra.redstonecircuit.client;

import com.mojang.blaze3d.vertex.PoseStack;

/**
 * Brings a {@link PoseStack} back to a remembered entry by popping everything above it.
 */
final class PoseStackGuard {

    /** Defensive ceiling for an unexpected unbalanced stack. */
    static final int MAX_LEVELS = 16;

    private PoseStackGuard() {
    }

    /**
     * Removes entries until {@code entry} is on top, up to {@link #MAX_LEVELS}, and returns the count removed.
     */
    static int restore(PoseStack pose, PoseStack.Pose entry) {
        int popped = 0;
        // Compares by identity. If entry is never reached, it stops after MAX_LEVELS pops, so a
        // return of MAX_LEVELS means the entry was not found.
        while (pose.last() != entry && popped < MAX_LEVELS) {
            pose.popPose();
            popped++;
        }
        return popped;
    }
}
