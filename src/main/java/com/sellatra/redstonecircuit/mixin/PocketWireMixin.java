package com.sellatra.redstonecircuit.mixin;

import com.sellatra.redstonecircuit.structure.pocket.PocketSpace;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RedStoneWireBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A wire decides its own strength from its neighbours and never asks itself, so a dust standing on an injected
 * cell would not see the injection: its target strength is pinned to at least the injected strength, and falls
 * back to vanilla's value once the injection is gone.
 */
@Mixin(RedStoneWireBlock.class)
public abstract class PocketWireMixin {
    @Inject(method = "calculateTargetStrength", at = @At("RETURN"), cancellable = true, require = 0)
    private void redstonecircuit$injectedStrength(Level level, BlockPos pos, CallbackInfoReturnable<Integer> callback) {
        if (level instanceof ServerLevel server) {
            int injected = PocketSpace.injectedStrength(server, pos);
            if (injected > callback.getReturnValueI()) {
                callback.setReturnValue(injected);
            }
        }
    }
}
