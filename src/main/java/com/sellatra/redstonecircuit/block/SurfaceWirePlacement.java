package com.sellatra.redstonecircuit.block;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.RCRegistry;
import com.sellatra.redstonecircuit.carrier.CarriedBlocks;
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
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** Placement of redstone dust as surface wire sheets: new sheets, extra faces on an existing
 *  sheet, and conversion of vanilla wire into a sheet. */
public final class SurfaceWirePlacement {

    private SurfaceWirePlacement() {}

    /** Places redstone dust as a surface wire sheet where that applies. Returns null to keep
     *  ordinary placement. */
    @Nullable
    public static InteractionResult tryPlace(UseOnContext context) {
        ItemStack stack = context.getItemInHand();
        // Only the redstone wire item is taken over; any other item returns null and places as
        // usual.
        if (!(stack.getItem() instanceof BlockItem item) || item.getBlock() != Blocks.REDSTONE_WIRE) return null;

        Direction clicked = context.getClickedFace();
        Level level = context.getLevel();
        // The sheet goes into the cell in front of the clicked face, not into the clicked block
        // itself.
        BlockPos at = context.getClickedPos().relative(clicked);
        /** The wire lies on the face of the cell that touches the clicked block. */
        Direction toward = clicked.getOpposite();
        SurfaceWireBlock wire = RCRegistry.SURFACE_WIRE.get();
        BlockState existing = level.getBlockState(at);

        if (RCConfig.debugLog()) {
            RCConfig.LOGGER.info("[redstonecircuit] placement asked: clicked={} face={} cell={} target={} | {}",
                    context.getClickedPos().toShortString(), clicked, at.toShortString(),
                    existing, CarriedBlocks.describe(level, context.getClickedPos()));
        }

        if (existing.is(wire)) {
            /** A face the sheet already has just takes the click; a new one is merged in. */
            if (!SurfaceWireBlock.hasFace(existing, toward))
                return addFace(level, at, existing, toward, stack, context);
            // A face the sheet already has uses no item, yet still reports success so ordinary
            // placement does not run.
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        /** A click on a top face is left to vanilla placement unless it lands inside a carrier. */
        if (clicked == Direction.UP && !insideCarrier(level, context.getClickedPos())) return null;

        if (existing.is(Blocks.REDSTONE_WIRE)) return convert(level, at, existing, toward, stack, context);

        if (!existing.canBeReplaced()) return null;

        BlockState fresh = SurfaceWireBlock.withFace(wire.defaultBlockState(), toward);
        // Without support the refusal is logged, even with debug logging off, and null hands the
        // click back to ordinary placement.
        if (!wire.canStay(fresh, level, at)) {
            refuse("new sheet", level, at, toward);
            return null;
        }
        level.setBlock(at, fresh, Block.UPDATE_ALL);
        after(level, at, fresh);
        consume(level, stack, context);
        playPlaceSound(level, at, fresh, context);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** True when the clicked block belongs to a carrier structure; only known on the server. */
    private static boolean insideCarrier(Level level, BlockPos clickedPos) {
        // On a client level this is always false, so there a top-face click always goes to vanilla
        // placement.
        return level instanceof ServerLevel server && CarrierStore.structureOwnerAt(server, clickedPos) != null;
    }

    private static void after(Level level, BlockPos at, BlockState fresh) {
        if (!RCConfig.debugLog()) return;
        RCConfig.LOGGER.info("[redstonecircuit] wire placed: cell={} faces={} power={} quiet={} source={} | {}",
                at.toShortString(), SurfaceWireBlock.faces(fresh),
                fresh.getValue(SurfaceWireBlock.POWER), SurfaceWireBlock.quietDepth(),
                fresh.isSignalSource(), CarriedBlocks.describe(level, at));
    }

    /** Replaces vanilla wire with a sheet holding its floor face plus the clicked face, keeping its
     *  power. If the sheet cannot stay, nothing changes. */
    private static InteractionResult convert(Level level, BlockPos at, BlockState live, Direction toward,
                                             ItemStack stack, UseOnContext context) {
        SurfaceWireBlock wire = RCRegistry.SURFACE_WIRE.get();
        // Vanilla wire lies on the floor, so the sheet keeps DOWN beside the clicked face and
        // copies the vanilla POWER value.
        BlockState fresh = SurfaceWireBlock.withFace(
                SurfaceWireBlock.withFace(wire.defaultBlockState(), Direction.DOWN), toward)
                .setValue(SurfaceWireBlock.POWER, live.getValue(RedStoneWireBlock.POWER));
        // PASS, unlike null, keeps ordinary placement from running, and the vanilla wire stays as
        // it was.
        if (!wire.canStay(fresh, level, at)) return InteractionResult.PASS;

        level.setBlock(at, fresh, Block.UPDATE_ALL);
        after(level, at, fresh);
        consume(level, stack, context);
        playPlaceSound(level, at, fresh, context);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** A second face on a live sheet: merge and let SurfaceWireBlock.canStay decide. */
    static InteractionResult addFace(Level level, BlockPos at, BlockState live, Direction toward,
                                     ItemStack stack, UseOnContext context) {
        // The cast holds for the call from tryPlace, which comes only after existing.is(wire).
        SurfaceWireBlock wire = (SurfaceWireBlock) live.getBlock();
        BlockState fresh = SurfaceWireBlock.withFace(live, toward);
        if (!wire.canStay(fresh, level, at)) {
            refuse("one more face", level, at, toward);
            // PASS rather than null, so a refused extra face is not placed as vanilla wire either.
            return InteractionResult.PASS;
        }

        level.setBlock(at, fresh, Block.UPDATE_ALL);
        after(level, at, fresh);

        consume(level, stack, context);
        playPlaceSound(level, at, fresh, context);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    private static void refuse(String what, Level level, BlockPos at, Direction toward) {
        BlockPos support = at.relative(toward);
        RCConfig.LOGGER.info("[redstonecircuit] placement refused ({}): cell={} face={} support={} world={} | {}",
                what, at.toShortString(), toward, support.toShortString(),
                level.getBlockState(support), CarriedBlocks.describe(level, support));
    }

    /** These paths replace the normal place call, so they use up the item themselves. */
    static void consume(Level level, ItemStack stack, UseOnContext context) {
        // Only the server shrinks the stack; creative players keep the item, while a use with no
        // player still takes one.
        if (!level.isClientSide && (context.getPlayer() == null || !context.getPlayer().getAbilities().instabuild))
            stack.shrink(1);
    }

    static void playPlaceSound(Level level, BlockPos at, BlockState fresh, UseOnContext context) {
        SoundType sound = fresh.getSoundType();
        // Same mix as vanilla block placement: volume halfway to 1, pitch times 0.8, so volume 1
        // and pitch 1 play at 1.0 and 0.8.
        level.playSound(context.getPlayer(), at, sound.getPlaceSound(), SoundSource.BLOCKS,
                (sound.getVolume() + 1) / 2, sound.getPitch() * 0.8f);
    }
}
