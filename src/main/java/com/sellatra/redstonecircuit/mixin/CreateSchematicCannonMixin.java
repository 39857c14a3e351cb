/*
 * Reports two moments of the schematic cannon to BlueprintDeploy: when printing finishes and after
 * each tick of its flying blocks.
 */
package com.sellatra.redstonecircuit.mixin;

import com.sellatra.redstonecircuit.blueprint.BlueprintDeploy;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.simibubi.create.content.schematics.cannon.SchematicannonBlockEntity")
public abstract class CreateSchematicCannonMixin {

    /**
     * require = 0 lets the game run without error if this target method is absent. HEAD makes the
     * report come before the finishing code runs.
     */
    @Inject(method = "finishedPrinting", at = @At("HEAD"), require = 0)
    private void redstonecircuit$printingFinished(CallbackInfo callback) {
        BlueprintDeploy.printingFinished(this);
    }

    /** 每次飞行队列处理完后通知部署逻辑。 */
    @Inject(method = "tickFlyingBlocks", at = @At("TAIL"), require = 0)
    private void redstonecircuit$flyingBlocksTicked(CallbackInfo callback) {
        BlueprintDeploy.flyingBlocksTicked(this);
    }
}
