// Stand-in for Jade's snownee.jade.api.BlockAccessor (plain replacement: only what redstonecircuit calls).
package snownee.jade.api;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** The block the player is looking at. */
public interface BlockAccessor {
    Level getLevel();

    BlockPos getPosition();

    BlockState getBlockState();
}
