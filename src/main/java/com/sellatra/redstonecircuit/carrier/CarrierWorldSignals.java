package com.sellatra.redstonecircuit.carrier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * What the world outside a carrier hands it, one face at a time.
 */
@FunctionalInterface
public interface CarrierWorldSignals {

    /**
     * How strongly the world drives one inner face.
     *
     * @param worldPos       the block standing against the face, in world space
     * @param worldDirection the face's direction as the world sees it (already
     *                       rotated by the carrier's turn)
     * @return the signal strength reaching the face
     */
    int externalSignal(BlockPos worldPos, Direction worldDirection);
}
