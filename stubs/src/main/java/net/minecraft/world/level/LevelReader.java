// Stand-in for Minecraft's net.minecraft.world.level.LevelReader (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;

public interface LevelReader extends SignalGetter {
    boolean isClientSide();

    RegistryAccess registryAccess();

    default boolean isLoaded(BlockPos pos) {
        // Only the build height is checked here; Minecraft's level also needs the chunk to be
        // loaded.
        return !isOutsideBuildHeight(pos);
    }
}
