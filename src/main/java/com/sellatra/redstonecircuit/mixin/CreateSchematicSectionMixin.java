/*
 * Passes the raw tag of every StructureTemplate load to BlueprintDeploy, including templates that
 * are not schematics.
 */
package com.sellatra.redstonecircuit.mixin;

import com.sellatra.redstonecircuit.blueprint.BlueprintDeploy;

import net.minecraft.core.HolderGetter;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(StructureTemplate.class)
public abstract class CreateSchematicSectionMixin {

    /**
     * HEAD hands over the tag before the template parses it. require = 0 tolerates a missing
     * target.
     */
    @Inject(method = "load", at = @At("HEAD"), require = 0)
    private void redstonecircuit$keepSection(HolderGetter<Block> blockGetter, CompoundTag tag, CallbackInfo callback) {
        BlueprintDeploy.sectionRead(tag);
    }
}
