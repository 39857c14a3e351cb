package com.sellatra.redstonecircuit.block;

import com.sellatra.redstonecircuit.RCRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Places a vanilla repeater/comparator item as its surface replacement, mirroring
 * {@link SurfaceTorchPlacement}: target the replaceable cell on the clicked face,
 * pick the mount from that face, facing from the player toward the block, and apply
 * the diode's own lock rule.
 */
public final class SurfaceRepeaterPlacement {
    /**
     * Static helper only; never instantiated.
     */
    private SurfaceRepeaterPlacement() {}

    /** @return the interaction to report, or {@code null} when this click is not ours. */
    @Nullable
    public static InteractionResult tryPlace(UseOnContext context) {
        ItemStack stack = context.getItemInHand();
        if (!(stack.getItem() instanceof BlockItem bi)) return null;
        // Only vanilla repeater and comparator items are claimed; any other block item returns
        // null so the normal use path runs.
        boolean repeater = bi.getBlock() == Blocks.REPEATER;
        boolean comparator = bi.getBlock() == Blocks.COMPARATOR;
        if (!repeater && !comparator) return null;

        Direction clicked = context.getClickedFace();
        if (clicked == Direction.UP) return null; // top faces are left to vanilla placement
        Level level = context.getLevel();
        // The new block goes into the cell in front of the clicked face, not into the clicked
        // block.
        BlockPos pos = context.getClickedPos().relative(clicked);
        if (!level.getBlockState(pos).canBeReplaced()) return null;

        SurfaceDiodeBlock block = repeater
                ? RCRegistry.SURFACE_REPEATER.get()
                : RCRegistry.SURFACE_COMPARATOR.get();
        // The mount points back at the clicked block: clicking the north face places at its north
        // neighbour with mount SOUTH.
        Direction mount = clicked.getOpposite();
        BlockState state = block.defaultBlockState()
                .setValue(SurfaceDiodeBlock.MOUNT, mount)
                .setValue(SurfaceDiodeBlock.FACING,
                        SurfaceDiodeBlock.placementFacing(mount, directionToward(context),
                                context.getHorizontalDirection().getOpposite()));
        // Support is checked before anything changes, so a refused click leaves both the world and
        // the stack untouched.
        if (!block.canStay(state, level, pos)) return null;
        if (state.hasProperty(SurfaceRepeaterBlock.LOCKED)) {
            // The lock is read at the target cell before the block is set there.
            state = state.setValue(SurfaceRepeaterBlock.LOCKED, block.isLocked(level, pos, state));
        }

        level.setBlock(pos, state, Block.UPDATE_ALL);
        // The item is taken on the server only, and never from an instabuild player; a click with
        // no player still consumes one.
        if (!level.isClientSide
                && (context.getPlayer() == null || !context.getPlayer().getAbilities().instabuild)) {
            stack.shrink(1);
        }
        SoundType sound = state.getSoundType();
        // Volume and pitch follow vanilla block placement: volume 1.0 stays 1.0 and pitch 1.0
        // becomes 0.8.
        level.playSound(context.getPlayer(), pos, sound.getPlaceSound(), SoundSource.BLOCKS,
                (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** The direction pointing back toward the placing player, or the horizontal opposite without one. */
    private static Direction directionToward(UseOnContext context) {
        if (context.getPlayer() == null) return context.getHorizontalDirection().getOpposite();
        Vec3 look = context.getPlayer().getLookAngle();
        // Negating the look vector points back at the player: looking due north gives SOUTH.
        return Direction.getNearest(-look.x, -look.y, -look.z);
    }

    /** Whether this stack is a vanilla repeater. */
    public static boolean isRepeaterItem(ItemStack stack) {
        return stack.is(Items.REPEATER);
    }
}
