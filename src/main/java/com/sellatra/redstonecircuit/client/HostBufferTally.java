package com.sellatra.redstonecircuit.client;

import java.util.Arrays;
import java.util.Locale;

/**
 * Client-side diagnostic counters: how many vertices of each kind were written into each buffer
 * source, what the last flushed or handed-over batch held, and how much was written since then.
 */
final class HostBufferTally {

    /** A buffer source quads are written into.
     *
     * Each names the render stage that submits it and whether this build submits it
     * itself ({@link #submittedByUs()}); a source we do not submit is handed over with
     * {@link HostBufferTally#handOver} instead of being flushed. */
    enum Sink {
        /**
         * Ordinals index the counter arrays, so adding or reordering constants moves every slot.
         * The arrays are sized from values() and follow along.
         */
        WORLD("world", "minecraft:after_entities", true),
        CARRIED("carried", "minecraft:after_translucent_blocks", true),
        RENDERER("renderer", "LevelRenderer translucent section layer", false);

        private final String label;
        private final String stage;
        private final boolean submittedByUs;

        Sink(String label, String stage, boolean submittedByUs) {
            this.label = label;
            this.stage = stage;
            this.submittedByUs = submittedByUs;
        }

        String label() {
            return label;
        }

        String stage() {
            return stage;
        }

        /** True when this build submits the source itself. */
        boolean submittedByUs() {
            return submittedByUs;
        }
    }

    /** Whose geometry the vertices belong to: the host's own shell, its contents, or our interior. */
    enum Kind {
        SHELL("shell"),
        /**
         * The label is singular, so describe() prints this kind as ContentQuads.
         */
        CONTENTS("content"),
        INTERIOR("interior");

        private final String label;

        Kind(String label) {
            this.label = label;
        }

        String label() {
            return label;
        }
    }

    private static final int SINKS = Sink.values().length;
    private static final int KINDS = Kind.values().length;

    /** Vertices written since the last flush or hand-over, indexed by sink then kind. */
    private static final int[] WRITTEN = new int[SINKS * KINDS];
    /** Vertices in the last flushed or handed-over batch, indexed by sink then kind. */
    private static final int[] FLUSHED = new int[SINKS * KINDS];
    /** Vertices written into a sink since its last flush or hand-over. */
    private static final int[] POST_FLUSH = new int[SINKS];

    private HostBufferTally() {}

    private static int index(Sink sink, Kind kind) {
        // Sink-major layout over nine slots; for example, index(CARRIED, INTERIOR) = 1 * 3 + 2 =
        // 5.
        return sink.ordinal() * KINDS + kind.ordinal();
    }

    /** We wrote {@code vertices} into {@code sink}'s buffer. */
    static void written(Sink sink, Kind kind, int vertices) {
        // Zero and negative counts are dropped, so the counters never go down between snapshots.
        if (vertices <= 0) {
            return;
        }
        WRITTEN[index(sink, kind)] += vertices;
        POST_FLUSH[sink.ordinal()] += vertices;
    }

    /**
     * Marks the sink's pending batch as flushed. Only valid for a sink this build submits
     * itself; any other sink throws.
     */
    static void flush(Sink sink) {
        if (!sink.submittedByUs()) {
            // Calling the wrong method for a sink throws instead of recording the batch.
            throw new IllegalArgumentException("flush(" + sink + ") is a lie: this build does not"
                + " submit the " + sink.label() + " source - " + sink.stage() + " does."
                + " Use handOver() for a source we merely hand on.");
        }
        snapshot(sink);
    }

    /** Marks the sink's pending batch as handed on to the stage that submits it.
     *
     * Only valid for a sink this build does not submit itself; any other sink throws. */
    static void handOver(Sink sink) {
        if (sink.submittedByUs()) {
            throw new IllegalArgumentException("handOver(" + sink + ") is wrong: this build"
                + " submits the " + sink.label() + " source itself at " + sink.stage()
                + ". Use flush().");
        }
        snapshot(sink);
    }

    /**
     * Shared by flush and handOver. The last batch replaces FLUSHED outright instead of adding to
     * it, and the sink's pending and stray counts restart at zero.
     */
    private static void snapshot(Sink sink) {
        int base = sink.ordinal() * KINDS;
        for (int kind = 0; kind < KINDS; kind++) {
            FLUSHED[base + kind] = WRITTEN[base + kind];
            WRITTEN[base + kind] = 0;
        }
        POST_FLUSH[sink.ordinal()] = 0;
    }

    static int writtenVertices(Sink sink, Kind kind) { return WRITTEN[index(sink, kind)]; }

    static int flushedVertices(Sink sink, Kind kind) { return FLUSHED[index(sink, kind)]; }

    /** Quads of this kind in the sink's last flushed batch. */
    static int flushedQuads(Sink sink, Kind kind) { return FLUSHED[index(sink, kind)] / 4; }

    /** Quads of this kind in the sink's last handed-over batch; the same count as
     * {@link #flushedQuads}, named for sinks that are handed over. */
    static int handedOverQuads(Sink sink, Kind kind) { return FLUSHED[index(sink, kind)] / 4; }

    /** Vertices written into the sink since its last flush or hand-over. */
    static int postFlushWrites(Sink sink) { return POST_FLUSH[sink.ordinal()]; }

    /**
     * A warning line when quads were emitted for a sink this build submits but none reached its
     * flushed batch. Null otherwise.
     */
    static String nothingFlushedWhileEmitting(Sink sink, int emittedQuads, int flushedQuads) {
        if (!sink.submittedByUs()) {
            // Sinks we do not submit are not judged here.
            return null;
        }
        // Only emitting with nothing flushed warns; any flushed quads, or none emitted, return
        // null.
        if (emittedQuads <= 0 || flushedQuads > 0) {
            return null;
        }
        return "*** " + sink.label().toUpperCase(java.util.Locale.ROOT) + " STAGE WROTE NOTHING "
            + "INTO ITS OWN BUFFER - " + emittedQuads + " quad(s) were emitted and none reached the "
            + sink.label() + " source, which this build submits at " + sink.stage()
            + ". They went to a source that was already ended, so they will never be submitted: "
            + "this is a WRONG-BUFFER defect, not a depth, matrix or configuration one ***"
            + postFlushSentence();
    }

    /**
     * Reports stray writes for every sink, not only the one being judged.
     */
    static String postFlushSentence() {
        StringBuilder sb = new StringBuilder();
        for (Sink sink : Sink.values()) {
            int stray = POST_FLUSH[sink.ordinal()];
            if (stray > 0) {
                sb.append(" (").append(stray).append(" vertex/vertices were written into the ")
                    .append(sink.label()).append(" source AFTER we were done with it at ").append(sink.stage())
                    .append("; a draw point is aiming at a finished batch)");
            }
        }
        return sb.toString();
    }

    /**
     * The per-sink breakdown, each sink carrying its own shell/contents/interior split
     * so a flushed total is never just a number you have to trust.
     */
    static String describe() {
        StringBuilder sb = new StringBuilder();
        for (Sink sink : Sink.values()) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(sink.label()).append("Buf")
                .append(sink.submittedByUs() ? "FlushedQuads=" : "HandedOverQuads=");
            // The total sums vertices before dividing by 4, so it can exceed the per-kind quads
            // added up. For example, 2 shell and 2 interior vertices give a total of 1 quad but 0
            // for each kind.
            int total = 0;
            for (int kind = 0; kind < KINDS; kind++) {
                total += FLUSHED[sink.ordinal() * KINDS + kind];
            }
            sb.append(total / 4).append(" (");
            for (Kind kind : Kind.values()) {
                if (kind != Kind.values()[0]) {
                    sb.append(' ');
                }
                sb.append(sink.label()).append("Buf").append(capitalise(kind.label()))
                    .append("Quads=").append(flushedQuads(sink, kind));
            }
            sb.append(')');
            int stray = POST_FLUSH[sink.ordinal()];
            if (stray > 0) {
                sb.append(" *** ").append(sink.label()).append("BufPostFlushVertices=").append(stray)
                    .append(" ***");
            }
        }
        return sb.toString();
    }

    private static String capitalise(String text) {
        // Every Kind label is non-empty, so charAt(0) always has a character to take.
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /** Seam for tests: the counters are static, so a test needs to clear them. */
    static void resetForTest() {
        Arrays.fill(WRITTEN, 0);
        Arrays.fill(FLUSHED, 0);
        Arrays.fill(POST_FLUSH, 0);
    }
}
