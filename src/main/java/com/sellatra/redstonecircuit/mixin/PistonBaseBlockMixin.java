/*
 * Brackets each vanilla piston move with calls into PistonHostTransfer: one at the start of
 * moveBlocks and one at its return. Code that runs in between can then use
 * PistonHostTransfer.insideAMove to tell calls made during a move apart from other calls.
 */
package com.sellatra.redstonecircuit.mixin;

import com.sellatra.redstonecircuit.logic.PistonHostTransfer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonBaseBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PistonBaseBlock.class)
public abstract class PistonBaseBlockMixin {
    /**
     * Hooked at HEAD so the flag is already set when the resolver runs later in the same move.
     */
    @Inject(method = "moveBlocks", at = @At("HEAD"))
    private void redstonecircuit$beforeMove(Level level, BlockPos pos, Direction direction, boolean extending, CallbackInfoReturnable<Boolean> callback) {
        PistonHostTransfer.enteredMove();
    }

    /**
     * RETURN fires at each return of moveBlocks, whether the move succeeded or not, so enteredMove
     * and leftMove stay paired.
     */
    @Inject(method = "moveBlocks", at = @At("RETURN"))
    private void redstonecircuit$afterMove(Level level, BlockPos pos, Direction direction, boolean extending, CallbackInfoReturnable<Boolean> callback) {
        PistonHostTransfer.leftMove();
    }
}
