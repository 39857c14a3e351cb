package com.sellatra.redstonecircuit.block;

import com.sellatra.redstonecircuit.RCRegistry;
import com.sellatra.redstonecircuit.carrier.CarrierStore;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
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
 * Item-use placement of the surface pressure plates: the vanilla plate item in
 * hand picks the {@link SurfacePressurePlateBlock.Kind}. Face-up placement is
 * only taken over on a carrier structure. Returns {@code null} when the use is
 * not handled here.
 */
public final class SurfacePressurePlatePlacement {
    private SurfacePressurePlatePlacement() {
    }

    /** Resolves the plate for the held item, checks the target cell and mount,
     *  places it and consumes one item outside creative mode. */
    @Nullable
    public static InteractionResult tryPlace(UseOnContext context) {
        ItemStack stack = context.getItemInHand();
        // Items that are not block items are left to other handlers.
        if (!(stack.getItem() instanceof BlockItem item)) {
            return null;
        }
        // Only the four vanilla plate blocks map to a surface plate. Any other block reaches the
        // default and returns null.
        SurfacePressurePlateBlock plate = switch (item.getBlock() == Blocks.STONE_PRESSURE_PLATE ? "stone"
                : item.getBlock() == Blocks.OAK_PRESSURE_PLATE ? "oak"
                : item.getBlock() == Blocks.LIGHT_WEIGHTED_PRESSURE_PLATE ? "light"
                : item.getBlock() == Blocks.HEAVY_WEIGHTED_PRESSURE_PLATE ? "heavy" : "") {
            case "stone" -> RCRegistry.SURFACE_STONE_PRESSURE_PLATE.get();
            case "oak" -> RCRegistry.SURFACE_OAK_PRESSURE_PLATE.get();
            case "light" -> RCRegistry.SURFACE_LIGHT_WEIGHTED_PRESSURE_PLATE.get();
            case "heavy" -> RCRegistry.SURFACE_HEAVY_WEIGHTED_PRESSURE_PLATE.get();
            default -> null;
        };
        if (plate == null) {
            return null;
        }

        Direction clicked = context.getClickedFace();
        // On the client the ServerLevel test fails, so the client never takes over a face-up use.
        if (clicked == Direction.UP
                && !(context.getLevel() instanceof ServerLevel server
                && CarrierStore.structureOwnerAt(server, context.getClickedPos()) != null)) {
            return null; // face-up only on a carrier structure
        }
        Level level = context.getLevel();
        // The plate goes into the cell next to the clicked face, not into the clicked block.
        BlockPos pos = context.getClickedPos().relative(clicked);
        if (!level.getBlockState(pos).canBeReplaced()) {
            return null;
        }

        BlockState state = plate.defaultBlockState().setValue(SurfacePressurePlateBlock.MOUNT, clicked.getOpposite());
        if (!plate.canStay(state, level, pos)) {
            return null; // the mount face must hold the plate
        }

        level.setBlock(pos, state, Block.UPDATE_ALL);
        // Only the server consumes the item, and never for a player with instabuild.
        if (!level.isClientSide && !(context.getPlayer() != null && context.getPlayer().getAbilities().instabuild)) {
            stack.shrink(1);
        }
        SoundType sound = state.getSoundType();
        // Volume and pitch follow the vanilla block-item placement sound.
        level.playSound(context.getPlayer(), pos, sound.getPlaceSound(), SoundSource.BLOCKS,
                (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);
        // The result is SUCCESS on the client, so the hand swings, and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
