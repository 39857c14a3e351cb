package com.sellatra.redstonecircuit.blueprint;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Remembers the most recent blueprint save: its file name, dimension and the two corners of its
 * region. Only one save is kept; a newer one replaces it.
 */
public final class BlueprintLocalSaves {

    /** The file name, dimension and corners of one save. */
    public record Save(
            String fileName,
            ResourceKey<Level> dimension,
            BlockPos first,
            BlockPos second) {
    }

    /** The last remembered save, shared across threads. */
    @Nullable
    private static volatile Save last;

    private BlueprintLocalSaves() {
    }

    /** Remember a save, replacing the previous one. Ignored if any argument is null. */
    public static void remember(String fileName, ResourceKey<Level> dimension, BlockPos first, BlockPos second) {
        // A partial save is never stored, so any save that find returns has all four parts set.
        if (fileName == null || dimension == null || first == null || second == null) {
            return;
        }
        last = new Save(fileName, dimension, first, second);
    }

    /** The remembered save, but only if it has this file name. */
    @Nullable
    public static Save find(String fileName) {
        // Read the volatile field once so the null check, the name check and the returned value
        // all see the same save, even if another thread replaces it in between.
        Save save = last;
        return save != null && save.fileName().equals(fileName) ? save : null;
    }
}
