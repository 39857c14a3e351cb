package com.sellatra.redstonecircuit.logic;

/**
 * Marker interface for blocks that must not conduct weak redstone power.
 */
public interface NoWeakPowerConduction {
}
