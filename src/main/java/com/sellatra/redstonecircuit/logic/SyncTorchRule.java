package com.sellatra.redstonecircuit.logic;

import net.minecraft.core.Direction;

/**
 * The rules of the sync torch: channels, which sides it emits on and listens
 * to, what it reads, what it outputs, and the colour of its channel.
 */
public final class SyncTorchRule {
    /** Marker for a torch with no channel. */
    public static final int UNBOUND = -1;

    /** Most passes run over a chain of sync torches. */
    public static final int MAX_PASS_ITERATIONS = 4;

    /**
     * The hue step per channel in degrees: the golden angle, so consecutive
     * channels get well separated colours.
     */
    public static final double HUE_STEP = 137.508;

    /** Deep enough to tell a torch from the block behind it. */
    public static final float SATURATION = 0.85F;

    public static final float VALUE = 1.0F;

    /** Colour of a torch without a channel: opaque grey. */
    public static final int UNBOUND_COLOUR = 0xFF808080;

    private SyncTorchRule() {
    }

    // ---------------------------------------------------------------
    //  Identity
    // ---------------------------------------------------------------

    /** Only positive values are channels. */
    public static boolean isChannel(int channel) {
        return channel > 0;
    }

    // ---------------------------------------------------------------
    //  What the torch emits
    // ---------------------------------------------------------------

    /**
     * A torch is lit exactly while any member of its channel has input.
     */
    public static boolean lit(boolean anyMemberInput) {
        return anyMemberInput;
    }

    // ---------------------------------------------------------------
    //  The direction
    // ---------------------------------------------------------------

    public static byte bit(Direction side) {
        // Direction has six values, so the bits run from 1 to 32; an ordinal of 3 gives 0b1000 =
        // 8.
        return (byte) (1 << side.ordinal());
    }

    public static boolean hasInput(byte inputs, Direction side) {
        return (inputs & bit(side)) != 0;
    }

    /**
     * Emits on every side except the one it faces and the sides it takes
     * input from.
     */
    public static boolean emitsOn(byte inputs, Direction facing, Direction direction) {
        // Facing one way with input on one other side, it emits on the remaining four.
        return direction != facing && !hasInput(inputs, direction);
    }

    /**
     * Unlit, a torch listens on every side; lit, only on the sides it does
     * not emit on.
     */
    public static boolean listensTo(byte inputs, Direction facing, boolean lit, Direction side) {
        // When lit, it listens exactly on its facing side and its input sides.
        return !lit || !emitsOn(inputs, facing, side);
    }

    // ---------------------------------------------------------------
    //  What is asked
    // ---------------------------------------------------------------

    /**
     * What a torch reads from a position: a conductor's signal, or for
     * anything else the stronger of its signal and its direct signal.
     */
    public static int ask(boolean conductor, int signal, int directSignal) {
        return conductor ? signal : Math.max(signal, directSignal);
    }

    /** 15 while lit, 0 otherwise. */
    public static int output(boolean lit) {
        return lit ? 15 : 0;
    }

    // ---------------------------------------------------------------
    //  Colour
    // ---------------------------------------------------------------

    /**
     * The colour of a channel, as HSV with the hue stepped by the golden
     * angle per channel; {@link #UNBOUND_COLOUR} for a non-channel.
     */
    public static int colour(int channel) {
        if (!isChannel(channel)) {
            return UNBOUND_COLOUR;
        }
        double hue = channel * HUE_STEP;
        // Brings the hue into [0, 360): channel 3 gives 412.524, reduced to 52.524.
        hue -= 360.0 * Math.floor(hue / 360.0);
        return hsv(hue, SATURATION, VALUE);
    }

    private static int hsv(double hue, float saturation, float value) {
        // Channel 1 has hue 137.508, giving sector 2.2918, so index 2 and fraction about 0.29.
        float sector = (float) (hue % 360.0 / 60.0);
        // % 6 catches a hue just under 360 whose float cast rounds up to 6.0, mapping it to sector
        // 0.
        int index = (int) Math.floor(sector) % 6;
        float fraction = sector - (float) Math.floor(sector);
        float p = value * (1.0F - saturation);
        float q = value * (1.0F - saturation * fraction);
        float t = value * (1.0F - saturation * (1.0F - fraction));
        float r, g, b;
        switch (index) {
            case 0 -> {
                r = value;
                g = t;
                b = p;
            }
            case 1 -> {
                r = q;
                g = value;
                b = p;
            }
            case 2 -> {
                r = p;
                g = value;
                b = t;
            }
            case 3 -> {
                r = p;
                g = q;
                b = value;
            }
            case 4 -> {
                r = t;
                g = p;
                b = value;
            }
            default -> {
                r = value;
                g = p;
                b = q;
            }
        }
        return 0xFF000000
                | byteOf(r) << 16
                | byteOf(g) << 8
                | byteOf(b);
    }

    private static int byteOf(float component) {
        // Clamped so float error can never spill into a neighbouring colour byte.
        return Math.max(0, Math.min(255, Math.round(component * 255.0F)));
    }
}
