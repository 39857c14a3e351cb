package com.sellatra.redstonecircuit.client;

import com.sellatra.redstonecircuit.network.RCNetwork;
import com.sellatra.redstonecircuit.network.RCNetwork.SyncGroupPayload.CarriedMember;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** The staging area between {@link RCNetwork.SyncGroupPayload} arriving and the lines being drawn.
 *
 *  <p>Groups are held per dimension, with a full replacement on every apply and a {@link #clear()} to
 *  forget everything.</p>
 */
public final class SyncGroupView {

    /** Dimension to channel to the member positions to draw a link between. */
    private static final Map<ResourceKey<Level>, Map<Integer, Set<BlockPos>>> GROUPS = new LinkedHashMap<>();

    /** Dimension to channel to moving/stored members. */
    private static final Map<ResourceKey<Level>, Map<Integer, Set<CarriedMember>>> CARRIED = new LinkedHashMap<>();

    static {
        // Runs once, when this class is initialised, handing applyCarried to the payload.
        RCNetwork.SyncGroupPayload.installCarriedSink(SyncGroupView::applyCarried);
    }

    private SyncGroupView() {}

    /** Replaces everything known about {@code dimension}. Channels not present stop being drawn.
     *
     *  <p>Takes immutable copies of the given sets.</p>
     *  <p>Also drops the carried members of {@code dimension}; {@link #applyCarried} sets them anew.</p> */
    public static void apply(ResourceKey<Level> dimension, Map<Integer, ? extends Collection<BlockPos>> groups) {
        Map<Integer, Set<BlockPos>> copy = new LinkedHashMap<>();
        for (Map.Entry<Integer, ? extends Collection<BlockPos>> entry : groups.entrySet()) {
            // Set.copyOf rejects null elements and drops duplicates. A null position throws before
            // GROUPS is touched, so the earlier state stays as it was.
            copy.put(entry.getKey(), Set.copyOf(entry.getValue()));
        }
        GROUPS.put(dimension, copy);
        // A later apply wipes the carried members for the dimension, so applyCarried must follow
        // apply to take effect.
        CARRIED.put(dimension, Map.of());
    }

    /** Replaces only the carried members for {@code dimension}. */
    public static void applyCarried(ResourceKey<Level> dimension,
                                    Map<Integer, ? extends Collection<CarriedMember>> carried) {
        Map<Integer, Set<CarriedMember>> copy = new LinkedHashMap<>();
        for (Map.Entry<Integer, ? extends Collection<CarriedMember>> entry : carried.entrySet()) {
            copy.put(entry.getKey(), Set.copyOf(entry.getValue()));
        }
        // All carried channels of the dimension are replaced, not merged.
        CARRIED.put(dimension, copy);
    }

    /** The world members of one channel in one dimension, or an empty set. */
    public static Set<BlockPos> membersOf(ResourceKey<Level> dimension, int channel) {
        Map<Integer, Set<BlockPos>> groups = GROUPS.get(dimension);
        if (groups == null) {
            return Set.of();
        }
        Set<BlockPos> members = groups.get(channel);
        return members == null ? Set.of() : Set.copyOf(members);
    }

    /** The moving/stored members of one channel in one dimension, or an empty set. */
    public static Set<CarriedMember> carriedOf(ResourceKey<Level> dimension, int channel) {
        Map<Integer, Set<CarriedMember>> carried = CARRIED.get(dimension);
        if (carried == null) {
            return Set.of();
        }
        Set<CarriedMember> members = carried.get(channel);
        return members == null ? Set.of() : Set.copyOf(members);
    }

    /** Every channel that currently has world or carried members known in {@code dimension}. */
    public static Set<Integer> channels(ResourceKey<Level> dimension) {
        Map<Integer, Set<BlockPos>> groups = GROUPS.get(dimension);
        Map<Integer, Set<CarriedMember>> carried = CARRIED.get(dimension);
        if (groups == null && carried == null) {
            return Set.of();
        }
        Set<Integer> out = new LinkedHashSet<>();
        if (groups != null) {
            out.addAll(groups.keySet());
        }
        if (carried != null) {
            out.addAll(carried.keySet());
        }
        // Set.copyOf does not keep the insertion order built above.
        return Set.copyOf(out);
    }

    /** The channel {@code pos} is on in {@code dimension}, or {@code 0} if it is not a world member of
     *  any group. */
    public static int channelAt(ResourceKey<Level> dimension, BlockPos pos) {
        Map<Integer, Set<BlockPos>> groups = GROUPS.get(dimension);
        if (groups == null) {
            return 0;
        }
        // If a position is listed under several channels, the first channel in insertion order
        // wins.
        for (Map.Entry<Integer, Set<BlockPos>> entry : groups.entrySet()) {
            if (entry.getValue().contains(pos)) {
                return entry.getKey();
            }
        }
        return 0;
    }

    /** The total number of world member positions currently known for {@code dimension}. */
    public static int memberCount(ResourceKey<Level> dimension) {
        Map<Integer, Set<BlockPos>> groups = GROUPS.get(dimension);
        if (groups == null) {
            return 0;
        }
        int count = 0;
        // A position listed under two channels counts twice.
        for (Set<BlockPos> members : groups.values()) {
            count += members.size();
        }
        return count;
    }

    public static int carriedCount(ResourceKey<Level> dimension) {
        Map<Integer, Set<CarriedMember>> carried = CARRIED.get(dimension);
        if (carried == null) {
            return 0;
        }
        int count = 0;
        for (Set<CarriedMember> members : carried.values()) {
            count += members.size();
        }
        return count;
    }

    /** Forgets everything. */
    public static void clear() {
        GROUPS.clear();
        CARRIED.clear();
    }
}
