package com.sellatra.redstonecircuit.structure;

import java.util.Locale;

/**
 * Whether a manual key may be pressed, decided in one place.
 * <p>
 * Pure on purpose: numbers in, a verdict out. Nothing here knows a block entity or a block.
 */
public final class ManualTrigger {
	/** What was decided, and why not when it was not. */
	public record Verdict(boolean allowed, String refusal) {
		public static Verdict permit() {
			return new Verdict(true, "");
		}

		public static Verdict refuse(String reason) {
			return new Verdict(false, reason);
		}
	}

	/**
	 * The conjunction of the four cases that can stop a press, checked in this order: mode,
	 * entry, distance, cooldown.
	 */
	public static Verdict check(IoMode ioMode, int entryCount, int entry,
								double distance, double maxDistance,
								long lastPressTick, long gameTick, int cooldownTicks) {
		// Mode comes first, so a face-mode structure reports its mode rather than a missing entry.
		if (ioMode != IoMode.MANUAL) {
			return Verdict.refuse("this structure is in activation-face mode, so it has no keys to press");
		}

		if (entry < 0 || entry >= entryCount) {
			return Verdict.refuse("this structure has no manual entry " + entry + " (it has " + entryCount + ")");
		}

		// Refusal, not clamping; written so that a NaN distance is refused too.
		if (!(distance <= maxDistance)) {
			return Verdict.refuse("pressing from " + describe(distance) + " block(s) away: the limit is " + describe(maxDistance));
		}

		// A negative last press means there was none.
		if (lastPressTick >= 0L && gameTick - lastPressTick < cooldownTicks) {
			// Example: pressed at 100 with a cooldown of 10, a press at 109 is refused and one at
			// 110 is allowed.
			return Verdict.refuse("pressed again " + (gameTick - lastPressTick) + " tick(s) after the last press: "
					+ "the cooldown is " + cooldownTicks + " tick(s)");
		}

		return Verdict.permit();
	}

	private static String describe(double blocks) {
		// Locale.ROOT keeps the decimal point a dot whatever the default locale is.
		return String.format(Locale.ROOT, "%.1f", blocks);
	}

	private ManualTrigger() {
	}
}
