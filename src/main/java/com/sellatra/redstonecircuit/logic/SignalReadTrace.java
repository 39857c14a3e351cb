package com.sellatra.redstonecircuit.logic;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.carrier.CarrierId;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * Debug-only counters and a per-tick sample of cross-structure signal reads,
 * gated by {@link RCConfig#debugLog()} so the normal path pays nothing.
 *
 * <p>Only the first read of a tick is kept as a sample; the counters
 * accumulate until {@link #reset}.
 */
public final class SignalReadTrace {
    /**
     * These counters are static and shared by every level. Only reset clears them; closeTick does
     * not.
     */
    private static long projectedReads;
    private static long structureReads;
    private static long declines;
    private static long suppressionBlocked;
    /** Reads answered from the world store. */
    private static long worldStoreReads;
    @Nullable private static Read lastRead;

    private SignalReadTrace() {}

    /**
     * One cross-structure read attempt: which structure asked, which cell it
     * asked about, what each candidate source said, and which one became the
     * answer.
     *
     * @param asker           The structure that read; {@code null} for the
     *                        world.
     * @param position        The asked cell.
     * @param crossStructure  Whether the cell is another structure's.
     * @param worldProjection World-projection verdict, as text.
     * @param structureFrame  Structure-frame verdict, as text.
     * @param finalSource     Where the answer came from.
     * @param answer          The redstone answer.
     */
    public record Read(@Nullable CarrierId asker, BlockPos position, boolean crossStructure,
        String worldProjection, String structureFrame, String finalSource, int answer) {
        /** One line describing the read. */
        public String describe() {
            return "cross-structure read attempt:"
                + " asker=" + (asker == null ? "the world" : asker.shortId())
                + " asked=" + position.toShortString()
                + (crossStructure ? " (another sub-level's coordinate)" : " (own structure)")
                + " worldProjection=" + worldProjection
                + " structureFrame=" + structureFrame
                + " finalAnswer=" + finalSource + "=" + answer;
        }

        /** The structure that asked, or {@code null} for the world. */
        @Nullable
        public CarrierId asker() {
            return asker;
        }
    }

    /**
     * Counts one read by its final source and keeps it as the tick's sample
     * when no read was kept yet.
     */
    public static void record(@Nullable CarrierId asker, @Nullable BlockPos position, boolean crossStructure,
        String worldProjection, String structureFrame, BlockSignalSources.Source finalSource, int answer) {
        // The gate comes first, so counters stay at zero while debugging is off. A null position
        // or source is ignored entirely.
        if (!RCConfig.debugLog() || position == null || finalSource == null) return;
        // Any other source may still become the sample but is counted nowhere.
        if (finalSource == BlockSignalSources.Source.WORLD_STORE) worldStoreReads++;
        else if (finalSource == BlockSignalSources.Source.WORLD_PROJECTION) projectedReads++;
        else if (finalSource == BlockSignalSources.Source.STRUCTURE_FRAME) structureReads++;
        // Only the first read of a tick is kept. Later reads are still counted.
        if (lastRead == null) {
            // immutable() keeps a mutable position from changing the sample afterwards. For
            // example, WORLD_STORE is stored as "world_store".
            lastRead = new Read(asker, position.immutable(), crossStructure, worldProjection, structureFrame,
                finalSource.name().toLowerCase(Locale.ROOT), answer);
        }
    }

    /** Whether tracing is on. */
    public static boolean enabled() {
        return RCConfig.debugLog();
    }

    /** Counts a read blocked by suppression. */
    public static void suppressionBlocked() {
        if (RCConfig.debugLog()) suppressionBlocked++;
    }

    /** Counts a declined structure-frame read. */
    public static void declined() {
        if (RCConfig.debugLog()) declines++;
    }

    /**
     * Closes the tick: returns the line for the kept read, if any and if
     * debugging is on. The kept read is cleared either way.
     */
    public static List<String> closeTick() {
        Read read = lastRead;
        // The sample is cleared before the debug check, so turning debugging off mid-tick leaves
        // no stale read for the next tick.
        lastRead = null;
        if (read == null || !RCConfig.debugLog()) return List.of();
        return List.of("[redstonecircuit] " + read.describe());
    }

    /** Closes the tick and logs its line. */
    public static void flush() {
        for (String line : closeTick()) RCConfig.LOGGER.info(line);
    }

    /** A summary of the counters, or empty while all of them are zero. */
    public static String describe() {
        // Returns empty while nothing was counted, so callers can skip the summary.
        if (projectedReads == 0 && structureReads == 0 && worldStoreReads == 0 && declines == 0 && suppressionBlocked == 0) return "";
        return "carrierReads: worldProjection=" + projectedReads + " via=world-projection"
            + " structureFrame=" + structureReads + " via=structure-frame"
            + " structureDeclines=" + declines
            + " worldStore=" + worldStoreReads
            + " suppressionBlocked=" + suppressionBlocked
            + " lastRead=" + lastReadMode();
    }

    /** The read mode the counters point to. */
    public static String lastReadMode() {
        // Any decline takes precedence, even with structure reads counted. world_projection is
        // also the answer when nothing was counted.
        if (structureReads > 0 && declines == 0) return "structure_frame";
        if (declines > 0) return "cross_structure_declined";
        return "world_projection";
    }

    /** Counted world-projection reads. */
    public static long projectedReads() {
        return projectedReads;
    }

    /** Counted structure-frame reads. */
    public static long structureReads() {
        return structureReads;
    }

    /** Counted structure-frame declines. */
    public static long declines() {
        return declines;
    }

    /** Counted reads blocked by suppression. */
    public static long suppressionBlockedCount() {
        return suppressionBlocked;
    }

    /** Counted world-store reads. */
    public static long worldStoreReads() {
        return worldStoreReads;
    }

    /** Clears the counters and the kept read. */
    public static void reset() {
        // This clears the kept sample too, just as closeTick does.
        projectedReads = 0;
        structureReads = 0;
        declines = 0;
        suppressionBlocked = 0;
        worldStoreReads = 0;
        lastRead = null;
    }
}
