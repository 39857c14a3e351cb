package com.sellatra.redstonecircuit.logic;

import net.minecraft.nbt.CompoundTag;

/**
 * The public clock's answer.
 *
 * <p>A clock runs on game time. Each second offers 20 ticks, and seconds plus leftover ticks give the
 * clock's own interval. One cycle lasts the chosen interval, of which the power is on for the pulse's
 * first ticks and off for the rest. A period of zero means the clock is off, and it answers nothing.</p>
 *
 * <p>The clock reads the world clock rather than counting ticks of its own, so a clock that was unloaded
 * answers exactly as it would have if it had never left. Phase is {@code gameTime mod period},
 * not an increment that may have been missed.</p>
 *
 * <p>Pure: no world, no Minecraft registry. Every value here is held under a cap, and the seconds cap
 * keeps {@code seconds * 20} far from int overflow.</p>
 */
public final class ClockRule {

    /**
     * The game runs 20 ticks a second, and every seconds field is multiplied by this to get ticks.
     */
    public static final int TICKS_PER_SECOND = 20;
    /** The longest interval is an hour. */
    public static final int MAX_SECONDS = 60 * 60;
    /**
     * Leftover ticks stop below a whole second, so seconds * 20 + ticks never counts a second
     * twice. For example, 1 second and 19 ticks is 39.
     */
    public static final int MAX_TICKS = 19;
    /** The weakest signal a clock ever sends: {@code 1}. */
    public static final int MIN_STRENGTH = 1;
    public static final int MAX_STRENGTH = 15;
    public static final int MIN_PULSE_TICKS = 1;
    /** The longest pulse: the longest cycle there is, so a power that never goes out. */
    public static final int MAX_PULSE_TICKS = ClockRule.MAX_PERIOD;
    public static final int DEFAULT_PULSE_TICKS = 2;

    public static final int DEFAULT_SECONDS = 1;
    public static final int DEFAULT_TICKS = 0;
    public static final int DEFAULT_STRENGTH = 15;

    /** The longest cycle, in ticks. */
    public static final int MAX_PERIOD = MAX_SECONDS * TICKS_PER_SECOND + MAX_TICKS;

    private ClockRule() {}

    public static boolean isSeconds(int seconds) { return seconds >= 0 && seconds <= MAX_SECONDS; }
    public static boolean isTicks(int ticks) { return ticks >= 0 && ticks <= MAX_TICKS; }

    /** {@code 0} is not a strength a clock may be set to. */
    public static boolean isStrength(int strength) { return strength >= MIN_STRENGTH && strength <= MAX_STRENGTH; }

    public static boolean isPulse(int pulse) { return pulse >= MIN_PULSE_TICKS && pulse <= MAX_PULSE_TICKS; }

    public static int clampSeconds(int seconds) { return Math.max(0, Math.min(MAX_SECONDS, seconds)); }
    public static int clampTicks(int ticks) { return Math.max(0, Math.min(MAX_TICKS, ticks)); }

    /** Holds a strength into {@code 1..15}; a clock that is on always sends at least {@code 1}. */
    public static int clampStrength(int strength) {
        return Math.max(MIN_STRENGTH, Math.min(MAX_STRENGTH, strength));
    }

    public static int clampPulse(int pulse) { return Math.max(MIN_PULSE_TICKS, Math.min(MAX_PULSE_TICKS, pulse)); }

    /** The pulse, read back as the seconds half of the interval it sits under. */
    public static int pulseSeconds(int pulse) { return clampPulse(pulse) / TICKS_PER_SECOND; }
    /**
     * Together with pulseSeconds, this splits a pulse back into the panel's two fields. A pulse of
     * 45 reads as 2 seconds and 5 ticks, and pulseOf(2, 5) gives 45 again.
     */
    public static int pulseTicks(int pulse) { return clampPulse(pulse) % TICKS_PER_SECOND; }

    /** The pulse, which is the interval written as one number of ticks. */
    public static int pulseOf(int seconds, int ticks) {
        // Zero seconds and zero ticks still give a pulse of 1, because the pulse is clamped after
        // the sum.
        return clampPulse(clampSeconds(seconds) * TICKS_PER_SECOND + clampTicks(ticks));
    }

    public static int period(int seconds, int ticks) {
        // Unlike pulseOf this has no floor, so 0 and 0 give 0, the off clock. 1 second and 5 ticks
        // give 25.
        return clampSeconds(seconds) * TICKS_PER_SECOND + clampTicks(ticks);
    }

    /** Where the cycle has got to. Floored so a clock far in the negative of game time still runs. */
    public static long phase(long gameTime, int period) {
        // The guard keeps floorMod from dividing by zero. floorMod(-3, 20) is 17, where -3 % 20
        // would be -3.
        return period <= 0 ? 0 : Math.floorMod(gameTime, (long) period);
    }

    public static boolean isOn(long gameTime, int period, int pulse) {
        // Period 20 with pulse 2 is on at phases 0 and 1. A pulse at or above the period is on at
        // every phase.
        return period > 0 && phase(gameTime, period) < clampPulse(pulse);
    }

    /** The clock's output at this game time. */
    public static int answer(long gameTime, int seconds, int ticks, int strength, int pulse) {
        return isOn(gameTime, period(seconds, ticks), pulse) ? clampStrength(strength) : 0;
    }

    /**
     * Ticks until the answer can next change: the next rising edge while the clock is off, or the next
     * falling edge while it is on, never more than one period.
     *
     * <p>Zero for an off clock, because it never changes by itself.</p>
     */
    public static int ticksToEdge(long gameTime, int period, int pulse) {
        if (period <= 0) return 0;
        int width = clampPulse(pulse);
        long phase = phase(gameTime, period);
        /* On now, the power goes out after (width - phase) ticks: off already, it returns (period - phase). */
        long delay = phase < width ? width - phase : period - phase;
        // When the pulse exceeds the period, width - phase can pass a whole cycle: period 20,
        // pulse 72019 and phase 0 give 72019, capped here to 20. The result is at least 1 whenever
        // the period is positive.
        return (int) Math.min(delay, (long) period);
    }

    /** Everything a clock is set to. {@code strength} is the signal it carries; {@code pulse} is how much of the cycle that signal is on for. */
    public record Setting(int seconds, int ticks, int strength, int pulse) {

        /**
         * A one-second cycle, on for its first 2 ticks at full strength.
         */
        public static final Setting DEFAULT = new Setting(
                DEFAULT_SECONDS, DEFAULT_TICKS, DEFAULT_STRENGTH, DEFAULT_PULSE_TICKS);

        public int period() { return ClockRule.period(seconds, ticks); }

        public boolean isOff() { return period() == 0; }

        public int answer(long gameTime) { return ClockRule.answer(gameTime, seconds, ticks, strength, pulse); }

        /**
         * This goes through of, so every field comes back clamped.
         */
        public Setting with(int seconds, int ticks, int strength, int pulse) {
            return of(seconds, ticks, strength, pulse);
        }

        /** Every number, held under its ceiling. */
        public static Setting of(int seconds, int ticks, int strength, int pulse) {
            return new Setting(
                    clampSeconds(seconds),
                    clampTicks(ticks),
                    clampStrength(strength),
                    clampPulse(pulse));
        }

        /**
         * Fields are written as they stand; load clamps each one on the way back in.
         */
        public void save(CompoundTag nbt) {
            nbt.putInt("seconds", seconds);
            nbt.putInt("ticks", ticks);
            nbt.putInt("strength", strength);
            nbt.putInt("pulse", pulse);
        }

        public static Setting load(CompoundTag nbt) {
            /* A tag with no strength gives the defaults. */
            if (!nbt.contains("strength")) return DEFAULT;

            /* A tag with no pulse gets the default pulse. */
            int pulse = nbt.contains("pulse")
                    ? clampPulse(nbt.getInt("pulse"))
                    : DEFAULT_PULSE_TICKS;

            // getInt reads a missing key as 0, and each field is then clamped into its range.
            return new Setting(
                    clampSeconds(nbt.getInt("seconds")),
                    clampTicks(nbt.getInt("ticks")),
                    clampStrength(nbt.getInt("strength")),
                    pulse);
        }
    }
}
