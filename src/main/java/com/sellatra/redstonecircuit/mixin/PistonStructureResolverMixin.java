/*
 * Hands the list of blocks a piston is about to push to PistonHostTransfer, right after the
 * vanilla resolver works that list out. It reads the resolver's private level, piston position and
 * push direction through shadow fields. It acts only when resolve succeeded and the call falls
 * inside a move marked by PistonBaseBlockMixin.
 */
package com.sellatra.redstonecircuit.mixin;

import com.sellatra.redstonecircuit.logic.PistonHostTransfer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonStructureResolver;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PistonStructureResolver.class)
public abstract class PistonStructureResolverMixin {
    @Shadow private Level level;
    @Shadow private BlockPos pistonPos;
    @Shadow private Direction pushDirection;

    @Inject(method = "resolve", at = @At("RETURN"))
    private void redstonecircuit$carryComponentsWithTheirBlocks(CallbackInfoReturnable<Boolean> callback) {
        // getReturnValueZ reads the boolean result, and false means nothing will move; resolve
        // calls made outside moveBlocks are skipped too.
        if (!callback.getReturnValueZ() || !PistonHostTransfer.insideAMove()) {
            return;
        }

        // The cast through Object lets the mixin call getToPush on the resolver it is merged into.
        PistonHostTransfer.blocksAreAboutToMove(level, pistonPos, pushDirection, ((PistonStructureResolver) (Object) this).getToPush());
    }
}
