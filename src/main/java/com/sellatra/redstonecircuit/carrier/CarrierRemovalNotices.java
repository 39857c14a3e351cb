package com.sellatra.redstonecircuit.carrier;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Remembers, per dimension, which carriers a client has been told about, so
 * that a removal notice is only owed for a carrier it can know of, and counts
 * the removal notices sent and suppressed.
 *
 * <p>Dimensions are keyed by string; a {@code null} dimension maps to the
 * empty key.
 */
public final class CarrierRemovalNotices {

    /** Per dimension: carrier ids the client has been told about. */
    private final Map<String, Set<UUID>> mentioned = new HashMap<>();
    /** Removal notices sent. */
    private int noticesSent;
    /** Removal notices suppressed because the carrier was never mentioned. */
    private int noticesSuppressed;

    /**
     * A null dimension and the empty string share one bucket.
     */
    private static String key(String dimension) { return dimension == null ? "" : dimension; }

    /** Remember that the carrier was named for the dimension. */
    public void mentioned(String dimension, CarrierId carrier) {
        // A null carrier is never remembered, and wasMentioned answers false for it.
        if (carrier == null) return;
        // Carriers are remembered by uuid, so two CarrierIds with the same uuid count once.
        // Repeats are harmless.
        mentioned.computeIfAbsent(key(dimension),
                k -> new HashSet<>()).add(carrier.uuid());
    }

    /** Was this carrier ever named for the dimension? */
    public boolean wasMentioned(String dimension, CarrierId carrier) {
        if (carrier == null) return false;
        Set<UUID> s = mentioned.get(key(dimension));
        return s != null && s.contains(carrier.uuid());
    }

    /**
     * Whether a removal notice is owed: only for a carrier that was
     * mentioned for the dimension.
     */
    public boolean owesRemoval(String dimension, CarrierId carrier) {
        // This does not change any count: the caller records the outcome through noteRemovalSent
        // or noteRemovalSuppressed.
        return wasMentioned(dimension, carrier);
    }

    /** Count a removal notice that was sent. */
    public void noteRemovalSent() { noticesSent++; }

    /** Count a removal notice that was suppressed. */
    public void noteRemovalSuppressed() { noticesSuppressed++; }

    /**
     * The sent and suppressed counters span all dimensions and are never reset; clear forgets only
     * the mentions.
     */
    public int noticesSent() { return noticesSent; }
    public int noticesSuppressed() { return noticesSuppressed; }

    /** Number of carriers currently remembered for the dimension. */
    public int mentionedCount(String dimension) {
        Set<UUID> s = mentioned.get(key(dimension));
        return s == null ? 0 : s.size();
    }

    /** Forget every carrier remembered for the dimension. */
    public void clear(String dimension) { mentioned.remove(key(dimension)); }

    /** One line for the diagnostics. */
    public String describe(String dimension) {
        // Sent and suppressed are totals for all dimensions, while mentioned is for this dimension
        // only.
        return "removalNotices: sent=" + noticesSent + " suppressed=" + noticesSuppressed
                + " mentioned=" + mentionedCount(dimension)
                + " (suppressed = the client was never told about that carrier)";
    }
}
