package com.sellatra.redstonecircuit.mixin;

import com.sellatra.redstonecircuit.structure.pocket.PocketSpace;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A cell of a plot that a product's face or manual key drives answers vanilla's signal query with the injected
 * strength when that is the stronger one: what the wire, the lamp or the repeater beside it asks for
 * ({@code level.getSignal}, and through it the neighbour-signal queries) sees the injection. With nothing
 * injected the answer is vanilla's own.
 */
@Mixin(Level.class)
public abstract class PocketSignalMixin {
    @Inject(method = "getSignal", at = @At("RETURN"), cancellable = true)
    private void redstonecircuit$injectedSignal(BlockPos pos, Direction direction,
            CallbackInfoReturnable<Integer> callback) {
        if ((Object) this instanceof ServerLevel level) {
            int injected = PocketSpace.injectedStrength(level, pos);
            if (injected > callback.getReturnValueI()) {
                callback.setReturnValue(injected);
            }
        }
    }
}
