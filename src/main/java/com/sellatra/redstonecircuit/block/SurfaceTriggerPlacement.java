package com.sellatra.redstonecircuit.block;

import com.sellatra.redstonecircuit.RCRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Places the trigger item as its wall twin ({@link SurfaceTriggerBlock}) when the
 * side of a block is clicked. Top and bottom clicks are left to the trigger's own
 * floor and ceiling placement.
 */
public final class SurfaceTriggerPlacement {
    private SurfaceTriggerPlacement() {
    }

    /** @return the interaction to report, or {@code null} when this click is not ours. */
    @Nullable
    public static InteractionResult tryPlace(UseOnContext context) {
        ItemStack stack = context.getItemInHand();
        if (!(stack.getItem() instanceof BlockItem item) || item.getBlock() != RCRegistry.TRIGGER.get()) return null;

        if (!context.getClickedFace().getAxis().isHorizontal()) return null;
        BlockPlaceContext place = new BlockPlaceContext(context);
        if (!place.canPlace()) return null;

        // The wall twin's own placement: mounted on the clicked face, facing back toward the player.
        Level level = context.getLevel();
        BlockPos pos = place.getClickedPos();
        BlockState state = RCRegistry.SURFACE_TRIGGER.get().getStateForPlacement(place);
        if (state == null) return null;

        level.setBlock(pos, state, Block.UPDATE_ALL);
        SurfaceWirePlacement.consume(level, stack, context);
        SurfaceWirePlacement.playPlaceSound(level, pos, state, context);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
