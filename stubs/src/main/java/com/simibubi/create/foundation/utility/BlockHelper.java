// Stand-in for Create's com.simibubi.create.foundation.utility.BlockHelper (plain replacement: only the schematic placement).
package com.simibubi.create.foundation.utility;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class BlockHelper {
    private BlockHelper() {
    }

    /**
     * Sets a printed block as it is (clients told, no neighbour updates), loads its block-entity data at the target,
     * then lets the block react to being placed.
     */
    public static void placeSchematicBlock(Level world, BlockState state, BlockPos target, @Nullable ItemStack stack,
                                           @Nullable CompoundTag data) {
        // Sets the state exactly as given; Create's version also clears waterlogging and lets
        // water evaporate in ultrawarm dimensions.
        world.setBlock(target, state, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        if (data != null) {
            BlockEntity blockEntity = world.getBlockEntity(target);
            if (blockEntity != null) {
                CompoundTag copy = data.copy();
                copy.putInt("x", target.getX());
                copy.putInt("y", target.getY());
                copy.putInt("z", target.getZ());
                blockEntity.loadWithComponents(copy, world.registryAccess());
                blockEntity.setChanged();
            }
        }
        try {
            state.getBlock().setPlacedBy(world, target, state, null, stack == null ? ItemStack.EMPTY : stack);
        } catch (RuntimeException ignored) {
            // a block that needs a placer simply skips its placement reaction, as in Create
        }
    }
}
