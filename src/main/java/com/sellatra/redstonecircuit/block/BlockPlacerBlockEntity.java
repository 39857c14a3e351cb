package com.sellatra.redstonecircuit.block;

import com.sellatra.redstonecircuit.RCRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.DispenserBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The block placer's box: the dispenser's nine slots and window, holding
 * block items only - the machine has no other use for anything.
 */
public class BlockPlacerBlockEntity extends DispenserBlockEntity {

    public BlockPlacerBlockEntity(BlockPos pos, BlockState state) {
        super(RCRegistry.BLOCK_PLACER_ENTITY.get(), pos, state);
    }

    /** Only a block can go in. */
    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof BlockItem;
    }

    /** The first slot that holds something, or -1 when the box is empty. */
    public int firstFilledSlot() {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            if (!getItem(slot).isEmpty()) {
                return slot;
            }
        }
        return -1;
    }
}
