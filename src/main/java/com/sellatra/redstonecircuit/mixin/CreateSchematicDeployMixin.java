/*
 * Notifies BlueprintDeploy each time a schematic item loads its structure template, passing the
 * level and the item stack.
 */
package com.sellatra.redstonecircuit.mixin;

import com.sellatra.redstonecircuit.blueprint.BlueprintDeploy;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.simibubi.create.content.schematics.SchematicItem")
public abstract class CreateSchematicDeployMixin {

    /**
     * The hook runs at RETURN, after the template has been loaded. The loaded template itself is
     * not used, and require = 0 tolerates a missing target.
     */
    @Inject(method = "loadSchematic", at = @At("RETURN"), require = 0)
    private static void redstonecircuit$budget(Level level, ItemStack stack, CallbackInfoReturnable<StructureTemplate> callback) {
        BlueprintDeploy.afterSchematicLoad(level, stack);
    }
}
