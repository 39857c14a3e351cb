package com.sellatra.redstonecircuit.compat.physics;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * The assemblies waiting to be judged by {@link SableAssemblyWatch}, oldest
 * first. At most {@link #MAX_PENDING} are kept; the oldest entry is dropped
 * when that width is exceeded.
 */
public final class PlacerAssemblyWatch {

    /** The number of claims held at once. */
    public static final int MAX_PENDING = 64;

    /** One claim waiting for its sub-level to be judged. */
    public record Pending(UUID uuid, ResourceKey<Level> dimension, BlockPos worldTarget, long tick) {
    }

    /**
     * LinkedHashMap keeps insertion order, so the head is the oldest claim. The map is not
     * thread-safe itself, so every access goes through a synchronized method.
     */
    private static final Map<UUID, Pending> PENDING = new LinkedHashMap<>();

    private PlacerAssemblyWatch() {
    }

    /**
     * Opens (or reopens) one entry. {@code tick} is the game tick on which the
     * assembly was started; the entry is judged on a later tick.
     */
    public static synchronized void watch(UUID uuid, ResourceKey<Level> dimension, BlockPos worldTarget,
                                          long tick) {
        // Incomplete claims are dropped silently and never reach the judge.
        if (uuid == null || dimension == null || worldTarget == null) {
            return;
        }
        Pending entry = new Pending(uuid, dimension, worldTarget, tick);
        // Removing first moves a reopened uuid to the newest end. A plain put would keep its old
        // position and make it the next one evicted.
        PENDING.remove(uuid);
        PENDING.put(uuid, entry);
        // Eviction works from the head. For example, the 65th distinct claim drops the oldest one,
        // which is then never judged.
        while (PENDING.size() > MAX_PENDING) {
            Iterator<UUID> oldest = PENDING.keySet().iterator();
            oldest.next();
            oldest.remove();
        }
    }

    /** The claims still waiting, oldest first. */
    public static synchronized List<Pending> pending() {
        // Returns a copy, so callers can resolve entries while iterating over this list.
        return List.copyOf(PENDING.values());
    }

    /** Forgets one entry; returns whether it was still pending. */
    public static synchronized boolean resolve(UUID uuid) {
        return uuid != null && PENDING.remove(uuid) != null;
    }

    /** Test hook. */
    public static synchronized void clearForTests() {
        PENDING.clear();
    }
}
