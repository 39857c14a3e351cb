// Stand-in for Create's com.simibubi.create.content.schematics.cannon.LaunchedItem (plain replacement: a block in flight to its target).
package com.simibubi.create.content.schematics.cannon;

import com.simibubi.create.foundation.utility.BlockHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class LaunchedItem {
    public final BlockPos target;
    public final BlockState state;
    @Nullable
    public final CompoundTag data;
    public final int totalTicks;
    public int ticksRemaining;

    public LaunchedItem(BlockPos target, BlockState state, @Nullable CompoundTag data, int totalTicks) {
        this.target = target;
        this.state = state;
        this.data = data;
        this.totalTicks = totalTicks;
        this.ticksRemaining = totalTicks;
    }

    /** One tick of flight; places the block and answers true when it lands. */
    public boolean update(Level world) {
        // This places on a client level too; Create's places only on the server.
        if (--ticksRemaining > 0) {
            return false;
        }
        BlockHelper.placeSchematicBlock(world, state, target, ItemStack.EMPTY, data);
        return true;
    }
}
