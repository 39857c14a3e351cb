package com.sellatra.redstonecircuit.logic;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.StringRepresentable;

/**
 * The range controller's answer.
 *
 * <p>Two dropdowns and a threshold, and together they say when the signal reaching the controller is
 * the one to repeat. The threshold is one of the sixteen signal levels, {@code 0} to {@code 15}, and
 * anything of it that comes in is set back into that range before it is used.</p>
 *
 * <p>Pure: no world, no Minecraft registry. The levels are plain ints, and every one of these methods
 * can be checked with no server in the room.</p>
 *
 * <p>A dropdown that is {@code null} is read as its default: {@link Main#GREATER} and {@link Sub#EQUAL}.</p>
 */
public final class ControllerRule {

    /**
     * The highest redstone level; thresholds run 0..15.
     */
    public static final int MAX = 15;
    /**
     * At least 1, so a holding condition always differs from the 0 sent when it does not hold.
     */
    public static final int MIN_OUTPUT = 1;

    /** Which side of the threshold the controller reacts to. */
    public enum Main implements StringRepresentable {

        /**
         * These names are what save writes and readMain matches, so renaming one sends saved
         * choices back to the default.
         */
        GREATER("greater"),
        LESS("less");

        private final String name;

        Main(String name) { this.name = name; }

        @Override public String getSerializedName() { return name; }

        public String key() { return name; }
    }

    /**
     * How the signal lines up against the threshold.
     *
     * <p>The first two order against the threshold and so are read together with {@link Main};
     * the last two ask only whether it {@code is} the threshold, and ignore the other side.</p>
     */
    public enum Sub implements StringRepresentable {

        /**
         * These names are stored in NBT and matched by readSub, so they must stay as they are.
         */
        EQUAL("equal"),
        NOT_EQUAL("not_equal"),
        ONLY_EQUAL("only_equal"),
        ONLY_NOT_EQUAL("only_not_equal");

        private final String name;

        Sub(String name) { this.name = name; }

        @Override public String getSerializedName() { return name; }

        public String key() { return name; }

        /**
         * Whether this choice decides on its own, without asking which side of the threshold the
         * signal is on.
         */
        public boolean ignoresMain() {
            return this == ONLY_EQUAL || this == ONLY_NOT_EQUAL;
        }
    }

    private ControllerRule() {}

    /**
     * Whether {@code input} meets the condition against {@code threshold}.
     *
     * <p>An unmade choice falls back to its default.</p>
     */
    public static boolean holds(Main main, Sub sub, int input, int threshold) {
        Main m = main == null ? Main.GREATER : main;
        Sub s = sub == null ? Sub.EQUAL : sub;
        // Both sides are clamped before comparing, so an input of 20 against a threshold of 15
        // counts as equal.
        int in = clamp(input);
        int th = clamp(threshold);
        return switch (s) {
            case ONLY_EQUAL -> in == th;
            case ONLY_NOT_EQUAL -> in != th;
            // Non-strict: GREATER with a threshold of 0 holds for every input.
            case EQUAL -> m == Main.GREATER ? in >= th : in <= th;
            // Strict: GREATER with a threshold of 15, or LESS with 0, never holds.
            case NOT_EQUAL -> m == Main.GREATER ? in > th : in < th;
        };
    }

    /**
     * The answer to repeat: {@code output} while the condition holds, and nothing when it does not.
     *
     * <p>{@code output} is held under at least {@link #MIN_OUTPUT}, so a holding condition always
     * sends a signal.</p>
     */
    public static int answer(Main main, Sub sub, int input, int threshold, int output) {
        return holds(main, sub, input, threshold) ? clampOutput(output) : 0;
    }

    /** The condition, read the way the block is read: {@code ≥ 7}, {@code ≠ 3}, {@code = 5}. */
    public static String condition(Main main, Sub sub, int threshold) {
        Main m = main == null ? Main.GREATER : main;
        Sub s = sub == null ? Sub.EQUAL : sub;
        String symbol = switch (s) {
            // The symbols mirror the comparisons in holds case by case, so a change to one must be
            // made to the other.
            case EQUAL -> m == Main.GREATER ? "\u2265" : "\u2264";
            case NOT_EQUAL -> m == Main.GREATER ? ">" : "<";
            case ONLY_EQUAL -> "=";
            case ONLY_NOT_EQUAL -> "\u2260";
        };
        // The threshold is shown clamped; 20 reads as 15.
        return symbol + " " + clamp(threshold);
    }

    /** Whether a number the wire handed in is a threshold: {@code 0} to {@code 15}. */
    public static boolean isThreshold(int threshold) { return threshold >= 0 && threshold <= MAX; }

    /** Whether a number the wire handed in is an output this controller will send, which is never quieter than on. */
    public static boolean isOutput(int output) { return output >= MIN_OUTPUT && output <= MAX; }

    public static int clamp(int strength) { return Math.max(0, Math.min(MAX, strength)); }

    public static int clampOutput(int output) { return Math.max(MIN_OUTPUT, Math.min(MAX, output)); }

    /**
     * Everything a controller is set to.
     *
     * <p>The defaults: greater or equal to {@code 1}, answering at full strength.</p>
     */
    public record Setting(Main main, Sub sub, int threshold, int output) {

        /**
         * A threshold of 1 repeats any nonzero input at 15.
         */
        public static final Setting DEFAULT = new Setting(Main.GREATER, Sub.EQUAL, 1, MAX);

        public int answer(int input) { return ControllerRule.answer(main, sub, input, threshold, output); }

        public String condition() { return ControllerRule.condition(main, sub, threshold); }

        /** The settings, with anything that came from outside set back into what can actually be on the wire. */
        public Setting clamped() {
            return new Setting(
                    main == null ? Main.GREATER : main,
                    sub == null ? Sub.EQUAL : sub,
                    clamp(threshold),
                    clampOutput(output));
        }

        public void save(CompoundTag nbt) {
            // Clamping first means the tag always holds in-range numbers and non-null names.
            Setting s = clamped();
            nbt.putString("main", s.main().getSerializedName());
            nbt.putString("sub", s.sub().getSerializedName());
            nbt.putInt("threshold", s.threshold());
            nbt.putInt("output", s.output());
        }

        public static Setting load(CompoundTag nbt) {
            /* A missing or empty tag gives the defaults. */
            if (nbt == null || nbt.isEmpty()) return DEFAULT;

            // A name that matches no choice falls back to the default, and clamped() brings the
            // numbers into range.
            return new Setting(
                    readMain(nbt.getString("main")),
                    readSub(nbt.getString("sub")),
                    nbt.contains("threshold") ? nbt.getInt("threshold") : DEFAULT.threshold(),
                    nbt.contains("output") ? nbt.getInt("output") : DEFAULT.output())
                    .clamped();
        }

        private static Main readMain(String name) {
            // Matching ignores case, so "GREATER" and "greater" read alike.
            for (Main m : Main.values()) if (m.getSerializedName().equalsIgnoreCase(name)) return m;
            return DEFAULT.main();
        }

        private static Sub readSub(String name) {
            for (Sub s : Sub.values()) if (s.getSerializedName().equalsIgnoreCase(name)) return s;
            return DEFAULT.sub();
        }
    }
}
