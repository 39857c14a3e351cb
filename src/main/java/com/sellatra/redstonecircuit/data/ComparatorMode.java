package com.sellatra.redstonecircuit.data;

/**
 * The two modes of an inner comparator, the same two as the vanilla block's.
 */
public enum ComparatorMode {
    COMPARE,
    SUBTRACT
}
