package com.sellatra.redstonecircuit.carrier;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

import org.jetbrains.annotations.Nullable;

/**
 * What carriers put down, keyed by the world position each host landed at.
 *
 * <p>A host is identified by its carrier and local position. Nothing in here
 * touches a level.
 */
public final class LandedHosts {

    /**
     * Replaced on every change, never mutated in place, so a reader holding the
     * previous map keeps a consistent snapshot.
     */
    private volatile Long2ObjectMap<List<CarrierIndex.CarriedView>> byPosition = new Long2ObjectOpenHashMap<>();

    /** Entries, not positions. */
    private volatile int size;

    /** How many distinct carriers the entries belong to; recounted after each change. */
    private volatile int carrierCount;

    /**
     * Note what a carrier put down; a null or empty list changes nothing.
     *
     * <p>A host with the same carrier and local position as one already stored
     * at its position replaces it.
     *
     * @return how many hosts were newly added
     */
    public int stow(@Nullable List<CarrierIndex.CarriedView> hosts) {
        if (hosts == null || hosts.isEmpty()) {
            return 0;
        }
        // Work on a copy and publish it, so a concurrent reader never sees a half-updated map.
        Long2ObjectMap<List<CarrierIndex.CarriedView>> next = copyOf(byPosition);
        int added = 0;
        boolean replaced = false;
        for (CarrierIndex.CarriedView host : hosts) {
            if (host == null) {
                continue;
            }
            // Duplicates within one batch collapse: the later view replaces the earlier one and is
            // counted once.
            if (put(next, host)) added++; else replaced = true;
        }
        // Publish only when something was added or replaced.
        if (added > 0 || replaced) {
            byPosition = next;
            if (added > 0) {
                size += added;
                recountCarriers();
            }
        }
        return added;
    }

    /**
     * Stores {@code host} in its position's bucket, replacing an entry with the
     * same carrier and local position. Returns true when it was newly added.
     */
    private static boolean put(Long2ObjectMap<List<CarrierIndex.CarriedView>> map,
                               CarrierIndex.CarriedView host) {
        // Buckets are keyed by the world position the host landed at; within a bucket, identity is
        // carrier plus local position.
        long key = host.at().asLong();
        List<CarrierIndex.CarriedView> bucket = map.get(key);
        if (bucket == null) {
            bucket = new ArrayList<>(1);
            map.put(key, bucket);
            bucket.add(host);
            return true;
        }
        // Build a new bucket rather than editing this one in place.
        List<CarrierIndex.CarriedView> replacement = new ArrayList<>(bucket.size() + 1);
        boolean replaced = false;
        for (CarrierIndex.CarriedView existing : bucket) {
            // Only the first match is replaced, in its place, keeping bucket order.
            if (!replaced && existing.carrier().equals(host.carrier())
                    && existing.localPos().equals(host.localPos())) {
                replacement.add(host);
                replaced = true;
            } else {
                replacement.add(existing);
            }
        }
        if (!replaced) {
            replacement.add(host);
        }
        map.put(key, replacement);
        return !replaced;
    }

    /**
     * Forget every host landed at a world position.
     *
     * @return how many hosts had been landed there
     */
    public int forgetAt(@Nullable BlockPos worldPos) {
        if (worldPos == null || byPosition.isEmpty()) {
            return 0;
        }
        long pos = worldPos.asLong();
        // The whole bucket goes, whatever carriers it holds.
        List<CarrierIndex.CarriedView> gone = byPosition.get(pos);
        if (gone == null || gone.isEmpty()) {
            return 0;
        }
        // Publish a copy without this key.
        Long2ObjectMap<List<CarrierIndex.CarriedView>> next = copyOf(byPosition);
        next.remove(pos);
        byPosition = next;
        // Size counts entries, so a position holding three hosts lowers it by three.
        size -= gone.size();
        recountCarriers();
        return gone.size();
    }

    /**
     * Forget every host belonging to a carrier.
     *
     * @return how many hosts belonged to it
     */
    public int forgetCarrier(@Nullable CarrierId carrier) {
        if (carrier == null || byPosition.isEmpty()) {
            return 0;
        }
        // Build a new map of filtered buckets and publish it.
        Long2ObjectMap<List<CarrierIndex.CarriedView>> next = new Long2ObjectOpenHashMap<>();
        int dropped = 0;
        for (var row : byPosition.long2ObjectEntrySet()) {
            List<CarrierIndex.CarriedView> kept = null;
            for (CarrierIndex.CarriedView view : row.getValue()) {
                if (view.carrier().equals(carrier)) {
                    dropped++;
                    continue;
                }
                if (kept == null) {
                    kept = new ArrayList<>(row.getValue().size());
                }
                kept.add(view);
            }
            if (kept != null) {
                next.put(row.getLongKey(), kept);
            }
        }
        // Nothing matched, so the published map stays as it was and no recount happens.
        if (dropped == 0) {
            return 0;
        }
        byPosition = next;
        size -= dropped;
        recountCarriers();
        return dropped;
    }

    public void clear() {
        // A fresh map rather than clearing the published one, which a reader may still hold.
        byPosition = new Long2ObjectOpenHashMap<>();
        // Set directly, since an empty map has no carriers to recount.
        size = 0;
        carrierCount = 0;
    }

    /**
     * The hosts in {@code wasHolding} that are no longer in {@code hosts}; all of
     * them when the whole carrier is gone or {@code hosts} is null.
     */
    public static List<CarrierIndex.CarriedView> departed(
            @Nullable List<CarrierIndex.CarriedView> wasHolding,
            @Nullable List<CarrierIndex.CarriedView> hosts,
            boolean wholeCarrierGone) {
        if (wasHolding == null || wasHolding.isEmpty()) {
            return List.of();
        }
        // Nothing is still riding when the carrier is gone or hosts is null, so every held host is
        // returned.
        Set<String> stillRiding = new HashSet<>();
        if (!wholeCarrierGone && hosts != null) {
            for (CarrierIndex.CarriedView host : hosts) {
                stillRiding.add(identity(host));
            }
        }
        List<CarrierIndex.CarriedView> out = new ArrayList<>(wasHolding.size());
        for (CarrierIndex.CarriedView v : wasHolding) {
            if (!stillRiding.contains(identity(v))) {
                out.add(v);
            }
        }
        // An immutable copy; callers cannot change it.
        return List.copyOf(out);
    }

    private static String identity(CarrierIndex.CarriedView v) {
        // carrier + localPos is the host's identity.
        return v.carrier().uuid() + "@" + v.localPos().asLong();
    }

    /**
     * Same format as the view form, so keys built from a carrier and local position match the
     * views' identities.
     */
    private static String identity(CarrierId carrier, BlockPos at) {
        return carrier.uuid() + "@" + at.asLong();
    }

    /**
     * The hosts held at the time of a forget, split by whether their identity is
     * among the forgotten keys.
     */
    public record Forget(
            HashSet<String> keys,
            List<CarrierIndex.CarriedView> held
    ) {
        public List<CarrierIndex.CarriedView> forgotten() {
            List<CarrierIndex.CarriedView> out = new ArrayList<>();
            for (CarrierIndex.CarriedView v : held) {
                if (isForgotten(v)) {
                    out.add(v);
                }
            }
            return List.copyOf(out);
        }

        public List<CarrierIndex.CarriedView> kept() {
            List<CarrierIndex.CarriedView> out = new ArrayList<>();
            for (CarrierIndex.CarriedView v : held) {
                if (!isForgotten(v)) {
                    out.add(v);
                }
            }
            return List.copyOf(out);
        }

        public boolean isForgotten(CarrierIndex.CarriedView v) {
            // A null view is never counted as forgotten.
            return v != null && keys.contains(LandedHosts.identity(v));
        }
    }

    public static Forget forget(
            @Nullable List<CarrierIndex.CarriedView> wasHolding,
            @Nullable List<BlockPos> forgotten,
            CarrierId carrier) {
        // With a null carrier or position list no keys are made, so every held host lands in
        // kept().
        HashSet<String> keys = new HashSet<>();
        if (forgotten != null && carrier != null) {
            for (BlockPos at : forgotten) {
                if (at != null) {
                    keys.add(identity(carrier, at));
                }
            }
        }
        // Copied, so later changes to the caller's list do not change the split.
        return new Forget(keys,
                wasHolding == null ? List.of() : List.copyOf(wasHolding));
    }

    /**
     * Forget one carrier's hosts at the given local positions; other carriers'
     * hosts are untouched.
     *
     * @return how many hosts were forgotten
     */
    public int forgetHosts(@Nullable CarrierId carrier,
                           @Nullable Collection<BlockPos> localPositions) {
        if (carrier == null || localPositions == null
                || localPositions.isEmpty() || byPosition.isEmpty()) {
            return 0;
        }
        // Local positions are compared packed; null entries are skipped, and if all are null
        // nothing can match.
        Set<Long> wanted = new HashSet<>();
        for (BlockPos p : localPositions) {
            if (p != null) {
                wanted.add(p.asLong());
            }
        }
        Long2ObjectMap<List<CarrierIndex.CarriedView>> next = new Long2ObjectOpenHashMap<>();
        int dropped = 0;
        for (var row : byPosition.long2ObjectEntrySet()) {
            List<CarrierIndex.CarriedView> kept = null;
            for (CarrierIndex.CarriedView v : row.getValue()) {
                // Other carriers' hosts at the same local position stay.
                if (v.carrier().equals(carrier)
                        && wanted.contains(v.localPos().asLong())) {
                    dropped++;
                    continue;
                }
                if (kept == null) {
                    kept = new ArrayList<>(row.getValue().size());
                }
                kept.add(v);
            }
            if (kept != null) {
                next.put(row.getLongKey(), kept);
            }
        }
        if (dropped == 0) {
            return 0;
        }
        byPosition = next;
        size -= dropped;
        recountCarriers();
        return dropped;
    }

    /** Every landed host, in no particular order. */
    public List<CarrierIndex.CarriedView> all() {
        // Reads the volatile field once so the whole walk sees one snapshot.
        Long2ObjectMap<List<CarrierIndex.CarriedView>> map = byPosition;
        // Size is only a capacity hint; the list holds whatever this snapshot holds.
        List<CarrierIndex.CarriedView> out = new ArrayList<>(size);
        for (List<CarrierIndex.CarriedView> bucket : map.values()) {
            out.addAll(bucket);
        }
        return out;
    }

    /**
     * Visits the landed hosts whose section is within {@code sectionRadius}
     * sections of the center's on every axis; a negative radius visits nothing.
     */
    public void forEachNear(@Nullable BlockPos center, int sectionRadius,
                            Consumer<CarrierIndex.CarriedView> action) {
        Long2ObjectMap<List<CarrierIndex.CarriedView>> map = byPosition;
        if (map.isEmpty() || center == null) {
            return;
        }
        // Section coordinates are block coordinates shifted right by four, so block -1 is in
        // section -1 and block 16 is in section 1.
        int centerX = SectionPos.blockToSectionCoord(center.getX());
        int centerY = SectionPos.blockToSectionCoord(center.getY());
        int centerZ = SectionPos.blockToSectionCoord(center.getZ());
        for (var row : map.long2ObjectEntrySet()) {
            BlockPos landedAt = BlockPos.of(row.getLongKey());
            // A center at x 20 (section 1) with radius 1 accepts sections 0 to 2, that is blocks 0
            // to 47 on that axis.
            if (Math.abs(SectionPos.blockToSectionCoord(landedAt.getX()) - centerX) <= sectionRadius
                    && Math.abs(SectionPos.blockToSectionCoord(landedAt.getY()) - centerY) <= sectionRadius
                    && Math.abs(SectionPos.blockToSectionCoord(landedAt.getZ()) - centerZ) <= sectionRadius) {
                for (CarrierIndex.CarriedView view : row.getValue()) {
                    action.accept(view);
                }
            }
        }
    }

    public boolean contains(@Nullable BlockPos worldPos) {
        return worldPos != null && byPosition.containsKey(worldPos.asLong());
    }

    /** @see HostPathOwnership#worldPathDraws */
    public static boolean worldPathDraws(boolean worldHost, boolean blockPresent) {
        return HostPathOwnership.worldPathDraws(worldHost, blockPresent);
    }

    /** @see HostPathOwnership#fallbackDraws */
    public static boolean fallbackDraws(boolean worldHost, boolean blockPresent) {
        return HostPathOwnership.fallbackDraws(worldHost, blockPresent);
    }

    /** How many landed host entries there are. */
    public int size() {
        return size;
    }

    /** {@link #size} is entries; this is how many carriers they belong to. */
    public int carrierCount() {
        return carrierCount;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    /** A one-line summary of what is landed. */
    public String describe() {
        if (size == 0) {
            return "landed=0 (nothing put down since this client loaded the level)";
        }
        return "landed=" + size + " host(s) from " + carrierCount
                + " carrier(s), drawn where no block is standing";
    }

    /** Copies the map and each bucket list; the views themselves are shared. */
    private static Long2ObjectMap<List<CarrierIndex.CarriedView>> copyOf(
            Long2ObjectMap<List<CarrierIndex.CarriedView>> source) {
        Long2ObjectMap<List<CarrierIndex.CarriedView>> copy = new Long2ObjectOpenHashMap<>();
        for (var row : source.long2ObjectEntrySet()) {
            copy.put(row.getLongKey(), new ArrayList<>(row.getValue()));
        }
        return copy;
    }

    /** Recount carriers after a mutation. */
    private void recountCarriers() {
        // A full walk of every entry on each change, so a mutation costs time in proportion to
        // everything landed.
        Set<CarrierId> carriers = new HashSet<>();
        for (List<CarrierIndex.CarriedView> bucket : byPosition.values()) {
            for (CarrierIndex.CarriedView view : bucket) {
                carriers.add(view.carrier());
            }
        }
        carrierCount = carriers.size();
    }
}
