/*
 * Forwards every finished schematic save to BlueprintExport, along with the level and the two
 * corner positions of the saved area.
 */
package com.sellatra.redstonecircuit.mixin;

import com.sellatra.redstonecircuit.blueprint.BlueprintExport;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.simibubi.create.content.schematics.SchematicExport")
public abstract class CreateSchematicExportMixin {

    @Inject(method = "saveSchematic", at = @At("RETURN"), require = 0)
    private static void redstonecircuit$innerRedstone(Path folder, String filename, boolean overwrite, Level level, BlockPos pos1, BlockPos pos2, CallbackInfoReturnable<Object> callback) {
        // The value saveSchematic returns is passed on untyped, as Object. That value can be
        // whatever the target produced, including null.
        BlueprintExport.afterExport(callback.getReturnValue(), level, pos1, pos2);
    }
}
