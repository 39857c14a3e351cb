/*
 * Hands each finished server-side schematic upload to BlueprintExport, along with the uploading
 * player and the schematic name.
 */
package com.sellatra.redstonecircuit.mixin;

import com.sellatra.redstonecircuit.blueprint.BlueprintExport;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.simibubi.create.content.schematics.ServerSchematicLoader")
public abstract class CreateSchematicUploadMixin {

    /**
     * The hook runs just after an OutputStream.close() call, so the upload's stream has been
     * closed before afterUpload runs. Without an ordinal, it matches every such close() in the
     * method.
     */
    @Inject(method = "handleFinishedUpload", at = @At(value = "INVOKE", target = "Ljava/io/OutputStream;close()V", shift = At.Shift.AFTER), require = 0)
    private void redstonecircuit$innerRedstone(ServerPlayer player, String schematic, CallbackInfo callback) {
        BlueprintExport.afterUpload(player, schematic);
    }
}
