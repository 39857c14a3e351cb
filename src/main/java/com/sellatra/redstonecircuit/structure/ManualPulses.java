package com.sellatra.redstonecircuit.structure;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Pulses that turn OFF when their due tick is reached.
 * <p>
 * Each pressed entry is kept with its due tick in game time and goes away through
 * {@link #expire}.
 */
public final class ManualPulses {
	private final Map<Integer, Long> until = new HashMap<>();

	/** The entry is pushed until {@code gameTime + ticks}. A repeat press restarts the pulse from {@code gameTime}. */
	public void press(int entry, long gameTime, int ticks) {
		// Negative entries are ignored.
		if (entry < 0) return;
		// Ticks below 1 still give a one-tick pulse, so a press is never due at the tick it is
		// made.
		until.put(entry, gameTime + Math.max(1, ticks));
	}

	/** Forgets every press that has been reached. Whether anything was forgotten. */
	public boolean expire(long gameTime) {
		// A pulse is due exactly at its tick: pressed at 100 for 4 ticks, it is forgotten by
		// expire(104).
		return !until.isEmpty() && until.values().removeIf(due -> due <= gameTime);
	}

	/** Copy, so a caller cannot hold the map instead of the view. */
	public Set<Integer> pressed() {
		return Set.copyOf(until.keySet());
	}

	public boolean isEmpty() {
		return until.isEmpty();
	}

	public int size() {
		return until.size();
	}

	/** Every pulse goes OFF at once. */
	public void clear() {
		until.clear();
	}
}
