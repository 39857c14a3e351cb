package com.sellatra.redstonecircuit.data;

/**
 * What the wrench has set on one side of a component.
 *
 * <p>{@link #AUTO} leaves the side to the automatic wiring; {@link #ON} locks the line (and, once
 * any side is locked, every other side counts as cut); {@link #OFF} cuts it.
 */
public enum ConnectionState {
    AUTO,
    ON,
    OFF
}
