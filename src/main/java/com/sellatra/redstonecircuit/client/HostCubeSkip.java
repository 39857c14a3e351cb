package com.sellatra.redstonecircuit.client;

import java.util.Set;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * The shared rule for skipping a host's own cube.
 *
 * <p>A position is checked as given, and additionally as a section-local position relative to a
 * section origin, so callers working in either coordinate space can use the same rule.
 */
public final class HostCubeSkip {
    /**
     * Not instantiable; the class only holds the static rule.
     */
    private HostCubeSkip() {}

    /**
     * Whether the cube at {@code pos} belongs to a host and so must be skipped.
     *
     * <p>{@code pos} is first looked up directly. If {@code origin} is a section origin and
     * {@code pos} lies within a section, {@code origin + pos} is looked up as well. A pair that
     * does not fit together is never reinterpreted.
     */
    public static boolean skips(Set<Long> hosts, BlockPos pos, @Nullable BlockPos origin) {
        // A direct hit wins whatever the origin, so callers working in world space may pass a null
        // origin.
        if (hosts.contains(pos.asLong())) {
            return true;
        }
        if (origin == null || !isSectionOrigin(origin) || !isSectionLocal(pos)) {
            return false;
        }
        // Example: origin (16, -32, 0) with local (3, 4, 5) looks up (19, -28, 5).
        return hosts.contains(origin.offset(pos).asLong());
    }

    private static boolean isSectionOrigin(BlockPos origin) {
        // Masking the low four bits also works for negatives: -16 & 0xF is 0, so (-16, 0, 32)
        // counts as an origin.
        return (origin.getX() & 0xF) == 0 && (origin.getY() & 0xF) == 0 && (origin.getZ() & 0xF) == 0;
    }

    private static boolean isSectionLocal(BlockPos pos) {
        return inSection(pos.getX()) && inSection(pos.getY()) && inSection(pos.getZ());
    }

    private static boolean inSection(int value) {
        return value >= 0 && value < 16;
    }
}
