package com.sellatra.redstonecircuit.blueprint;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Remembers, briefly, which region a player asked to capture as a blueprint.
 *
 * <p>An upload is only matched to a request if the player made one under exactly that name and it
 * has not expired; the region then comes from the request, not from the upload.
 */
public final class BlueprintUploadRequests {

    /** How long a request stays valid. */
    private static final long TTL_MILLIS = 60_000L;

    /** Expired entries are swept when the map grows past this. */
    private static final int SWEEP_THRESHOLD = 32;

    /** One pending save: the file name it ends in, the region it covers, and when it expires. */
    public record Pending(String schematic, ResourceKey<Level> dimension, BlockPos first, BlockPos second, long expiresAt) {
    }

    private static final Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();

    private BlueprintUploadRequests() {
    }

    /** Remember a player's request, replacing any earlier one. Ignored if any argument is null. */
    public static void remember(UUID player, String schematic, ResourceKey<Level> dimension, BlockPos first, BlockPos second) {
        if (player == null || schematic == null || dimension == null || first == null || second == null) {
            return;
        }
        // Requested at time t, it is valid until t + 60000 ms on the wall clock.
        PENDING.put(player, new Pending(schematic, dimension, first, second,
                System.currentTimeMillis() + TTL_MILLIS));

        // Below 33 entries, expired requests stay in the map until taken or replaced; take rejects
        // them anyway.
        if (PENDING.size() > SWEEP_THRESHOLD) {
            sweep();
        }
    }

    /**
     * The pending save this upload answers. Returns it only if the name matches and it has not
     * expired; the player's request is removed either way.
     */
    @Nullable
    public static Pending take(UUID player, String schematic) {
        if (player == null || schematic == null) {
            return null;
        }
        // Removed before any check, so a request is answered at most once and a wrong name or
        // expired request still uses it up.
        Pending pending = PENDING.remove(player);
        if (pending == null) {
            return null;
        }
        // Strictly less than, so a request taken at exactly expiresAt is still accepted.
        if (!pending.schematic().equals(schematic) || pending.expiresAt() < System.currentTimeMillis()) {
            return null;
        }
        return pending;
    }

    private static void sweep() {
        long now = System.currentTimeMillis();
        PENDING.entrySet().removeIf(entry -> entry.getValue().expiresAt() < now);
    }
}
