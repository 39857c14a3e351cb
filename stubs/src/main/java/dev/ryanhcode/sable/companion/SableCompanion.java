// Stand-in for Sable's dev.ryanhcode.sable.companion.SableCompanion (plain replacement: only what redstonecircuit calls).
package dev.ryanhcode.sable.companion;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;

import org.jetbrains.annotations.Nullable;

/** Sable's query API for other mods. */
public interface SableCompanion {
    /** The sub-level whose plot owns the chunk of {@code pos}, or null. */
    @Nullable
    SubLevelAccess getContaining(Level level, BlockPos pos);

    /** Every sub-level whose world bounds intersect {@code box}. */
    Iterable<? extends SubLevelAccess> getAllIntersecting(Level level, BoundingBox3dc box);
}
