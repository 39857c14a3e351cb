/*
 * Places a surface-mounted twin of three particular repeater items when one is used on a side or
 * bottom face. tryPlace maps the held block to its twin through twinFor, and returns null whenever
 * a check fails so that ordinary placement can proceed. Otherwise it builds the state from the
 * mount side and directionToward, sets the block, uses up the item and plays the placement sound.
 */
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

public final class SurfaceVariableRepeaterPlacement {
    private SurfaceVariableRepeaterPlacement() {
    }

    @Nullable
    public static InteractionResult tryPlace(UseOnContext context) {
        ItemStack stack = context.getItemInHand();
        if (!(stack.getItem() instanceof BlockItem item)) return null;
        // A null result here means the held block has no surface twin.
        SurfaceVariableRepeaterBlock block = twinFor(item.getBlock());
        if (block == null) return null;

        Direction clicked = context.getClickedFace();
        // Clicks on a top face are left to the normal floor placement.
        if (clicked == Direction.UP) return null;
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos().relative(clicked);
        if (!level.getBlockState(pos).canBeReplaced()) return null;

        // Mount names the face of the supporting block. Clicking a block's north face places at
        // the position north of it, with mount SOUTH.
        Direction mount = clicked.getOpposite();
        BlockState state = block.defaultBlockState()
                .setValue(SurfaceDiodeBlock.MOUNT, mount)
                .setValue(SurfaceDiodeBlock.FACING,
                SurfaceDiodeBlock.placementFacing(mount, directionToward(context), context.getHorizontalDirection().getOpposite()));
        if (!block.canStay(state, level, pos)) return null;

        // The lock state is worked out before the block is set, so the first state written is
        // already correct.
        state = state.setValue(SurfaceRepeaterBlock.LOCKED, block.isLocked(level, pos, state));
        level.setBlock(pos, state, 3);
        // The item is used up only on the server, and never for players with instabuild.
        if (!level.isClientSide && (context.getPlayer() == null || !context.getPlayer().getAbilities().instabuild)) {
            stack.shrink(1);
        }
        SoundType sound = state.getSoundType();
        level.playSound(context.getPlayer(), pos, sound.getPlaceSound(), SoundSource.BLOCKS,
                (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Nullable
    private static SurfaceVariableRepeaterBlock twinFor(Block block) {
        if (block == RCRegistry.RETAINING_REPEATER.get()) {
            return RCRegistry.SURFACE_RETAINING_REPEATER.get();
        } else if (block == RCRegistry.DOUBLE_REPEATER.get()) {
            return RCRegistry.SURFACE_DOUBLE_REPEATER.get();
        } else if (block == RCRegistry.DOUBLE_RETAINING_REPEATER.get()) {
            return RCRegistry.SURFACE_DOUBLE_RETAINING_REPEATER.get();
        }
        return null;
    }

    private static Direction directionToward(UseOnContext context) {
        if (context.getPlayer() == null) {
            return context.getHorizontalDirection().getOpposite();
        }
        Vec3 look = context.getPlayer().getLookAngle();
        // Negating the look vector gives the side facing the player. Looking straight down
        // (0,-1,0) yields UP.
        return Direction.getNearest(-look.x, -look.y, -look.z);
    }
}
