/*
 * Hooks the start of every BlockItem use and offers the click to seven surface-placement handlers
 * in a fixed order. The first handler that returns a non-null result wins. That result becomes the
 * method's return value and skips the normal placement. When all of them return null, normal
 * block-item placement runs unchanged.
 */
package com.sellatra.redstonecircuit.mixin;

import com.sellatra.redstonecircuit.block.SurfacePressurePlatePlacement;
import com.sellatra.redstonecircuit.block.SurfaceRepeaterPlacement;
import com.sellatra.redstonecircuit.block.SurfaceSuperconductingPlacement;
import com.sellatra.redstonecircuit.block.SurfaceTorchPlacement;
import com.sellatra.redstonecircuit.block.SurfaceTriggerPlacement;
import com.sellatra.redstonecircuit.block.SurfaceVariableRepeaterPlacement;
import com.sellatra.redstonecircuit.block.SurfaceWirePlacement;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.UseOnContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockItem.class)
public abstract class BlockItemPlacementMixin {

    /**
     * The hook runs at HEAD and is cancellable, so a handler's result can replace the vanilla
     * placement before any of it happens.
     */
    @Inject(method = "useOn", at = @At("HEAD"), cancellable = true)
    private void redstonecircuit$placeSurfaceRepeater(UseOnContext context, CallbackInfoReturnable<InteractionResult> callback) {
        // Order sets precedence. If two handlers could both accept a click, the earlier one in
        // this chain decides.
        InteractionResult result = SurfaceRepeaterPlacement.tryPlace(context);
        if (result == null) {
            result = SurfaceWirePlacement.tryPlace(context);
        }
        if (result == null) {
            result = SurfaceTorchPlacement.tryPlace(context);
        }
        if (result == null) {
            result = SurfacePressurePlatePlacement.tryPlace(context);
        }
        if (result == null) {
            result = SurfaceSuperconductingPlacement.tryPlace(context);
        }
        if (result == null) {
            result = SurfaceVariableRepeaterPlacement.tryPlace(context);
        }
        if (result == null) {
            result = SurfaceTriggerPlacement.tryPlace(context);
        }
        // Setting a return value cancels the rest of useOn, while a null result leaves it
        // untouched.
        if (result != null) {
            callback.setReturnValue(result);
        }
    }
}
