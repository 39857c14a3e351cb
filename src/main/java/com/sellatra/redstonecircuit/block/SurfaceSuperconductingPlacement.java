package com.sellatra.redstonecircuit.block;

import com.sellatra.redstonecircuit.RCRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The superconducting twin of {@link SurfaceWirePlacement}. A replaceable cell takes
 * one plank with the clicked face as its support, a surface wire grows across that
 * face, a placed superconducting wire is converted, and anything else is refused.
 */
public final class SurfaceSuperconductingPlacement {
    private SurfaceSuperconductingPlacement() {}

    /** @return the interaction to report, or {@code null} when this click is not ours. */
    @Nullable
    public static InteractionResult tryPlace(UseOnContext context) {
        ItemStack stack = context.getItemInHand();
        // Only the superconducting wire item is claimed here.
        if (!(stack.getItem() instanceof BlockItem bi)
                || bi.getBlock() != RCRegistry.SUPERCONDUCTING_WIRE.get()) return null;

        Direction clicked = context.getClickedFace();
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos().relative(clicked);
        // The side of the target cell that touches the clicked block, which becomes the wire's
        // support face.
        Direction face = clicked.getOpposite();
        SurfaceSuperconductingWireBlock block = RCRegistry.SURFACE_SUPERCONDUCTING_WIRE.get();
        BlockState existing = level.getBlockState(pos);

        // This runs before the top-face check, so clicking a top face can still add DOWN to an
        // existing surface wire.
        if (existing.getBlock() instanceof SurfaceSuperconductingWireBlock) {
            // An existing surface wire: add this face to it.
            if (SurfaceWireBlock.hasFace(existing, face)) return InteractionResult.sidedSuccess(level.isClientSide);
            return SurfaceWirePlacement.addFace(level, pos, existing, face, stack, context);
        }
        // Top faces are left to vanilla placement.
        if (clicked == Direction.UP) return null;
        // A placed superconducting wire is converted before the replaceability test.
        if (existing.is(RCRegistry.SUPERCONDUCTING_WIRE.get())) {
            return convert(level, pos, existing, face, stack, context);
        }
        if (!existing.canBeReplaced()) return null;
        BlockState state = SurfaceWireBlock.withFace(block.defaultBlockState(), face);
        if (!block.canStay(state, level, pos)) return null;

        level.setBlock(pos, state, Block.UPDATE_ALL);
        SurfaceWirePlacement.consume(level, stack, context);
        SurfaceWirePlacement.playPlaceSound(level, pos, state, context);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Turns a placed superconducting wire into the surface wire, keeping its floor face and power. */
    private static InteractionResult convert(Level level, BlockPos pos, BlockState source, Direction face,
            ItemStack stack, UseOnContext context) {
        SurfaceSuperconductingWireBlock block = RCRegistry.SURFACE_SUPERCONDUCTING_WIRE.get();
        // DOWN is added first to keep the floor support, then the clicked face; if the clicked
        // face is DOWN it is one face. Power is copied so the level carries over.
        BlockState state = SurfaceWireBlock.withFace(
                SurfaceWireBlock.withFace(block.defaultBlockState(), Direction.DOWN), face)
                .setValue(SurfaceWireBlock.POWER, source.getValue(SurfaceWireBlock.POWER));
        // If the converted state cannot stay, PASS is returned and the placed wire is left as it
        // was.
        if (!block.canStay(state, level, pos)) return InteractionResult.PASS;
        level.setBlock(pos, state, Block.UPDATE_ALL);
        SurfaceWirePlacement.consume(level, stack, context);
        SurfaceWirePlacement.playPlaceSound(level, pos, state, context);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
