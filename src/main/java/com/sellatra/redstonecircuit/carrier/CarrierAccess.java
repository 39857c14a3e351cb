/*
 * Functional lookup from a carrier identity to a block view of it, or null when none is available.
 */
package com.sellatra.redstonecircuit.carrier;

import net.minecraft.world.level.BlockGetter;

import org.jetbrains.annotations.Nullable;

/**
 * 取一个搬运容器的方块视图，取不到时为空.
 */
@FunctionalInterface
public interface CarrierAccess {
    @Nullable BlockGetter blockViewOf(CarrierId carrier);
}
