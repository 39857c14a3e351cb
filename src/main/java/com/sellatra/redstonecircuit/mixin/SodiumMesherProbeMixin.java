package com.sellatra.redstonecircuit.mixin;

import com.sellatra.redstonecircuit.client.ShaderCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Passive probe of Sodium's block-renderer lookup, noting that Sodium's mesher
 * is in use.
 *
 * <p>It does not modify behaviour and uses {@code require = 0} so it is inert
 * when Sodium is absent.
 */
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderCache", remap = false)
public abstract class SodiumMesherProbeMixin {
    /**
     * This runs at the start of every renderer lookup, so the note is repeated. require = 0 lets
     * the mixin apply even when the target method is absent.
     */
    @Inject(method = "getBlockRenderer()Lnet/caffeinemc/mods/sodium/client/render/chunk/compile/pipeline/BlockRenderer;",
            at = @At("HEAD"), require = 0)
    private void redstonecircuit$noteMesher(CallbackInfoReturnable<Object> cir) {
        ShaderCompat.noteSodiumMesher();
    }
}
