package com.sellatra.redstonecircuit.carrier;

import com.sellatra.redstonecircuit.HostRules;
import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.RCRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Debug trace of edit entries against carried hosts: one line per entry outcome and, on a miss, a table
 * of the live carriers in the dimension. Active when {@link RCConfig#debugLog} is on or a test sink is set.
 *
 * <p>Failures inside the trace are reported once and never propagate to the caller.
 */
public final class CarrierEntryTrace {
    /** At most this many carriers are listed in the candidate table. */
    public static final int CANDIDATE_CARRIER_LIMIT = 3;
    /** At most this many hosts are listed per carrier. */
    public static final int CANDIDATE_HOST_LIMIT = 6;
    /** One message per distinct situation per second; a held-down key must not flood the log. */
    public static final int REPEAT_WINDOW_TICKS = 20;
    /** The candidate table prints at most once per this many ticks. */
    public static final int CANDIDATE_WINDOW_TICKS = 20;
    /** Distinct throttle shapes remembered at once. */
    public static final int MAX_REMEMBERED_SHAPES = 32;
    /** Distinct break events remembered at once. */
    public static final int MAX_REMEMBERED_BREAKS = 32;
    /**
     * Verdict texts. localVerdict's messages begin with RECORD_ABSENT, RECORD_NOT_LIVE or
     * RECORD_AMBIGUOUS, so a log search by prefix finds each case.
     */
    public static final String RECORD_ABSENT = "record absent";
    public static final String RECORD_NOT_LIVE = "record present but NOT live";
    public static final String CARRIER_UNRESOLVED = "carrier resolution failed";
    public static final String RECORD_AMBIGUOUS = "record present in more than one carrier";
    public static final String RECORD_MISSING_IN_PLOT = "plot cell of a live sub-level with no record yet";

    /**
     * Entry lines and the self-heal pass line share this throttle, and so share its 32 remembered
     * shapes.
     */
    private static final Throttle THROTTLE = new Throttle(REPEAT_WINDOW_TICKS, MAX_REMEMBERED_SHAPES);
    /**
     * Set by the first swallowed failure; only reset() clears it.
     */
    private static boolean warned;
    private static final List<Consumer<String>> SINKS = new ArrayList<>();
    /**
     * Counts lines offered to the sinks, including lines a sink then failed on.
     */
    private static int emitted;


    /** Test seam: capture emitted lines through a sink. */
    public static void setSinkForTests(@Nullable Consumer<String> sink) {
        // Replaces any earlier sink. With null no sink is left, so while debug logging is off,
        // entry and insert return at once.
        SINKS.clear();
        if (sink != null) {
            SINKS.add(sink);
        }
    }
    /** Test seam: zero the emitted count and reset the throttle, remembered breaks and warn-once flag. */
    public static void forgetForTests() {
        emitted = 0;
        reset();
    }
    /** Test seam: messages reaching the sink since {@link #forgetForTests}. */
    public static int emittedForTests() {
        return emitted;
    }
    private static void emit(String line) {
        // Without a sink nothing is counted. The log output in entry() and insert() does not go
        // through here.
        if (SINKS.isEmpty() || line == null) {
            return;
        }
        // Counted before delivery, so a line still counts when a sink throws on it.
        emitted++;
        for (Consumer<String> sink : SINKS) {
            try {
                // Each sink's failure is swallowed on its own, so one failing sink never stops
                // delivery to the others.
                sink.accept(line);
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
    }

    private CarrierEntryTrace() {
    }

    public enum Outcome {
        /** The clicked coordinate resolved to a carried host. */
        MATCH,
        /** Nothing resolved for the clicked coordinate. */
        MISS,
        /** A host resolved but the edit was refused. */
        REFUSED,
        /** Neither a host nor a miss; not throttled. */
        NONE
    }

    /** Collects up to {@link #MAX_STEPS} steps of a miss and a final verdict. */
    public static final class Miss {
        /**
         * Steps past the tenth are dropped silently, and describe() shows only the first ten.
         */
        public static final int MAX_STEPS = 10;
        private final List<String> steps = new ArrayList<>();
        private String verdict = "not reached";

        public void step(String text) {
            // Null text is ignored and does not use up a step.
            if (text != null && steps.size() < MAX_STEPS) {
                steps.add(text);
            }
        }

        /**
         * A later verdict replaces an earlier one. Null keeps the current one, which starts as
         * "not reached".
         */
        public void verdict(String text) {
            if (text != null) {
                verdict = text;
            }
        }

        public String describe() {
            return "verdict=" + verdict + " steps=[" + String.join("; ", steps) + "]";
        }

        public int size() {
            return steps.size();
        }
    }

    /**
     * Lines of one shape print at most once per window; the candidate table separately at most once per
     * window. The number of remembered shapes is bounded, the least recently printed is dropped first.
     */
    public static final class Throttle {
        private final int window;
        private final int maxKeys;
        private final Map<String, Long> lastPrinted = new LinkedHashMap<>();
        /**
         * The first call is let through by the flag below, so nothing is ever subtracted from
         * MIN_VALUE. tick - Long.MIN_VALUE would overflow.
         */
        private long lastCandidates = Long.MIN_VALUE;
        private boolean candidatesEverPrinted;

        public Throttle(int window, int maxKeys) {
            // Clamped to 1. A zero or negative window still collapses repeats within the same
            // tick, and the map keeps at least one shape.
            this.window = Math.max(1, window);
            this.maxKeys = Math.max(1, maxKeys);
        }

        /** True when a line of this shape may print now; false while the same shape is inside the window. */
        public boolean allow(String shape, long tick) {
            if (shape == null) {
                return true;   // without a shape there is no repeat to collapse: let it through
            }
            Long previous = lastPrinted.get(shape);
            // With window 20, a shape printed at tick 100 is blocked at 119 and prints again at
            // 120. A tick earlier than the last print is let through, such as a level with a
            // smaller game time.
            if (previous != null && tick >= previous && tick - previous < window) {
                return false;
            }
            // Move a re-seen shape to the most-recent end, so the eviction below drops the least recently printed.
            lastPrinted.remove(shape);
            lastPrinted.put(shape, tick);
            // LinkedHashMap keeps insertion order, so the first key is the least recently printed.
            // With maxKeys 32, the 33rd distinct shape drops that key.
            while (lastPrinted.size() > maxKeys) {
                String oldest = lastPrinted.keySet().iterator().next();
                lastPrinted.remove(oldest);
            }
            return true;
        }

        /** True when the candidate table may print now; at most once per window, independent of the shape. */
        public boolean allowCandidates(long tick) {
            // This uses the fixed CANDIDATE_WINDOW_TICKS, not the window given to the constructor.
            // A tick earlier than the last table is let through, as in allow().
            if (candidatesEverPrinted && tick >= lastCandidates && tick - lastCandidates < CANDIDATE_WINDOW_TICKS) {
                return false;
            }
            candidatesEverPrinted = true;
            lastCandidates = tick;
            return true;
        }

        public int size() {
            return lastPrinted.size();
        }

        public void clear() {
            lastPrinted.clear();
            lastCandidates = Long.MIN_VALUE;
            candidatesEverPrinted = false;
        }
    }

    /**
     * Throttle shape: entry, outcome, and the raw coordinate while any carrier is live, otherwise {@code "any"}.
     *
     * @param anyCarrier whether the carrier index still lists anything in the dimension
     */
    public static String shape(String entry, Outcome outcome, @Nullable BlockPos rawPos, boolean anyCarrier) {
        // While no carrier is live, every coordinate for one entry and outcome shares the shape
        // "any". A run of misses across many blocks then collapses to one line per window.
        String where = anyCarrier && rawPos != null ? rawPos.toShortString() : "any";
        return entry + "|" + outcome + "|" + where;
    }

    // === the formatting — pure, so it is tested without a level =======================================

    /** One entry line. {@code raw} is the clicked coordinate. */
    public static String entryLine(String entry, String who, String raw, String face, String hand, String item,
                                   String tool, Outcome outcome, String detail) {
        return "[redstonecircuit] carrier entry trace: entry=" + entry + " by=" + who + " raw=" + raw
                + " face=" + face + " hand=" + hand + " item=" + item + " tool=" + tool
                + " -> " + outcome + (detail == null || detail.isEmpty() ? "" : " " + detail);
    }

    /** One insert line — same shape as {@link #entryLine}, distinct name for log greps. */
    public static String insertLine(String entry, String who, String raw, String face, String hand, String item,
                                    String tool, Outcome outcome, String detail) {
        return "[redstonecircuit] carrier insert trace: entry=" + entry + " by=" + who + " raw=" + raw
                + " face=" + face + " hand=" + hand + " item=" + item + " tool=" + tool
                + " -> " + outcome + (detail == null || detail.isEmpty() ? "" : " " + detail);
    }

    /** Table header: {@code carriers} lines follow; {@code more} counts the carriers that did not fit. */
    public static String candidateHeader(String entry, String raw, String dimension, int carriers, int more) {
        // With 5 live carriers the caller passes carriers=3 and more=2, so the header ends ",
        // ...+2 more carrier(s)".
        return "[redstonecircuit] carrier entry candidates: " + carriers + " live carrier(s) in " + dimension
                + " (entry=" + entry + " missed at " + raw + "); K=" + CANDIDATE_CARRIER_LIMIT + " M=" + CANDIDATE_HOST_LIMIT
                + ", local=(\u2026) world=(\u2026) per host" + (more > 0 ? ", ...+" + more + " more carrier(s)" : "");
    }

    /** One carrier's line: its pose and its host pairs. */
    public static String candidateLine(String carrierId, String pose, String hosts) {
        return "[redstonecircuit]   carrier " + carrierId + " pose=" + pose + " hosts=[" + hosts + "]";
    }

    /** First {@code limit} live hosts as local/world pairs, with a count of the rest. */
    public static String hostPairs(@Nullable CarrierPose pose, List<CarriedHost> liveHosts, int limit) {
        // With 8 live hosts and limit 6, six pairs print, followed by " ...+2".
        if (liveHosts == null || liveHosts.isEmpty() || limit <= 0) {
            return "none";
        }
        StringBuilder sb = new StringBuilder();
        int shown = 0;
        for (CarriedHost host : liveHosts) {
            if (shown >= limit) {
                break;
            }
            if (shown > 0) {
                sb.append(' ');
            }
            sb.append("local=(").append(host.localPos().toShortString()).append(") world=(");
            BlockPos world = null;
            try {
                // A null pose prints every world position as "?", the same as a failed projection.
                world = pose == null ? null : CarrierProjection.project(pose, host.localPos());
            } catch (RuntimeException | LinkageError unreadable) {
                // an unprojectable host prints as "?"
            }
            sb.append(world == null ? "?" : world.toShortString()).append(')');
            shown++;
        }
        if (liveHosts.size() > shown) {
            sb.append(" ...+").append(liveHosts.size() - shown);
        }
        return sb.toString();
    }

    // === side effects — defensive, never throw ========================================================

    /**
     * Emit one entry line; a miss while carriers are live is followed by the candidate table as separate lines.
     *
     * @param hit the resolved hit on a match, otherwise {@code null}
     */
    public static void entry(@Nullable ServerLevel level, String entry, @Nullable ServerPlayer player,
                             @Nullable BlockPos rawPos, @Nullable Direction face, @Nullable InteractionHand hand,
                             @Nullable ItemStack stack, Outcome outcome, @Nullable CarriedBlockRemoval.Hit hit,
                             @Nullable String detail) {
        // Cheap: the common interaction on a normal world logs nothing and allocates nothing.
        if (!RCConfig.debugLog() && SINKS.isEmpty()) {
            return;
        }
        try {
            // A null level reads as tick 0 on every call. A throttled shape from a null level then
            // prints once and stays suppressed until it is evicted or reset() runs.
            long tick = level == null ? 0 : level.getGameTime();
            // An index that cannot be read counts as no carriers. Misses then share the "any"
            // shape and get no candidate table.
            boolean anyCarrier = hasLiveCarriers(level);
            // Only misses and refusals are throttled; a MATCH or NONE always prints.
            if (outcome != Outcome.MATCH && outcome != Outcome.NONE && !THROTTLE.allow(shape(entry, outcome, rawPos, anyCarrier), tick)) {
                return;
            }
            String line = entryLine(entry, whoOf(player), posText(rawPos), faceText(face), handText(hand),
                    itemText(stack), toolText(stack), outcome, matchDetail(outcome, hit, rawPos, detail));
            // Sinks receive the line even with debug logging off. The log receives it only with
            // debug logging on.
            emit(line);
            if (RCConfig.debugLog()) {
                RCConfig.LOGGER.info("{}", line);
            }
            // The table follows its own entry line and has its own once-per-window throttle in
            // candidates().
            if (outcome == Outcome.MISS && anyCarrier) {
                emitCandidates(level, entry, rawPos, tick);
            }
        } catch (RuntimeException | LinkageError failed) {
            warnOnce(failed);   // the trace never breaks the thing that logs
        }
    }

    /** Emit one insert line; not throttled and without a candidate table. */
    public static void insert(@Nullable ServerLevel level, String entry, @Nullable ServerPlayer player,
                              @Nullable BlockPos rawPos, @Nullable Direction face, @Nullable InteractionHand hand,
                              @Nullable ItemStack stack, Outcome outcome, @Nullable String detail) {
        if (!RCConfig.debugLog() && SINKS.isEmpty()) {
            return;
        }
        try {
            // Not throttled: every insert that gets past the enable check prints.
            String line = insertLine(entry, whoOf(player), posText(rawPos), faceText(face), handText(hand),
                    itemText(stack), toolText(stack), outcome, detail);
            emit(line);
            if (RCConfig.debugLog()) {
                RCConfig.LOGGER.info("{}", line);
            }
        } catch (RuntimeException | LinkageError failed) {
            warnOnce(failed);
        }
    }

    /** Names the resolver, position and dimension of a lookup, with the carrier index's current numbers. */
    public static String lookupAt(@Nullable ServerLevel level, String resolver, @Nullable BlockPos pos) {
        StringBuilder sb = new StringBuilder("(looked up with ").append(resolver)
                .append(" at ").append(posText(pos));
        if (level != null) {
            sb.append(" in ").append(level.dimension().location());
        }
        sb.append("; ");
        try {
            // The index is read whether or not the store is active, and the on/off flag is
            // reported beside its numbers.
            CarriedHostIndex index = level == null ? null : CarrierStore.indexOf(level);
            if (index == null) {
                sb.append("no carrier index for this level");
            } else {
                sb.append("carrierStore=").append(CarrierStore.isActive() ? "on" : "off")
                        .append(" carriers=").append(index.carrierCount())
                        .append(" hosts=").append(index.size())
                        .append(" riding=").append(index.carriedCount())
                        .append(" empty=").append(index.isEmpty());
            }
        } catch (RuntimeException | LinkageError unreadable) {
            sb.append("index unreadable (").append(unreadable.getClass().getSimpleName()).append(')');
        }
        return sb.append(')').toString();
    }

    public static boolean hasLiveCarriers(@Nullable ServerLevel level) {
        // An inactive store counts as no live carriers, even when an index exists.
        if (level == null || !CarrierStore.isActive()) {
            return false;
        }
        try {
            CarriedHostIndex index = CarrierStore.indexOf(level);
            return index != null && !index.isEmpty();
        } catch (RuntimeException | LinkageError unreadable) {
            return false;
        }
    }

    /**
     * The candidate table for a miss — empty when there is nothing to report or the table is throttled.
     * At most {@link #CANDIDATE_CARRIER_LIMIT} carriers and {@link #CANDIDATE_HOST_LIMIT} hosts per carrier.
     */
    public static List<String> candidates(@Nullable ServerLevel level, String entry, @Nullable BlockPos rawPos,
                                          long tick) {
        List<String> out = new ArrayList<>();
        if (level == null) {
            return out;
        }
        try {
            // The candidate window is taken before the index is read. A call that then finds no
            // carriers has still started a new window.
            if (!CarrierStore.isActive() || !THROTTLE.allowCandidates(tick)) {
                return out;
            }
            CarriedHostIndex index = CarrierStore.indexOf(level);
            if (index == null || index.isEmpty()) {
                return out;
            }
            List<CarrierId> carriers = index.carriers();
            if (carriers.isEmpty()) {
                return out;
            }
            out.add(candidateHeader(entry, posText(rawPos), level.dimension().location().toString(),
                    Math.min(carriers.size(), CANDIDATE_CARRIER_LIMIT), Math.max(0, carriers.size() - CANDIDATE_CARRIER_LIMIT)));
            int shown = 0;
            for (CarrierId carrier : carriers) {
                if (shown >= CANDIDATE_CARRIER_LIMIT) {
                    break;
                }
                shown++;
                // A carrier without a pose is still listed. It shows "none (no pose)" and every
                // host's world position prints as "?".
                CarrierPose pose = CarrierStore.poseOf(level, carrier);
                List<CarriedHost> live = index.liveHostsOf(carrier);
                out.add(candidateLine(carrier.shortId(), pose == null ? "none (no pose)" : pose.describe(),
                        hostPairs(pose, live, CANDIDATE_HOST_LIMIT)));
            }
        } catch (RuntimeException | LinkageError unreadable) {
            // Report the failure as a line instead of throwing.
            out.add("[redstonecircuit] carrier entry candidates: unavailable (" + unreadable.getClass().getSimpleName() + ")");
        }
        return out;
    }

    private static void emitCandidates(@Nullable ServerLevel level, String entry, @Nullable BlockPos rawPos,
                                       long tick) {
        // These lines go only to the log, never to the sinks, and are not counted in emitted.
        for (String line : candidates(level, entry, rawPos, tick)) {
            RCConfig.LOGGER.info("{}", line);
        }
    }

    // === the self-heal sweep ==========================================================================

    /**
     * One line per host the sweep handled: MATCH when it dropped the host, REFUSED when it left it alone.
     *
     * @param view the structure view state, {@code null} when it could not be read
     */
    public static void selfHeal(@Nullable ServerLevel level, CarrierId carrier, CarriedHost host,
                                @Nullable CarriedBlockRemoval.StructureViewState view, @Nullable BlockPos now,
                                @Nullable CarriedBlockRemoval.Destroyed destroyed, @Nullable String refusal) {
        // Unlike entry(), this is not enabled by a test sink alone; debug logging must be on.
        if (!RCConfig.debugLog() || carrier == null || host == null) {
            return;
        }
        // A MATCH bypasses the throttle in entry(); a refusal is throttled like a miss.
        Outcome outcome = destroyed != null ? Outcome.MATCH : Outcome.REFUSED;
        String detail = "view=" + (view == null ? "unreadable" : view.name())
                + " now=" + posText(now)
                + " breakEventSeenAtThisHost=" + breakEventSeenForHost(carrier, host.localPos())
                + (destroyed != null
                ? " " + destroyDetail(destroyed)
                : " refused: " + (refusal == null ? "the sweep left it alone" : refusal));
        // Player, face, hand and stack are all null, so the line prints "-" for who and "n/a" for
        // face, hand, item and tool.
        entry(level, "SELF_HEAL", null, host.localPos(), null, null, null, outcome, null, detail);
    }

    /** One throttled line per sweep pass, with its visited, carrier and dropped counts. */
    public static void selfHealPass(@Nullable ServerLevel level, int visited, int carriers, int dropped) {
        if (!RCConfig.debugLog()) {
            return;
        }
        try {
            long tick = level == null ? 0 : level.getGameTime();
            // A fixed shape in the shared throttle, so at most one pass line prints per 20 ticks
            // whatever the counts.
            if (!THROTTLE.allow("SELF_HEAL_PASS|PASS|any", tick)) {
                return;
            }
            RCConfig.LOGGER.info("[redstonecircuit] carrier self-heal trace: pass visited={} carrier(s)={} dropped={}; a pass that visits anything prints this, so its absence means the sweep is switched off (carrierSelfHealCheckPerTick=0) or there is nothing riding a structure",
                    visited, carriers, dropped);
        } catch (RuntimeException | LinkageError failed) {
            warnOnce(failed);
        }
    }

    // === break events =================================================================================

    private static final Set<String> BREAK_SEEN = new LinkedHashSet<>();

    /**
     * Remember that a break event was seen for {@code (carrier, localPos)}. The set is bounded; the oldest
     * entry is dropped first.
     */
    public static void noteBreakEvent(@Nullable CarrierId carrier, @Nullable BlockPos localPos,
                                      @Nullable BlockPos rawPos) {
        // The key is the carrier's shortId and the local position joined by "|".
        String key = breakKey(carrier, localPos);
        if (key == null) {
            // Without a carrier-local key, remember the raw coordinate instead.
            key = "raw|" + posText(rawPos);
        }
        try {
            // A duplicate key is neither re-added nor moved, so eviction follows the order keys
            // were first noted, not last seen. Throttle, by contrast, moves a re-printed shape to
            // the end.
            if (!BREAK_SEEN.add(key)) {
                return;
            }
            // Once 32 keys are held, the 33rd distinct key drops the earliest one.
            while (BREAK_SEEN.size() > MAX_REMEMBERED_BREAKS) {
                String oldest = BREAK_SEEN.iterator().next();
                BREAK_SEEN.remove(oldest);
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Bookkeeping must never break the caller.
        }
    }
    /** Whether a break event was remembered for this host; raw-keyed events never match. */
    public static boolean breakEventSeenForHost(@Nullable CarrierId carrier, @Nullable BlockPos localPos) {
        String key = breakKey(carrier, localPos);
        return key != null && BREAK_SEEN.contains(key);
    }

    /** Number of remembered break events. */
    public static int rememberedBreaks() {
        return BREAK_SEEN.size();
    }

    @Nullable
    private static String breakKey(@Nullable CarrierId carrier, @Nullable BlockPos localPos) {
        // Null when either part is missing. noteBreakEvent then falls back to a raw key, and
        // breakEventSeenForHost reports false.
        return carrier != null && localPos != null
                ? carrier.shortId() + "|" + localPos.toShortString()
                : null;
    }

    // === formatting helpers — each tolerates null and a stale stack ===================================

    public static String whoOf(@Nullable ServerPlayer player) {
        if (player == null) {
            return "-";
        }
        try {
            // "-" means no player was given; "?" means the profile could not be read.
            return player.getGameProfile().getName();
        } catch (RuntimeException | LinkageError unknown) {
            return "?";
        }
    }

    public static String posText(@Nullable BlockPos pos) {
        return pos == null ? "?" : pos.toShortString();
    }

    public static String faceText(@Nullable Direction face) {
        return face == null ? "n/a" : face.getName();
    }

    public static String handText(@Nullable InteractionHand hand) {
        return hand == null ? "n/a" : hand.name();
    }

    /** The held item's registry id and count, tolerating a stale or modded stack. */
    public static String itemText(@Nullable ItemStack stack) {
        if (stack == null) {
            return "n/a";
        }
        if (stack.isEmpty()) {
            return "empty";
        }
        ResourceLocation id = null;
        try {
            id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        } catch (RuntimeException | LinkageError noRegistry) {
            // an unreadable registry prints as "unregistered"
        }
        // A stack of 12 stone prints "minecraft:stone x12".
        return (id == null ? "unregistered" : id.toString()) + " x" + stack.getCount();
    }

    /** Which of the mod's tools, if any, was held. */
    public static String toolText(@Nullable ItemStack stack) {
        if (stack == null) {
            return "n/a";
        }
        if (stack.isEmpty()) {
            return "bare hand";
        }
        try {
            // The first match wins, so a stack that is both a wrench and a component reports
            // "wrench".
            if (RCRegistry.isWrench(stack)) {
                return "wrench";
            }
            if (RCRegistry.isRotationRod(stack)) {
                return "rotation rod";
            }
            if (HostRules.componentFor(stack) != null) {
                return "component";
            }
            return "other";
        } catch (RuntimeException | LinkageError noRegistry) {
            return "other";
        }
    }

    /**
     * The verdict of a carrier-local scan: whether any record is keyed by the clicked coordinate, and how many
     * of those records are live (not landed).
     */
    public static String localVerdict(@Nullable CarrierStore.LocalScan scan, @Nullable BlockPos localPos) {
        String at = posText(localPos);
        // A null scan and an empty one give the same absent verdict; a null scan reports 0
        // carriers scanned.
        if (scan == null || scan.records().isEmpty()) {
            return "record absent (no carrier in this dimension holds a record keyed by " + at
                    + "; scanned " + (scan == null ? 0 : scan.scanned()) + " carrier(s)" + capNote(scan) + ")";
        }
        int live = 0;
        StringBuilder described = new StringBuilder();
        for (CarrierStore.LocalRecord record : scan.records()) {
            if (described.length() > 0) {
                described.append(", ");
            }
            // Live means not landed. The live count picks the verdict below: none, more than one,
            // or exactly one.
            boolean carried = !record.host().landed();
            if (carried) {
                live++;
            }
            described.append(record.carrier().shortId()).append(record.carrier().isSubLevel() ? " (sub-level)" : " (contraption)")
                    .append(" landed=").append(record.host().landed())
                    .append(" at=").append(record.host().at().toShortString())
                    .append(" slot=").append(record.host().slot() == null ? "empty" : (Object) record.host().slot().type);
        }
        String tail = " scanned " + scan.scanned() + " carrier(s)" + capNote(scan) + "]";
        if (live == 0) {
            return "record present but NOT live: a record IS keyed by " + at + ", and none of them is riding ["
                    + described + tail;
        }
        if (live > 1) {
            return "record present in more than one carrier: " + live + " live carriers hold a host at " + at + " ["
                    + described + tail;
        }
        return "a LIVE record IS keyed by " + at + ": " + described
                + " - the clicked coordinate is exactly a live host's own key, so a resolver that misses"
                + " here is looking the record up by something else" + tail;
    }

    private static String capNote(@Nullable CarrierStore.LocalScan scan) {
        return scan != null && scan.capped() ? ", capped at 64" : "";
    }

    /** Detail for an entry line: the hit's carrier and positions on a match, then the caller's own detail. */
    static String matchDetail(Outcome outcome, @Nullable CarriedBlockRemoval.Hit hit,
                              @Nullable BlockPos rawPos, @Nullable String detail) {
        StringBuilder sb = new StringBuilder();
        if (outcome == Outcome.MATCH) {
            if (hit != null) {
                sb.append("carrier=").append(hit.carrier().shortId())
                        .append(" local=").append(posText(hit.localPos()))
                        .append(" world=").append(posText(hit.worldPos()))
                        .append(" via=").append(hit.projected() ? "projection" : "structure-block")
                        .append(" rawIsLocal=").append(hit.localPos().equals(rawPos));
            } else {
                sb.append("resolved (the caller's own detail below; no Hit record)");
            }
        }
        if (detail != null && !detail.isEmpty()) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(detail);
        }
        // With neither a match detail nor caller detail, a fallback phrase keeps the line from
        // ending right after the outcome.
        if (sb.length() == 0) {
            sb.append(outcome == Outcome.MATCH ? "resolved" : "not a carried host");
        }
        return sb.toString();
    }

    /** The resolved carrier, positions, drop position and slot type of a destroyed host. */
    public static String destroyDetail(@Nullable CarriedBlockRemoval.Destroyed destroyed) {
        if (destroyed == null) {
            return "resolved to nothing";
        }
        return "resolvedCarrier=" + destroyed.carrier().shortId()
                + " resolvedLocal=" + posText(destroyed.localPos())
                + " resolvedWorld=" + posText(destroyed.worldPos())
                + " dropPos=" + posText(destroyed.dropPos())
                + " type=" + (destroyed.slot() == null ? "-" : (Object) destroyed.slot().type);
    }

    private static void warnOnce(Throwable failed) {
        if (!warned) {
            // Only the first failure is logged; later ones are swallowed silently until reset().
            warned = true;
            RCConfig.LOGGER.warn("[redstonecircuit] carrier entry trace failed (reported once): {}", failed.toString());
        }
    }

    /** Clears the throttle, the remembered break events and the warn-once flag. */
    public static void reset() {
        // The emitted count is not zeroed here; forgetForTests does both.
        THROTTLE.clear();
        BREAK_SEEN.clear();
        warned = false;
    }

    /** The shared throttle. */
    public static Throttle throttle() {
        return THROTTLE;
    }
}
