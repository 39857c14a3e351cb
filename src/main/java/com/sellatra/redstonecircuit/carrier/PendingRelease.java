package com.sellatra.redstonecircuit.carrier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * A deferred release: a carrier reported <b>stopMoving</b>, but the host is not
 * released until the evidence gathered per tick settles the question.
 *
 * <p>This class holds the evidence, the decision over it, and the book of open
 * deferrals; it performs no release itself.
 */
final class PendingRelease {

    /** Ticks a deferral may stay open with nothing heard before it is released anyway. */
    static final int GRACE_TICKS = 20;

    private PendingRelease() {}

    /** What the deferral does next. */
    enum Action {
        /** Nothing decisive yet and time is left: keep waiting. */
        DEFER,
        /** Activity was heard from the structure: the release is cancelled and the host keeps riding. */
        CANCEL,
        /** The world block is back: release at its own block. */
        RELEASE_BLOCK_BACK,
        /** The structure is gone: release at the last known pose. */
        RELEASE_STRUCTURE_GONE,
        /** Nothing was heard within {@link #GRACE_TICKS}: release at the last known pose. */
        RELEASE_GRACE_EXPIRED;

        /** Whether the deferral ends with the host released. */
        boolean releases() {
            // DEFER is neither a release nor a cancel, so both releases() and cancels() return
            // false for it.
            return this == RELEASE_BLOCK_BACK || this == RELEASE_STRUCTURE_GONE || this == RELEASE_GRACE_EXPIRED;
        }

        /** Whether the deferral ends with the release cancelled. */
        boolean cancels() {
            return this == CANCEL;
        }
    }

    /**
     * The accumulated evidence for one deferral. Immutable: each update builds
     * a new value.
     */
    record Evidence(
        boolean worldBlockBack,
        boolean structureGone,
        boolean poseArrived,
        boolean actorTicked,
        boolean structureAlive,
        long ticksPending
    ) {

        /** Evidence for a deferral that has just opened. */
        static Evidence fresh() {
            return new Evidence(false, false, false, false, false, 0L);
        }

        /** One more tick with every observation kept as it is. */
        Evidence tick() {
            // Unlike nextTick, this keeps poseArrived and actorTicked, so a pose heard earlier
            // still counts as activity on the next decide.
            return new Evidence(worldBlockBack, structureGone, poseArrived, actorTicked, structureAlive, ticksPending + 1);
        }

        /**
         * One more tick with the world state re-read; pose and actor
         * observations are reset for the new tick.
         */
        Evidence nextTick(boolean blockBackNow, boolean goneNow, boolean aliveNow) {
            // Pose and actor flags start each tick false, so they cancel only if notePose or
            // noteActorTick runs after this call and before decide in the same tick.
            return new Evidence(
                blockBackNow,
                goneNow,
                false,
                false,
                aliveNow,
                ticksPending + 1
            );
        }
    }

    /**
     * Decides a deferral from its evidence: a returned block or a vanished
     * structure releases; any sign of activity cancels; otherwise wait until
     * {@link #GRACE_TICKS} have passed, then release.
     */
    static Action decide(Evidence e) {
        // Order matters here. A returned block or a vanished structure wins over any activity, so
        // a gone structure is released even if a pose arrived this tick.
        if (e.worldBlockBack()) {
            return Action.RELEASE_BLOCK_BACK;
        }
        if (e.structureGone()) {
            return Action.RELEASE_STRUCTURE_GONE;
        }
        if (e.poseArrived() || e.actorTicked() || e.structureAlive()) {
            return Action.CANCEL;
        }
        // Age starts at 0 and nextTick adds 1 per tick. With nothing heard, the 20th advance
        // reaches ticksPending 20 and expires; up to then it stays DEFER.
        return e.ticksPending() >= GRACE_TICKS ? Action.RELEASE_GRACE_EXPIRED : Action.DEFER;
    }

    /** A log line describing the action taken for one carrier and the evidence behind it. */
    static String describe(Action a, Evidence e, String carrier) {
        // worldBlockBack false is logged as "air".
        String why = "worldState=" + (e.worldBlockBack() ? "back" : "air")
            + ", entityGone=" + e.structureGone()
            + ", pose=" + (e.poseArrived() ? "arriving" : "silent")
            + ", actorTick=" + (e.actorTicked() ? "yes" : "no")
            + ", structureAlive=" + e.structureAlive()
            + ", age=" + e.ticksPending() + "t";
        return switch (a) {
            case CANCEL -> "carrier " + carrier + ": stopMoving seen but the structure is still alive (" + why
                + ") - release CANCELLED, the host keeps riding";
            case RELEASE_BLOCK_BACK -> "carrier " + carrier + ": deferred release settled - the world block is back (" + why
                + ") - RELEASED at its own block";
            case RELEASE_STRUCTURE_GONE -> "carrier " + carrier + ": deferred release settled - the structure is gone (" + why
                + ") - RELEASED at the last known pose";
            case RELEASE_GRACE_EXPIRED -> "carrier " + carrier + ": deferred release expired after " + e.ticksPending()
                + "t with nothing heard from the structure (" + why + ") - RELEASED at the last known pose";
            case DEFER -> "carrier " + carrier + ": stopMoving seen but the structure is still alive (" + why
                + ") - release DEFERRED, the host keeps riding";
        };
    }

    /**
     * The open deferrals, keyed by carrier and carrier-local block, in
     * insertion order.
     */
    static final class Book {

        /** One open deferral. */
        record Entry(CarrierId carrier, BlockPos localPos, BlockPos worldBlock, long requestedAt, Evidence evidence) {

            /** This entry advanced by one tick with freshly read world state. */
            Entry next(boolean blockBackNow, boolean goneNow, boolean aliveNow) {
                return new Entry(carrier, localPos, worldBlock, requestedAt,
                    evidence.nextTick(blockBackNow, goneNow, aliveNow));
            }

            /** This entry with the pose and actor observations replaced; everything else, age included, kept. */
            Entry observed(boolean poseArrived, boolean actorTicked) {
                return new Entry(carrier, localPos, worldBlock, requestedAt,
                    new Evidence(evidence.worldBlockBack(), evidence.structureGone(), poseArrived,
                        actorTicked, evidence.structureAlive(), evidence.ticksPending()));
            }
        }

        /**
         * Insertion order is what entries() and carriers() report. Re-putting an existing key
         * keeps its original position.
         */
        private final Map<String, Entry> entries = new LinkedHashMap<>();

        private static String key(CarrierId carrier, BlockPos local) {
            // The key pairs the carrier uuid with the packed local position, so two carriers with
            // the same local block stay separate entries.
            return carrier.uuid() + "|" + local.asLong();
        }

        /**
         * Opens a deferral, or, when one already stands for the same key,
         * updates only its world block and keeps its start tick and evidence.
         * Returns whether a new deferral was opened.
         */
        boolean defer(CarrierId carrier, BlockPos local, BlockPos worldBlock, long nowTick) {
            String k = key(carrier, local);
            Entry existing = entries.get(k);
            if (existing != null) {
                // A repeated stopMoving keeps the original start tick and evidence, so the age is
                // not reset and the grace period cannot be extended by re-deferring.
                entries.put(k, new Entry(existing.carrier(), existing.localPos(), worldBlock,
                    existing.requestedAt(), existing.evidence()));
                return false;
            }
            // Immutable copies are stored so a caller reusing a mutable BlockPos cannot change the
            // stored key position afterwards.
            entries.put(k, new Entry(carrier, local.immutable(), worldBlock.immutable(),
                nowTick, Evidence.fresh()));
            return true;
        }

        /** Drops every deferral of one carrier and returns how many were dropped. */
        int cancel(CarrierId carrier) {
            // Keys are collected first and removed afterwards, because removing from the map while
            // iterating its entrySet would throw ConcurrentModificationException.
            List<String> doomed = new ArrayList<>();
            for (Map.Entry<String, Entry> entry : entries.entrySet()) {
                if (entry.getValue().carrier().equals(carrier)) {
                    doomed.add(entry.getKey());
                }
            }
            doomed.forEach(entries::remove);
            return doomed.size();
        }

        /** Removes and returns every deferral of one carrier. */
        List<Entry> takeCancelled(CarrierId carrier) {
            // The same two-pass removal as cancel, but the removed entries are returned to the
            // caller.
            List<Entry> out = new ArrayList<>();
            List<String> doomed = new ArrayList<>();
            for (Map.Entry<String, Entry> entry : entries.entrySet()) {
                if (entry.getValue().carrier().equals(carrier)) {
                    out.add(entry.getValue());
                    doomed.add(entry.getKey());
                }
            }
            doomed.forEach(entries::remove);
            return out;
        }

        /** Records that a pose arrived for this carrier; returns how many deferrals were touched. */
        int notePose(CarrierId carrier) {
            return observe(carrier, true, false);
        }

        /** Records that an actor ticked for this carrier; returns how many deferrals were touched. */
        int noteActorTick(CarrierId carrier) {
            return observe(carrier, false, true);
        }

        private int observe(CarrierId carrier, boolean pose, boolean tick) {
            int touched = 0;
            for (Map.Entry<String, Entry> entry : entries.entrySet()) {
                Entry e = entry.getValue();
                if (e.carrier().equals(carrier)) {
                    // setValue does not change the map's structure, so it is allowed during
                    // iteration. Both flags are replaced, so notePose clears a prior actor tick
                    // and noteActorTick clears a prior pose.
                    entry.setValue(e.observed(pose, tick));
                    touched++;
                }
            }
            return touched;
        }

        /** A snapshot of the open deferrals. */
        List<Entry> entries() {
            // The copy lets callers settle or forget entries while walking the snapshot.
            return List.copyOf(entries.values());
        }

        /** Replaces the entry under the same key, or removes it when {@code now} is null. */
        void settle(Entry was, @Nullable Entry now) {
            // The key comes from was. If now has a different carrier or local position, it is
            // still stored under was's key.
            String k = key(was.carrier(), was.localPos());
            if (now == null) {
                entries.remove(k);
            } else {
                entries.put(k, now);
            }
        }

        /** Drops one deferral without deciding it. */
        void forget(CarrierId carrier, BlockPos local) {
            entries.remove(key(carrier, local));
        }

        int size() {
            return entries.size();
        }

        boolean isEmpty() {
            return entries.isEmpty();
        }

        /** The distinct carriers with an open deferral, in book order. */
        List<CarrierId> carriers() {
            List<CarrierId> out = new ArrayList<>();
            for (Entry e : entries.values()) {
                if (!out.contains(e.carrier())) {
                    out.add(e.carrier());
                }
            }
            return out;
        }

        void clear() {
            entries.clear();
        }
    }
}
