package com.sellatra.redstonecircuit.logic;

import net.minecraft.nbt.CompoundTag;

/**
 * The signal extender's answer.
 *
 * <p>A deadline rather than a timer. One is written while the input is on - {@code now + hold},
 * where {@code hold} is the seconds and leftover ticks on its panel as a single number - and once
 * the input is off the held signal is answered until game time passes the deadline.</p>
 *
 * <p>Pure: no world, no Minecraft registry. Game time comes in as a plain long.</p>
 */
public final class ExtenderRule {

    public static final int DEFAULT_SECONDS = 1;
    public static final int DEFAULT_TICKS = 0;

    /** No deadline is running. */
    public static final long NO_DEADLINE = Long.MIN_VALUE;

    private ExtenderRule() {}

    public static boolean isSeconds(int seconds) { return ClockRule.isSeconds(seconds); }
    public static boolean isTicks(int ticks) { return ClockRule.isTicks(ticks); }

    /** Both numbers of the panel read as the one interval they stand for. {@code 0} is off. */
    public static int holdTicks(int seconds, int ticks) { return ClockRule.period(seconds, ticks); }

    /**
     * The deadline the input earns, or the {@code current} one while the input is off.
     *
     * <p>Every tick the input is on restarts the hold from {@code now}; a hold of zero clears it.</p>
     */
    public static long deadline(long now, int input, int hold, long current) {
        // With the input off, the current deadline is returned untouched, so a running countdown
        // carries on.
        if (input <= 0) return current;
        // now 100 and hold 20 give 120. A hold of 0 gives NO_DEADLINE, so nothing is held
        // afterwards.
        return hold > 0 ? now + hold : NO_DEADLINE;
    }

    /** Whether a deadline still holds. {@link #NO_DEADLINE} holds for nothing. */
    public static boolean isHolding(long now, long deadline) { return now <= deadline; }

    /**
     * The ticks left until the deadline clears.
     *
     * <p>The {@code +1} is the inclusive end of {@link #isHolding} above, and the clamp keeps a far
     * deadline inside an int.</p>
     */
    public static int ticksLeft(long now, long deadline) {
        if (!isHolding(now, deadline)) return 0;
        // now 100 and deadline 120 give 21, counting 100 through 120 inclusive.
        return (int) Math.min(deadline - now + 1, (long) Integer.MAX_VALUE);
    }

    /**
     * The whole question: the input signal while it is on, or the held one while the deadline
     * holds, or nothing.
     */
    public static int answer(long now, int input, int held, long deadline) {
        // A live input always wins over a held signal.
        if (input > 0) return PowerSolver.clamp(input);
        return isHolding(now, deadline) ? PowerSolver.clamp(held) : 0;
    }

    /** Everything an extender is set to hold for. */
    public record Setting(int seconds, int ticks) {

        /**
         * Holds for one second, which is 20 ticks.
         */
        public static final Setting DEFAULT = new Setting(DEFAULT_SECONDS, DEFAULT_TICKS);

        public int holdTicks() { return ExtenderRule.holdTicks(seconds, ticks); }

        public boolean isOff() { return holdTicks() == 0; }

        public Setting with(int seconds, int ticks) { return of(seconds, ticks); }

        public static Setting of(int seconds, int ticks) {
            // of clamps each field; the record constructor does not.
            return new Setting(ClockRule.clampSeconds(seconds), ClockRule.clampTicks(ticks));
        }

        public void save(CompoundTag nbt) {
            nbt.putInt("seconds", seconds);
            nbt.putInt("ticks", ticks);
        }

        public static Setting load(CompoundTag nbt) {
            /* A tag with no ticks gives the defaults. */
            if (!nbt.contains("ticks")) return DEFAULT;
            return of(nbt.getInt("seconds"), nbt.getInt("ticks"));
        }
    }
}
