package com.sellatra.redstonecircuit.logic;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * Sync torches grouped by their channel, plus the torches kept out of every
 * channel.
 */
public final class SyncChannels {
    /** channel -> its torches. Only channels that actually have torches exist here. */
    private final Map<Integer, Set<BlockPos>> members = new LinkedHashMap<>();
    /** torch -> its channel, so a dropped torch can find its set again. */
    private final Map<BlockPos, Integer> channelOf = new LinkedHashMap<>();
    /** Torches tracked without a channel. */
    private final Set<BlockPos> solo = new LinkedHashSet<>();

    /** A torch joined a channel, possibly again, possibly moving from another one. */
    public void put(BlockPos pos, int channel) {
        // A non-channel value is ignored outright, and the torch keeps whatever grouping it had.
        if (pos == null || !SyncTorchRule.isChannel(channel)) {
            return;
        }
        BlockPos key = pos.immutable();
        // A torch put on a channel is no longer solo.
        solo.remove(key);
        Integer previous = channelOf.put(key, channel);
        // previous is unboxed for the comparison, so channels compare by value, not by Integer
        // identity.
        if (previous != null && previous != channel) {
            // It moved channel — drop it from the set it no longer belongs to.
            Set<BlockPos> old = members.get(previous);
            if (old != null) {
                old.remove(key);
                if (old.isEmpty()) {
                    members.remove(previous);
                }
            }
        }
        members.computeIfAbsent(channel, ignored -> new LinkedHashSet<>()).add(key);
    }

    /** Takes a torch out of its channel and keeps it as solo. */
    public void putSolo(BlockPos pos) {
        if (pos == null) {
            return;
        }
        BlockPos key = pos.immutable();
        // Dropping first keeps a torch from being both solo and on a channel.
        dropFromChannel(key);
        solo.add(key);
    }

    /** Forgets a torch, whether solo or on a channel. */
    public void remove(BlockPos pos) {
        if (pos == null) {
            return;
        }
        BlockPos key = pos.immutable();
        // A torch is never both solo and on a channel, so stopping here misses nothing.
        if (solo.remove(key)) {
            return;
        }
        dropFromChannel(key);
    }

    private void dropFromChannel(BlockPos key) {
        Integer previous = channelOf.remove(key);
        if (previous == null) {
            return;
        }
        Set<BlockPos> group = members.get(previous);
        if (group != null) {
            group.remove(key);
            if (group.isEmpty()) {
                members.remove(previous);
            }
        }
    }

    /** The channel of a torch — 0 for one without a channel here. */
    public int channelOf(BlockPos pos) {
        // Also 0 for solo and unknown torches. 0 is never a channel, since isChannel needs a value
        // above 0.
        Integer channel = channelOf.get(pos);
        return channel == null ? 0 : channel;
    }

    /** Every torch on a channel. Empty, never null, for one nobody has. */
    public Set<BlockPos> membersOf(int channel) {
        Set<BlockPos> group = members.get(channel);
        // Copies, so callers cannot change the grouping through the result.
        return group == null ? Set.of() : Set.copyOf(group);
    }

    /** A copy of the solo torches. */
    public Set<BlockPos> soloPositions() {
        return Set.copyOf(solo);
    }

    public Set<Integer> channels() {
        return Set.copyOf(members.keySet());
    }

    /** A copy of the whole grouping, for diagnostics. */
    public Map<Integer, Collection<BlockPos>> snapshot() {
        Map<Integer, Collection<BlockPos>> out = new LinkedHashMap<>();
        for (Map.Entry<Integer, Set<BlockPos>> entry : members.entrySet()) {
            out.put(entry.getKey(), Set.copyOf(entry.getValue()));
        }
        return out;
    }

    public int size() {
        // channelOf and solo never share a torch, so the sum counts each torch once.
        return channelOf.size() + solo.size();
    }

    public boolean isEmpty() {
        return channelOf.isEmpty() && solo.isEmpty();
    }

    public void clear() {
        members.clear();
        channelOf.clear();
        solo.clear();
    }
}
