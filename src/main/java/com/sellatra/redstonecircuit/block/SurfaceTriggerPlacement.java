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
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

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

        Direction clicked = context.getClickedFace();
        if (!clicked.getAxis().isHorizontal()) return null;
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos().relative(clicked);
        if (!level.getBlockState(pos).canBeReplaced()) return null;

        Block block = RCRegistry.SURFACE_TRIGGER.get();
        Direction mount = clicked.getOpposite();
        BlockState state = block.defaultBlockState()
                .setValue(SurfaceTriggerBlock.MOUNT, mount)
                .setValue(SurfaceTriggerBlock.FACING,
                        SurfaceDiodeBlock.placementFacing(mount, directionToward(context),
                                context.getHorizontalDirection().getOpposite()));
        if (!state.canSurvive(level, pos)) return null;

        level.setBlock(pos, state, Block.UPDATE_ALL);
        if (!level.isClientSide && (context.getPlayer() == null || !context.getPlayer().getAbilities().instabuild)) {
            stack.shrink(1);
        }
        SoundType sound = state.getSoundType();
        level.playSound(context.getPlayer(), pos, sound.getPlaceSound(), SoundSource.BLOCKS,
                (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** The direction pointing back toward the placing player, or the horizontal opposite without one. */
    private static Direction directionToward(UseOnContext context) {
        if (context.getPlayer() == null) {
            return context.getHorizontalDirection().getOpposite();
        }
        Vec3 look = context.getPlayer().getLookAngle();
        return Direction.getNearest(-look.x, -look.y, -look.z);
    }
}
