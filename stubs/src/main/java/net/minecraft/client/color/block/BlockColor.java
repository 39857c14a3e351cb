// Stand-in for Minecraft's net.minecraft.client.color.block.BlockColor (plain replacement: only what redstonecircuit calls).
package net.minecraft.client.color.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** The tint of a block's tinted quads, as ARGB. */
@FunctionalInterface
public interface BlockColor {
    /**
     * Minecraft passes a BlockAndTintGetter here; this stub takes any BlockGetter.
     */
    int getColor(BlockState state, @Nullable BlockGetter level, @Nullable BlockPos pos, int tintIndex);
}
