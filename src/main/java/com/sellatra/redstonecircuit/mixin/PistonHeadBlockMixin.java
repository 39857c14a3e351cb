package com.sellatra.redstonecircuit.mixin;

import com.sellatra.redstonecircuit.RCRegistry;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.piston.PistonHeadBlock;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * The honey piston's head keeps to the honey piston as vanilla's head keeps to a piston: its fitting base, which
 * its survival, its shape update and its removal ask about, is the honey piston.
 */
@Mixin(PistonHeadBlock.class)
public abstract class PistonHeadBlockMixin {

    @Redirect(method = "isFittingBase", at = @At(value = "FIELD", target = "Lnet/minecraft/world/level/block/Blocks;PISTON:Lnet/minecraft/world/level/block/Block;", opcode = Opcodes.GETSTATIC))
    private Block redstonecircuit$honeyBase() {
        return (Object) this == RCRegistry.HONEY_PISTON_HEAD.get() ? RCRegistry.HONEY_PISTON.get() : Blocks.PISTON;
    }
}
