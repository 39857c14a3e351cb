package com.sellatra.redstonecircuit.client;

import com.sellatra.redstonecircuit.carrier.CarrierHostCheck;
import com.sellatra.redstonecircuit.carrier.CarrierTrace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the one per-frame trace line: a fixed default row of fields, followed by an
 * optional verbose appendix.
 *
 * <p>The default row carries exactly the fields named in {@link #WHITELIST_KEYS}. The frame
 * counters, the flush stages and the renderer's compact summary only join the verbose
 * appendix, and never overwrite a field that is already on the line.
 */
final class CarrierFrameRow {
    /** The names the row writes, once. */
    static final class Keys {
        static final String POSE_AGE = "poseAge";
        static final String CARRIERS = "carriers";
        static final String CARRIED_HOSTS = "carriedHosts";
        static final String LANDED_HOSTS = "landedHosts";
        static final String FALLING_BACK = "fallingBack";
        static final String SIGHT_CHECKED = "sightChecked";
        static final String SIGHT_DRAWN = "sightDrawn";
        static final String SIGHT_REFUSED_HIT = "sightRefusedHit";
        static final String SIGHT_MISS = "sightMiss";
        static final String SIGHT_UNKNOWN_TARGET = "sightUnknownTarget";

        private Keys() {
        }
    }

    /**
     * The exact fields the default row shows. The frame counters are a separate appendix
     * and must not share a key with this list.
     */
    static final List<String> WHITELIST_KEYS = List.of(
            Keys.POSE_AGE,
            Keys.SIGHT_CHECKED,
            Keys.SIGHT_DRAWN,
            Keys.SIGHT_REFUSED_HIT,
            Keys.SIGHT_MISS,
            Keys.SIGHT_UNKNOWN_TARGET,
            Keys.CARRIERS,
            Keys.CARRIED_HOSTS,
            Keys.LANDED_HOSTS,
            Keys.FALLING_BACK);

    static final List<String> COUNTER_KEYS = CarrierTrace.Render.COUNTERS;

    /**
     * Must stay after WHITELIST_KEYS and COUNTER_KEYS: static fields initialise in order, and
     * overlap() reads both lists.
     */
    private static final Set<String> OVERLAP = overlap();

    private static Set<String> overlap() {
        Set<String> both = new LinkedHashSet<>(WHITELIST_KEYS);
        both.retainAll(COUNTER_KEYS);
        if (!both.isEmpty()) {
            // Thrown during class initialisation, so the first use of this class fails rather than
            // any line being written with a key twice.
            throw new IllegalStateException("the default frame row and the frame counters must not share a key, "
                    + "or one of them writes it twice: " + both);
        }
        // Only reached when the intersection is empty, so the empty set is returned directly.
        return Set.of();
    }

    private CarrierFrameRow() {
    }

    /** Always empty: loading the class fails when the default row and the counters share a key. */
    static Set<String> overlappingKeys() {
        return OVERLAP;
    }

    /**
     * The line as fields before it has a string shape: heads, then key/value pairs, then
     * tails. A key is present at most once; {@link #asLine()} reads the line out.
     */
    static final class LogKeys {
        private final Map<String, String> values = new LinkedHashMap<>();
        private final List<String> tails = new ArrayList<>();
        private final List<String> heads = new ArrayList<>();

        LogKeys addHead(String head) {
            // Blank or null heads are dropped; the others are trimmed, so asLine never writes a
            // double space for them.
            if (head != null && !head.isBlank()) {
                heads.add(head.trim());
            }
            return this;
        }

        /** Strict: a second writer of the same key is a defect. */
        LogKeys add(String key, String value) {
            // putIfAbsent returns the previous value. A key first added with a null value counts
            // as absent, so a second add replaces it without throwing.
            if (values.putIfAbsent(key, value) != null) {
                throw new IllegalStateException("the key '" + key + "' is already on this line: "
                        + values.keySet() + " - two fields of the same name make the line, and any count "
                        + "taken from it, unreadable; this is the defect the row builder exists to make impossible");
            }
            return this;
        }

        /** Returns false when the key is already present; the existing value is kept. */
        boolean addIfAbsent(String key, String value) {
            return values.putIfAbsent(key, value) == null;
        }

        /** Absorbs an already-rendered group. Returns how many fields were new. */
        int addAllIfAbsent(String group) {
            // Fields already on the line, from the default row or an earlier group, keep their
            // value and are not counted.
            int added = 0;
            for (Map.Entry<String, String> pair : parse(group).entrySet()) {
                if (addIfAbsent(pair.getKey(), pair.getValue())) {
                    added++;
                }
            }
            return added;
        }

        LogKeys addTail(String tail) {
            if (tail != null && !tail.isBlank()) {
                tails.add(tail.trim());
            }
            return this;
        }

        Set<String> keys() {
            return values.keySet();
        }

        boolean has(String key) {
            return values.containsKey(key);
        }

        String asLine() {
            StringBuilder sb = new StringBuilder();
            for (String head : heads) {
                // A space only between parts, so the line never starts with one, and an empty line
                // stays "".
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(head);
            }
            for (Map.Entry<String, String> entry : values.entrySet()) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(entry.getKey()).append('=').append(entry.getValue());
            }
            for (String tail : tails) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(tail);
            }
            return sb.toString();
        }

        @Override
        public String toString() {
            return asLine();
        }
    }

    /** The whole line: frame head, default fields, optional verbose appendix, then the verdict. */
    static String render(Frame frame, boolean verbose) {
        LogKeys keys = build(frame, verbose);
        // The verdict is added here rather than in build(), so build() is the line without it. A
        // null or blank verdict adds nothing.
        keys.addTail(frame.verdict());
        return keys.asLine();
    }

    /** The structured form of the line, without the verdict. */
    static LogKeys build(Frame frame, boolean verbose) {
        LogKeys keys = new LogKeys();
        addDefaultKeys(keys, frame);
        if (verbose) {
            addVerboseKeys(keys, frame);
        }
        return keys;
    }

    private static void addDefaultKeys(LogKeys keys, Frame frame) {
        // The trailing comma sets the head apart from the fields, e.g. "frame drew 3,
        // poseAge=...".
        keys.addHead(frame.framePhrase() + ",");
        // Field order on the line is this insertion order. Each add is strict, so a key written
        // twice here fails at once.
        keys.add(Keys.POSE_AGE, frame.poseAgePhrase());
        keys.add(Keys.SIGHT_CHECKED, Integer.toString(frame.sight().checked()));
        keys.add(Keys.SIGHT_DRAWN, Integer.toString(frame.sight().drawn()));
        keys.add(Keys.SIGHT_REFUSED_HIT, Integer.toString(frame.sight().refused()));
        keys.add(Keys.SIGHT_MISS, Integer.toString(frame.sight().miss()));
        keys.add(Keys.SIGHT_UNKNOWN_TARGET, Integer.toString(frame.sight().unknownTarget()));
        keys.add(Keys.CARRIERS, Integer.toString(frame.carriers()));
        keys.add(Keys.CARRIED_HOSTS, Integer.toString(frame.carriedHosts()));
        keys.add(Keys.LANDED_HOSTS, Integer.toString(frame.landedHosts()));
        keys.add(Keys.FALLING_BACK, Integer.toString(frame.fallingBack()));
    }

    private static void addVerboseKeys(LogKeys keys, Frame frame) {
        // Null or empty gates show as "[-]". Although added first, this tail is printed after
        // every field, because tails follow the values in asLine.
        String gates = frame.gates() == null || frame.gates().isEmpty() ? "-" : frame.gates();
        keys.addTail("[" + gates + "]");
        // The frame counters only ever join the verbose appendix, never the default row.
        keys.addAllIfAbsent(frame.frameCounters());
        // If the frame counters already carried flushStages, their value is kept and this one is
        // dropped.
        keys.addIfAbsent("flushStages", frame.flushStages());
        // Added after the frame counters; the first writer of a key keeps its value.
        keys.addAllIfAbsent(frame.renderCompact());
    }

    /**
     * One frame's numbers, gathered in one place so the line is written from a single
     * snapshot.
     */
    record Frame(
            int drawn,
            int skippedNoPose,
            int skippedFar,
            int skippedStalePose,
            long worstPoseAgeTicks,
            CarrierHostCheck.Tally sight,
            int carriers,
            int carriedHosts,
            int landedHosts,
            int fallingBack,
            int shellQuads,
            int contentQuads,
            int hostsDrawn,
            String gates,
            String flushStages,
            String frameCounters,
            String renderCompact,
            String verdict) {
        static Frame of(CarrierTrace.Render render, int drawn, int skippedNoPose, int skippedFar, int skippedStalePose,
                        long worstPoseAgeTicks) {
            // The cache counts are read once, here, so the whole line reflects this one moment.
            return new Frame(drawn, skippedNoPose, skippedFar, skippedStalePose, worstPoseAgeTicks, render.sight(),
                    ClientHostCache.carrierCount(), ClientHostCache.carriedSize(), ClientHostCache.landedCount(),
                    ClientHostCache.fallbackCount(), render.shellQuads(), render.contentQuads(), render.hostsDrawn(),
                    render.gates(), render.flushStages(), render.frameCounters(), render.describeWithoutFrameCounters(),
                    render.geometryVerdict());
        }

        String framePhrase() {
            StringBuilder sb = new StringBuilder("frame drew ").append(drawn);
            // The skipped group appears only when a skip count is non-zero, e.g. "frame drew 4
            // skipped(noPose=1 stale=0 far=2)".
            if (skippedNoPose != 0 || skippedStalePose != 0 || skippedFar != 0) {
                sb.append(" skipped(noPose=").append(skippedNoPose)
                        .append(" stale=").append(skippedStalePose)
                        .append(" far=").append(skippedFar).append(')');
            }
            return sb.toString();
        }

        String poseAgePhrase() {
            return CarrierRenderTrace.poseAgePhrase(worstPoseAgeTicks);
        }
    }

    // A field name must not be preceded by a letter, digit or underscore.
    private static final Pattern FIELD_NAME = Pattern.compile("(?<![A-Za-z0-9_])([A-Za-z][A-Za-z0-9_]*)=");

    /**
     * Splits a rendered {@code name=value name=value} group back into key/value pairs; a
     * value runs up to the next field name. The first occurrence of a name wins.
     */
    private static Map<String, String> parse(String group) {
        Map<String, String> out = new LinkedHashMap<>();
        // Null or blank yields no fields, so addAllIfAbsent adds 0.
        if (group == null || group.isBlank()) {
            return out;
        }
        String trimmed = group.trim();
        Matcher matcher = FIELD_NAME.matcher(trimmed);
        List<Integer> valueStarts = new ArrayList<>();
        List<Integer> nameStarts = new ArrayList<>();
        List<String> names = new ArrayList<>();
        while (matcher.find()) {
            nameStarts.add(matcher.start());
            valueStarts.add(matcher.end());
            names.add(matcher.group(1));
        }
        for (int i = 0; i < names.size(); i++) {
            // Each value runs up to the next name's start, and the last one to the end.
            // "reason=too far mode=X" gives reason="too far".
            int to = i + 1 < names.size() ? nameStarts.get(i + 1) : trimmed.length();
            // The first occurrence of a repeated name wins; trimming removes the separating
            // spaces.
            out.putIfAbsent(names.get(i), trimmed.substring(valueStarts.get(i), to).trim());
        }
        return out;
    }
}
