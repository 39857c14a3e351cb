/*
 * Reports each block placed by the schematic block helper to BlueprintDeploy, giving only its
 * level and position.
 */
package com.sellatra.redstonecircuit.mixin;

import com.sellatra.redstonecircuit.blueprint.BlueprintDeploy;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.simibubi.create.foundation.utility.BlockHelper")
public abstract class CreateSchematicPlaceMixin {

    /**
     * TAIL means the block is already in the world when reported. The state, required item and
     * block-entity data are not forwarded.
     */
    @Inject(method = "placeSchematicBlock", at = @At("TAIL"), require = 0)
    private static void redstonecircuit$settle(Level level, BlockState state, BlockPos pos, ItemStack requiredItem, CompoundTag tileData, CallbackInfo callback) {
        BlueprintDeploy.blockLanded(level, pos);
    }
}
