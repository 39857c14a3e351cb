package com.sellatra.redstonecircuit.logic;

import net.minecraft.util.StringRepresentable;

/**
 * What a logic gate computes, and whether what is wired to it can work at all.
 *
 * <p>{@code X} is the signal level that counts as logic {@code 1} on an input: an input is on exactly
 * when it equals {@code X}. {@code Y} is the level the gate answers with when its result is on;
 * {@code XNOR} and {@code XOR} answer with {@code X} instead and ignore {@code Y}.</p>
 *
 * <p>Pure: no world, no Minecraft registry. The strengths are plain ints.</p>
 */
public final class LogicGate {

    /** A number that has not been chosen yet, and a gate is not allowed to compute with. */
    public static final int UNSET = -1;
    /** The highest signal level. */
    public static final int MAX = 15;

    /** What a gate computes. */
    public enum Mode implements StringRepresentable {

        /** From a single wire: {@code Y} unless the input equals {@code X}. */
        NOT("not", 1, true),
        /** {@code Y} when every input equals {@code X}. */
        AND("and", 2, true),
        /** {@code Y} when any input equals {@code X}. */
        OR("or", 2, true),
        /** {@code Y} unless every input equals {@code X}. */
        NAND("nand", 2, true),
        /** {@code Y} when no input equals {@code X}. */
        NOR("nor", 2, true),
        /** {@code X} when the two are at the same level, and nothing otherwise. */
        XNOR("xnor", 2, false),
        /** {@code X} when they are not, and nothing otherwise. {@code Y} is not asked. */
        XOR("xor", 2, false);

        private final String name;
        private final int inputs;
        /**
         * Whether the gate answers with {@code Y}.
         *
         * <p>{@code XNOR} and {@code XOR} say whether their two inputs agree, and answer with {@code X},
         * so there is no {@code Y} to set them to.</p>
         */
        private final boolean outputsY;

        Mode(String name, int inputs, boolean outputsY) {
            this.name = name;
            this.inputs = inputs;
            this.outputsY = outputsY;
        }

        @Override public String getSerializedName() { return name; }

        public String key() { return name; }

        /** The number of inputs the mode needs. */
        public int neededInputs() { return inputs; }

        public boolean outputsY() { return outputsY; }
    }

    /** Why a gate can or cannot compute. */
    public enum Verdict {

        /** The inputs match the mode and every needed level is chosen. */
        OK,
        /** The gate does not have the inputs its mode asks for. */
        WRONG_INPUT_COUNT,
        /** {@code X} has not been chosen. */
        X_UNSET,
        /** {@code X} has been chosen and {@code Y} has not, and the mode needs {@code Y}. */
        Y_UNSET
    }

    /** The computed power and the verdict behind it. */
    public record Answer(int power, Verdict verdict) {

        public boolean works() { return verdict == Verdict.OK; }
    }

    private LogicGate() {}

    /**
     * The gate's answer for these inputs.
     *
     * <p>The mode, the input count and the chosen levels are checked first; any failure answers
     * {@code 0} with the matching verdict.</p>
     */
    public static Answer evaluate(Mode mode, int x, int y, int... inputs) {
        // A null mode has no input count to meet, so it reports WRONG_INPUT_COUNT.
        if (mode == null) return new Answer(0, Verdict.WRONG_INPUT_COUNT);
        // Checked before anything else, so compute can index inputs[0] and inputs[1] without going
        // out of bounds.
        if (inputs.length != mode.neededInputs()) return new Answer(0, Verdict.WRONG_INPUT_COUNT);
        // X is checked before Y, so a gate with both unset reports X_UNSET.
        if (x == UNSET) return new Answer(0, Verdict.X_UNSET);
        // XNOR and XOR never ask for Y, so an unset Y does not stop them.
        if (mode.outputsY() && y == UNSET) return new Answer(0, Verdict.Y_UNSET);

        return new Answer(compute(mode, x, y, inputs), Verdict.OK);
    }

    /**
     * The gate's answer.
     *
     * <p>{@code inputs} are raw strengths: an input equal to {@code X} is logic {@code 1} and any
     * other level is logic {@code 0}.</p>
     */
    private static int compute(Mode mode, int x, int y, int[] inputs) {
        return switch (mode) {
            // With X 7, an input of 7 answers 0, and any other level answers Y.
            case NOT -> inputs[0] == x ? 0 : y;
            case AND -> allEqual(inputs, x) ? y : 0;
            case OR -> anyEqual(inputs, x) ? y : 0;
            case NAND -> allEqual(inputs, x) ? 0 : y;
            case NOR -> anyEqual(inputs, x) ? 0 : y;
            // XNOR and XOR compare the inputs with each other, not with X. Inputs 3 and 3 with X
            // 15 answer 15.
            case XNOR -> inputs[0] == inputs[1] ? x : 0;
            case XOR -> inputs[0] != inputs[1] ? x : 0;
        };
    }

    private static boolean allEqual(int[] inputs, int x) {
        // An empty array would count as all equal, but evaluate never lets one reach here.
        for (int input : inputs) if (input != x) return false;
        return true;
    }

    private static boolean anyEqual(int[] inputs, int x) {
        for (int input : inputs) if (input == x) return true;
        return false;
    }

    /**
     * The integer the blockstate carries, with {@link #UNSET} stored as {@code 16}.
     *
     * <p>The property runs {@code 0..16}, and {@code -1} is not one of them.</p>
     */
    public static int toState(int value) { return value == UNSET ? MAX + 1 : value; }

    /**
     * This reverses toState: 16 goes back to UNSET, and every other value passes through
     * unchanged.
     */
    public static int fromState(int stateValue) { return stateValue == MAX + 1 ? UNSET : stateValue; }

    /** Whether the number is a signal level, {@code 0} to {@code 15}. */
    public static boolean isStrength(int value) { return value >= 0 && value <= MAX; }

    /** Whether the number can be set: a signal level, or {@link #UNSET}. */
    public static boolean isSettable(int value) { return value == UNSET || isStrength(value); }
}
