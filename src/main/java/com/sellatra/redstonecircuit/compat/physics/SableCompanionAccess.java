package com.sellatra.redstonecircuit.compat.physics;

import dev.ryanhcode.sable.ActiveSableCompanion;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The single raw reference to Sable's active companion. Keeping it in one place means the rest of the
 * mod never touches the companion API directly.
 */
final class SableCompanionAccess {
    private SableCompanionAccess() {
    }

    /**
     * The sub-level containing a world point, or {@code null} when there is none.
     */
    @Nullable
    static SubLevelAccess getContaining(Level level, BlockPos worldPos) {
        // Throws IllegalStateException, rather than returning null, when the companion itself is
        // absent.
        return companion().getContaining(level, worldPos);
    }

    /**
     * Every sub-level intersecting the box.
     */
    static Iterable<? extends SubLevelAccess> getAllIntersecting(Level level, BoundingBox3dc box) {
        return companion().getAllIntersecting(level, box);
    }

    private static SableCompanion companion() {
        // This should only be reached when Sable is installed. If the companion is null anyway, throwing
        // here is clearer than the NullPointerException it would otherwise become at the call site.
        ActiveSableCompanion companion = Sable.HELPER;
        // Sable.HELPER is read on every call, not cached.
        if (companion == null) {
            throw new IllegalStateException("Sable is loaded but its companion API is unavailable; the physics-compat gate is wrong");
        }
        // The cast assumes the active companion implements SableCompanion; otherwise it throws
        // ClassCastException.
        return (SableCompanion) companion;
    }
}
