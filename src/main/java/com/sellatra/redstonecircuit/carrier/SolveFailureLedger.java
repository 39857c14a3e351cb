package com.sellatra.redstonecircuit.carrier;

import com.sellatra.redstonecircuit.RCConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Counts contained carrier solve failures by exception class. Each new kind
 * is warned about once; repeats are only counted and shown in the
 * {@code /rc physics} report. Kinds past {@link #MAX_KINDS} are pooled and
 * warned about once in total.
 */
public final class SolveFailureLedger {

    /** How many distinct exception kinds the ledger names. */
    public static final int MAX_KINDS = 8;

    /** One named kind; {@code firstCarrier} is the short id of the first carrier that failed with it. */
    private record KindRow(String typeName, int failures, String firstCarrier, String firstMessage) {}

    /**
     * Static and shared by every carrier, guarded by the synchronized methods. Insertion order
     * gives report lines in the order kinds were first seen.
     */
    private static final Map<String, KindRow> KINDS = new LinkedHashMap<>();
    private static int failures;
    private static int pooled;
    private static boolean pooledWarned;

    private SolveFailureLedger() {}

    /**
     * Records one failure. A null throwable is counted but not classified.
     */
    public static synchronized void fail(@Nullable CarrierId carrier, Throwable failure) {
        // Counted before the null check, so failureCount includes unclassified failures.
        failures++;
        if (failure == null) {
            return;
        }
        String kind = kindOf(failure);
        String who = carrier == null ? "?" : carrier.shortId();
        String message = messageOf(failure);
        KindRow row = KINDS.get(kind);
        if (row != null) {
            // KindRow is immutable, so the row is rebuilt with count + 1 while the first carrier
            // and message are kept.
            KINDS.put(kind, new KindRow(kind, row.failures() + 1, row.firstCarrier(), row.firstMessage()));
            return;
        }
        // Pooled kinds are not remembered. Every later failure of an unnamed kind counts as pooled
        // again, and warnedFor stays false for it.
        if (KINDS.size() >= MAX_KINDS) {
            pooled++;
            // A single warning covers all pooled kinds until clear() resets the flag.
            if (!pooledWarned) {
                pooledWarned = true;
                warn("carrier " + who + " solve failed with an exception kind the ledger is already full of "
                    + "(" + MAX_KINDS + " kind(s) named); this is the first of the rest and no further new "
                    + "kind will be printed. First one: " + kind + ": " + message
                    + " - repeats of every kind are counted, not printed (see /rc physics)");
            }
            return;
        }
        KINDS.put(kind, new KindRow(kind, 1, who, message));
        warn("carrier " + who + " solve failed (reported once for this kind of failure; repeats are "
            + "counted, not printed - see /rc physics): " + kind + ": " + message);
    }

    /** Every failure recorded, including pooled and unclassified ones. */
    public static synchronized int failureCount() {
        return failures;
    }

    /** How many kinds are named, at most {@link #MAX_KINDS}. */
    public static synchronized int distinctKinds() {
        return KINDS.size();
    }

    /** Whether this exception class is one of the named kinds, i.e. it has already been warned about. */
    public static synchronized boolean warnedFor(@Nullable Class<?> failure) {
        // Matching is on the exact class name, so a subclass of a named kind is not reported as
        // warned.
        return failure != null && KINDS.containsKey(failure.getName());
    }

    /**
     * The ledger's lines for the {@code /rc physics} report: a summary, one
     * line per named kind, and a note on pooled failures. Empty when nothing
     * has failed.
     */
    public static synchronized List<String> report() {
        List<String> lines = new ArrayList<>();
        if (failures == 0) {
            return lines;
        }
        lines.add("      carrier solve ledger: " + failures + " failure(s) across "
            + KINDS.size() + " named kind(s)" + (pooled > 0 ? " plus " + pooled + " beyond the ledger" : "")
            + " (each kind warns once and then stays quiet)");
        for (KindRow row : KINDS.values()) {
            lines.add("        " + row.typeName() + ": " + row.failures() + " failure(s), first on carrier "
                + row.firstCarrier() + ": " + row.firstMessage());
        }
        if (pooled > 0) {
            lines.add("        (" + pooled + " failure(s) were of kinds beyond the first " + MAX_KINDS
                + "; they are counted here and were warned about once, when the first one appeared)");
        }
        return lines;
    }

    /** Resets all counts and named kinds. */
    public static synchronized void clear() {
        KINDS.clear();
        failures = 0;
        pooled = 0;
        pooledWarned = false;
    }

    /** The throwable's class name, or a fixed label if reading it fails. */
    private static String kindOf(Throwable failure) {
        try {
            return failure.getClass().getName();
        } catch (RuntimeException | LinkageError ignored) {
            return "unknown";
        }
    }

    /** The throwable's message (or its string form), or a fixed label if reading it fails. */
    private static String messageOf(Throwable failure) {
        try {
            String message = failure.getMessage();
            // A null message falls back to toString, which at least carries the class name.
            return message == null ? failure.toString() : message;
        } catch (RuntimeException | LinkageError ignored) {
            return "unreadable";
        }
    }

    private static void warn(String message) {
        // Logging failures are swallowed so the ledger never throws from the caller's catch block.
        try {
            RCConfig.LOGGER.warn("[redstonecircuit] {}", message);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
