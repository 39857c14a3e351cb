package com.sellatra.redstonecircuit.structure.pocket;

import com.sellatra.redstonecircuit.structure.ActivationTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Signal strengths injected into the cells of a materialized copy, keyed by
 * local position, from the energized faces and pressed manual entries of its
 * sources. A cell driven by several sources takes the strongest one.
 */
public final class PocketInjection {

	// Current strength per packed local position; absent means 0.
	private final Map<Long, Integer> strengths = new HashMap<>();
	// Game time each cell last changed, for the rate limit.
	private final Map<Long, Long> changedAt = new HashMap<>();
	// Strengths held back by the rate limit, applied once the cell's interval has passed.
	private final Map<Long, Integer> waiting = new HashMap<>();

	/** Whether any cell holds a value held back by the rate limit. */
	public boolean hasWaiting() {
		return !waiting.isEmpty();
	}

	/** How many cells hold a value held back by the rate limit. */
	public int waitingCells() {
		return waiting.size();
	}

	/** The injected strength at a local position, 0 if none. */
	public int strengthAt(BlockPos localPos) {
		return strengthAt(localPos.getX(), localPos.getY(), localPos.getZ());
	}

	public int strengthAt(int x, int y, int z) {
		// Cells are keyed by BlockPos.asLong of the local position; every map in this class uses
		// the same packing.
		return strengths.getOrDefault(BlockPos.asLong(x, y, z), 0);
	}

	public boolean isEmpty() {
		return strengths.isEmpty();
	}

	public int size() {
		return strengths.size();
	}

	/**
	 * The sources driving the injection: face entries with the signal on each
	 * face, and manual entries with the indices of those pressed.
	 */
	public record Sources(
			Map<Direction, List<ActivationTable.FaceEntry>> faces, int[] faceSignals,
			List<ActivationTable.ManualEntry> manual, Set<Integer> pressed) {

		/**
		 * All face signals are 0 and nothing is pressed, so update(NONE) drives every set cell
		 * back to 0.
		 */
		public static final Sources NONE = new Sources(Map.of(), noneEnergized(), List.of(), Set.of());

		static int[] noneEnergized() {
			// One slot per Direction, indexed by ordinal; wanted() reads it the same way.
			return new int[Direction.values().length];
		}

		/** Face-only sources. */
		public static Sources faces(Map<Direction, List<ActivationTable.FaceEntry>> faces, int[] faceSignals) {
			return new Sources(faces, faceSignals, List.of(), Set.of());
		}

		/** Manual-only sources. */
		public static Sources manual(List<ActivationTable.ManualEntry> manual, Set<Integer> pressed) {
			return new Sources(Map.of(), noneEnergized(), manual, pressed);
		}
	}

	/**
	 * Applies the face sources of the energized faces and returns exactly the
	 * cells whose value changed.
	 */
	public List<BlockPos> update(Map<Direction, List<ActivationTable.FaceEntry>> faces, int[] faceSignals) {
		return update(Sources.faces(faces, faceSignals));
	}

	/**
	 * Applies the currently driving sources and returns every changed cell.
	 *
	 * <p>Values are set to the strongest driving source; a cell no source feeds
	 * goes to 0.
	 */
	public List<BlockPos> update(Sources sources) {
		// An interval of 0 turns off the rate limit, so the game time recorded here never holds
		// anything back.
		return update(sources, 0L, 0);
	}

	/**
	 * Like {@link #update(Sources)}, but a cell that changed less than
	 * {@code minIntervalTicks} ago keeps its value and holds the new one as
	 * waiting until the interval has passed.
	 */
	public List<BlockPos> update(Sources sources, long gameTime, int minIntervalTicks) {
		Map<Long, Integer> next = wanted(sources);
		// Walk wanted, current and held cells alike, so held values still get applied.
		Set<Long> cells = new HashSet<>(next.keySet());
		cells.addAll(strengths.keySet());
		cells.addAll(waiting.keySet());
		List<BlockPos> changed = new ArrayList<>();
		for (long cell : cells) {
			int now = next.getOrDefault(cell, 0);
			int have = strengths.getOrDefault(cell, 0);
			if (now == have) {
				// Nothing new; apply a held value if it differs from the current one.
				Integer owed = waiting.get(cell);
				// A held value equal to the current one is obsolete and is dropped.
				if (owed == null || owed == have) {
					waiting.remove(cell);
					continue;
				} else {
					// The held value still has to pass the interval check below.
					now = owed;
				}
			}
			Long at = changedAt.get(cell);
			// Example: a cell changed at tick 100 with an interval of 4 is held at tick 102 and
			// applied at tick 104. A cell with no recorded change is never held.
			if (minIntervalTicks > 0 && at != null && gameTime - at < minIntervalTicks) {
				waiting.put(cell, now);
				continue;
			}
			waiting.remove(cell);
			changedAt.put(cell, gameTime);
			if (now == 0) {
				// Zeros are removed, so isEmpty() and size() count only driven cells.
				strengths.remove(cell);
			} else {
				strengths.put(cell, now);
			}
			changed.add(BlockPos.of(cell));
		}
		// Trim old change times of cells that are neither set nor held.
		if (changedAt.size() > 16) {
			long stale = gameTime - 200L;
			changedAt.entrySet().removeIf(entry -> entry.getValue() < stale
					&& !strengths.containsKey(entry.getKey())
					&& !waiting.containsKey(entry.getKey()));
		}
		return changed;
	}

	/** The wanted strength per cell: each energized face's entries, each pressed manual entry. */
	private static Map<Long, Integer> wanted(Sources sources) {
		Map<Long, Integer> next = new HashMap<>();
		// Null sources want nothing, so every cell goes to 0.
		if (sources == null) {
			return next;
		}
		for (Direction face : Direction.values()) {
			// The face signal only decides whether a face is energized; the entry's own strength
			// is what gets injected. A null signal array energizes no face.
			if (sources.faceSignals() != null && sources.faceSignals()[face.ordinal()] > 0) {
				for (ActivationTable.FaceEntry entry : ActivationTable.entries(sources.faces(), face)) {
					push(next, entry.localPos(), entry.strength());
				}
			}
		}
		if (sources.manual() != null && sources.pressed() != null) {
			for (int index : sources.pressed()) {
				// Pressed indices outside the manual list are ignored.
				if (index >= 0 && index < sources.manual().size()) {
					ActivationTable.ManualEntry entry = sources.manual().get(index);
					push(next, entry.localPos(), entry.strength());
				}
			}
		}
		return next;
	}

	/**
	 * Records one cell's strength, keeping the strongest. Strengths of 0 or
	 * less are ignored.
	 */
	private static void push(Map<Long, Integer> next, BlockPos localPos, int strength) {
		if (strength <= 0) {
			return;
		}
		// Two sources of 5 and 12 on one cell give 12.
		next.merge(localPos.asLong(), strength, Math::max);
	}

	/**
	 * Change times are dropped too, so the next change of any cell is not held.
	 */
	public void clear() {
		strengths.clear();
		changedAt.clear();
		waiting.clear();
	}
}
