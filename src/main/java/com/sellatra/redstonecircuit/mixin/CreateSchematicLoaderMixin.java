/*
 * Tells BlueprintExport the path of each schematic as a client upload begins.
 */
package com.sellatra.redstonecircuit.mixin;

import com.sellatra.redstonecircuit.blueprint.BlueprintExport;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.simibubi.create.content.schematics.client.ClientSchematicLoader")
public abstract class CreateSchematicLoaderMixin {

    /**
     * HEAD makes the announcement come before the upload starts. require = 0 tolerates a missing
     * target.
     */
    @Inject(method = "startNewUpload", at = @At("HEAD"), require = 0)
    private void redstonecircuit$announceSelection(String path, CallbackInfo callback) {
        BlueprintExport.announceUpload(path);
    }
}
