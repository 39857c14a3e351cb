package com.sellatra.redstonecircuit.client;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.data.ComponentType;
import com.sellatra.redstonecircuit.data.Slot;

import java.util.Locale;

/**
 * The decisions a carried host's overlay geometry is drawn from, kept as plain values so
 * they can be reported and tested apart from the render path.
 */
public final class CarrierGeometry {
    public static final int CENTRE_PANEL = 0;

    /** Half-transparent magenta, used when a forced draw finds the configured tint empty. */
    public static final int FORCED_TINT = 0x80FF00FF;

    /** Opaque white, used when a forced draw finds the configured frame colour empty. */
    public static final int FORCED_FRAME = 0xFFFFFFFF;

    /**
     * The colour one shell quad is drawn with, or {@code 0} for a quad that is not drawn.
     * When framed, every quad after the first takes the frame colour and the first takes
     * the tint; with solid frames the first quad is skipped.
     */
    public static int shellQuadArgb(boolean withFrame, int quad, int tint, int frame, boolean solidFrames) {
        // Unframed, every quad takes the tint. Framed, quad 0 takes the tint and quads 1, 2, ...
        // take the frame colour.
        int argb = withFrame && quad > 0 ? frame : tint;
        // A zero colour means "not drawn". With solidFrames, quad 0 is skipped even when its tint
        // is non-zero.
        if (argb != 0 && (!solidFrames || quad != 0)) {
            return argb;
        }
        return 0;
    }

    /**
     * The configured gates the overlay draw reads, with the reasons reported for them.
     */
    public record Gates(
            RCConfig.OverlayMode overlay,
            boolean goggles,
            boolean showInnerComponents,
            int tint,
            int frame,
            int wireFrame,
            boolean solidFrames,
            boolean forceEmit) {

        public static Gates of(RCConfig.OverlayMode overlay, boolean goggles) {
            // Read from the config at each call. solidFrames takes the value of
            // ShaderCompat.vanillaGeometry(), not a config entry.
            return new Gates(overlay, goggles, RCConfig.showInnerComponents(), RCConfig.hostOverlayColor(),
                    RCConfig.hostOverlayFrameColor(), RCConfig.superconductorFrameColor(),
                    ShaderCompat.vanillaGeometry(), RCConfig.forceOverlayDraw());
        }

        /**
         * Whether the overlay is drawn at all: always when forced, otherwise by the overlay
         * mode and, in goggles mode, whether the goggles are worn.
         */
        public boolean active() {
            // A forced draw overrides every mode, OFF included.
            if (forceEmit) {
                return true;
            }
            return overlay == RCConfig.OverlayMode.ALWAYS
                    || (overlay == RCConfig.OverlayMode.GOGGLES && goggles);
        }

        /** Whether the component inside the host is drawn. */
        public boolean drawsContents() {
            return forceEmit || showInnerComponents;
        }

        /** Why nothing is drawn, phrased for the log - {@code null} when the overlay is active. */
        public String inactiveReason() {
            if (active()) {
                return null;
            }
            // Any inactive mode other than OFF gets the goggles wording.
            if (overlay == RCConfig.OverlayMode.OFF) {
                return "hostOverlayMode=OFF (the config, not a bug)";
            }
            return "hostOverlayMode=GOGGLES and the player is NOT wearing the redstone goggles"
                    + " (wearing=" + goggles + ")";
        }

        /** The frame colour for a slot: superconductors use the wire frame colour, everything else the host frame. */
        public int frameFor(Slot slot) {
            // A null slot uses the host frame colour.
            return slot != null && slot.type == ComponentType.SUPERCONDUCTOR
                    ? wireFrame : frame;
        }

        /** The tint to draw with: {@link #FORCED_TINT} when a forced draw finds the configured tint {@code 0}. */
        public int effectiveTint() {
            // Only an exact 0 is replaced. A non-zero colour with zero alpha, e.g. 0x00FF0000, is
            // kept even when forced.
            return forceEmit && tint == 0 ? FORCED_TINT : tint;
        }

        /** The frame colour to draw with: {@link #FORCED_FRAME} when a forced draw finds it {@code 0}. */
        public int effectiveFrame(Slot slot) {
            int configured = frameFor(slot);
            return forceEmit && configured == 0 ? FORCED_FRAME : configured;
        }

        /**
         * Why the shell draws nothing because both its colours are {@code 0}, or {@code null}
         * when something would draw.
         */
        public String shellEmptiness(Slot slot) {
            int hostFrame = frameFor(slot);
            // Reads the configured colours, not the forced substitutes from effectiveTint and
            // effectiveFrame.
            if (tint == 0 && hostFrame == 0) {
                return "all shell colours are 0x00000000 (hostOverlayAlpha and hostOverlayFrameAlpha"
                        + " both resolved to 0 - nothing to draw)";
            }
            return null;
        }

        /** Why the contents are not drawn, or {@code null} when they are. */
        public String contentsEmptiness() {
            if (!drawsContents()) {
                return "showInnerComponents=false (the component inside is switched off; the shell is still drawn)";
            }
            return null;
        }

        /** One line that names the whole gate state. */
        public String describe() {
            return "overlayMode=" + overlay
                    + " goggles=" + goggles
                    + " active=" + active()
                    + " showInnerComponents=" + showInnerComponents
                    + " forceOverlayDraw=" + forceEmit
                    + " tint=" + CarrierGeometry.hex(tint)
                    + " frame=" + CarrierGeometry.hex(frame)
                    + " wireFrame=" + CarrierGeometry.hex(wireFrame)
                    + " solidFrames=" + solidFrames;
        }

        /** {@link #describe}, followed by a loud note when the overlay is off. */
        public String describeWithVerdict() {
            String reason = inactiveReason();
            // No note is appended when the overlay is active.
            return describe() + (reason == null ? "" : " *** THE OVERLAY IS OFF: " + reason + " ***");
        }
    }

    /**
     * What the overlay draw emitted in a frame, counted per surface, with the reasons a
     * surface emitted nothing.
     */
    public record Emitted(
            int shellQuads,
            int contentQuads,
            /** Why the shell emitted nothing; shown when {@code shellQuads} is 0. */
            String shellReason,
            /** Why the contents emitted nothing; shown when {@code contentQuads} is 0. */
            String contentReason,
            int hostsWithShell,
            int hostsWithContent,
            int hostsCollected,
            String zeroReason) {

        public static Emitted of(int shellQuads, int contentQuads, int hostsWithShell, int hostsWithContent,
                                 int hostsCollected, String shellReason, String contentReason) {
            // An empty zeroReason makes describe append nothing.
            return new Emitted(shellQuads, contentQuads, shellReason, contentReason,
                    hostsWithShell, hostsWithContent, hostsCollected, "");
        }

        /**
         * @param zeroReason text appended to {@link #describe}, or {@code null} for none
         */
        public static Emitted of(int shellQuads, int contentQuads, int hostsWithShell, int hostsWithContent,
                                 int hostsCollected, String shellReason, String contentReason,
                                 String zeroReason) {
            return new Emitted(shellQuads, contentQuads, shellReason, contentReason,
                    hostsWithShell, hostsWithContent, hostsCollected, zeroReason == null ? "" : zeroReason);
        }

        /** A frame that emitted nothing at all. */
        public static Emitted none(String shellReason, String contentReason) {
            return new Emitted(0, 0, shellReason, contentReason, 0, 0, 0, "");
        }

        public boolean nothing() {
            return shellQuads == 0 && contentQuads == 0;
        }

        /** Hosts that emitted on either surface, capped at the number collected. */
        public int hostsDrawn() {
            // Max, not sum, because a host that emitted on both surfaces is in both counts. E.g.
            // shell 3, content 5, collected 4 gives 4.
            return Math.min(hostsCollected, Math.max(hostsWithShell, hostsWithContent));
        }

        /**
         * One line that names both surfaces, with the reason for each surface that emitted
         * nothing.
         */
        public String describe() {
            if (nothing()) {
                // Both reasons are printed here even if null, unlike the branch below.
                return "*** NOTHING EMITTED - the host was collected but every quad was skipped:"
                        + " shellQuads=0 (" + shellReason + "),"
                        + " contentQuads=0 (" + contentReason + ")" + zeroReason;
            }
            StringBuilder sb = new StringBuilder("shellQuads=").append(shellQuads);
            // A reason is shown only for a zero count with a non-null reason.
            if (shellQuads == 0 && shellReason != null) {
                sb.append(" (").append(shellReason).append(')');
            }
            sb.append(" contentQuads=").append(contentQuads);
            if (contentQuads == 0 && contentReason != null) {
                sb.append(" (").append(contentReason).append(')');
            }
            // zeroReason is appended with no separator before it.
            return sb.append(zeroReason).toString();
        }
    }

    /**
     * Which render types the shell and the contents are drawn with.
     */
    public enum RenderPlan {

        /** Own shell type, own contents type: the default. */
        OWN,
        /** Shell on the vanilla cutout type, contents on the depth-ignoring carried type. */
        SHADER_SHELL;

        /** {@link #SHADER_SHELL} when vanilla geometry is in use, otherwise {@link #OWN}. */
        public static RenderPlan of(boolean vanillaGeometry) {
            return vanillaGeometry ? SHADER_SHELL : OWN;
        }

        /** Whether the shell is drawn with the vanilla cutout type. */
        public boolean vanillaShellType() {
            return this == SHADER_SHELL;
        }

        /** Whether the contents are drawn with a vanilla type: never, they stay on the carried type. */
        public boolean vanillaContentsType() {
            // Constant: both plans keep the contents on the carried type.
            return false;
        }

        /** How the frame's draw types land, phrased for the log. */
        public String describe() {
            return this == SHADER_SHELL
                    ? "shell=vanilla cutout (Iris identity), contents=depth-ignoring carried type"
                    : "shell=carried shell type, contents=depth-ignoring carried type";
        }
    }

    /**
     * The render stage the overlay is submitted at.
     */
    public enum StagePlan {
        /** After the translucent blocks: the default. */
        LATE("minecraft:after_translucent_blocks",
                "the late stage (after every structure the game draws)"),
        /** After the entities, with the world path: used with vanilla geometry. */
        WITH_WORLD("minecraft:after_entities",
                "the world stage (with the world path, under a shader pack)");

        private final String stageName;
        private final String why;

        StagePlan(String stageName, String why) {
            this.stageName = stageName;
            this.why = why;
        }

        public String stageName() {
            return stageName;
        }

        public String why() {
            return why;
        }

        /** Whether the overlay is drawn on the world stage. */
        public boolean withWorld() {
            return this == WITH_WORLD;
        }

        public static StagePlan of(boolean vanillaGeometry) {
            // Chosen on the same flag as RenderPlan.of: vanilla geometry gives WITH_WORLD here and
            // SHADER_SHELL there.
            return vanillaGeometry ? WITH_WORLD : LATE;
        }

        /** Whether this is the late stage, the one used without vanilla geometry. */
        public boolean sameAsBeforeShaders() {
            return this == LATE;
        }
    }

    private CarrierGeometry() {
    }

    public static String hex(int argb) {
        // Locale.ROOT keeps the digits ASCII. Negative ints print as their 32-bit pattern, e.g. -1
        // gives 0xFFFFFFFF and FORCED_TINT gives 0x80FF00FF.
        return String.format(Locale.ROOT, "0x%08X", argb);
    }
}
