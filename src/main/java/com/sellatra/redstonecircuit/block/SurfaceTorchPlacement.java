package com.sellatra.redstonecircuit.block;

import com.sellatra.redstonecircuit.RCRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Places a vanilla redstone torch as its surface replacement when the underside of a
 * block is clicked and the cell below is replaceable.
 */
public final class SurfaceTorchPlacement {
    private SurfaceTorchPlacement() {}

    /** @return the interaction to report, or {@code null} when this click is not ours. */
    @Nullable
    public static InteractionResult tryPlace(UseOnContext context) {
        ItemStack stack = context.getItemInHand();
        if (!(stack.getItem() instanceof BlockItem bi) || bi.getBlock() != Blocks.REDSTONE_TORCH) return null;

        // Only the underside is claimed; every other face is left to vanilla placement.
        Direction clicked = context.getClickedFace();
        if (clicked != Direction.DOWN) return null;
        Level level = context.getLevel();
        // Clicking the underside targets the cell directly below the clicked block.
        BlockPos pos = context.getClickedPos().relative(clicked);
        if (!level.getBlockState(pos).canBeReplaced()) return null;

        SurfaceTorchBlock block = RCRegistry.SURFACE_TORCH.get();
        // The default state is used unchanged; nothing from the click is stored in it.
        BlockState state = block.defaultBlockState();
        // Support is checked before anything changes, so a refused click leaves both the world and
        // the stack untouched.
        if (!block.canStay(state, level, pos)) return null;

        level.setBlock(pos, state, Block.UPDATE_ALL);
        // The item is taken on the server only, and never from an instabuild player; a click with
        // no player still consumes one.
        if (!level.isClientSide
                && (context.getPlayer() == null || !context.getPlayer().getAbilities().instabuild)) {
            stack.shrink(1);
        }
        SoundType sound = state.getSoundType();
        // Same placement sound scaling as vanilla: volume (v + 1) / 2 and pitch times 0.8.
        level.playSound(context.getPlayer(), pos, sound.getPlaceSound(), SoundSource.BLOCKS,
                (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

}
