/*
 * Changes the vanilla piston so that honey pistons behave differently. Both head lookups in
 * moveBlocks give the honey head for a HoneyPistonBlock. The sticky check during retraction asks
 * HoneyPistonBlock.drag and falls back to the shadowed isSticky when it returns null. isPushable
 * is overridden only for honey piston states.
 */
package com.sellatra.redstonecircuit.mixin;

import com.sellatra.redstonecircuit.RCRegistry;
import com.sellatra.redstonecircuit.block.HoneyPistonBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 蜜活塞对原版活塞的改动：推动时使用蜜活塞头、收回时的拖拽判定交给 {@link HoneyPistonBlock}、未伸出的蜜活塞可被推动。
 */
@Mixin(PistonBaseBlock.class)
public abstract class HoneyPistonMixin {

    /**
     * The real sticky flag of the piston, used as the fallback when drag gives no answer.
     */
    @Shadow
    @Final
    private boolean isSticky;

    /**
     * Ordinal 0 replaces the first read of PISTON_HEAD in moveBlocks. The (Object) cast is needed
     * because the mixin class is not a HoneyPistonBlock type at compile time.
     */
    @Redirect(method = "moveBlocks", at = @At(value = "FIELD", target = "Lnet/minecraft/world/level/block/Blocks;PISTON_HEAD:Lnet/minecraft/world/level/block/Block;", opcode = Opcodes.GETSTATIC, ordinal = 0))
    private Block redstonecircuit$recogniseHoneyHead() {
        return (Object) this instanceof HoneyPistonBlock ? RCRegistry.HONEY_PISTON_HEAD.get() : Blocks.PISTON_HEAD;
    }

    /**
     * Ordinal 1 replaces the second read, so both places that use the head block agree for honey
     * pistons.
     */
    @Redirect(method = "moveBlocks", at = @At(value = "FIELD", target = "Lnet/minecraft/world/level/block/Blocks;PISTON_HEAD:Lnet/minecraft/world/level/block/Block;", opcode = Opcodes.GETSTATIC, ordinal = 1))
    private Block redstonecircuit$honeyHead() {
        return (Object) this instanceof HoneyPistonBlock ? RCRegistry.HONEY_PISTON_HEAD.get() : Blocks.PISTON_HEAD;
    }

    /** 蜜活塞由 {@link HoneyPistonBlock#drag} 决定是否拖拽；返回 null 时沿用原版的黏性。 */
    @Redirect(method = "triggerEvent", at = @At(value = "FIELD", target = "Lnet/minecraft/world/level/block/piston/PistonBaseBlock;isSticky:Z", opcode = Opcodes.GETFIELD, ordinal = 1))
    private boolean redstonecircuit$dragOnlyAfterReachingIntoAir(PistonBaseBlock self) {
        // drag returns a Boolean: null means no opinion, while true or false overrides stickiness
        // for this retraction.
        Boolean drag = HoneyPistonBlock.drag(self);
        return drag != null ? drag : isSticky;
    }

    /**
     * Every other block leaves this method and goes through vanilla isPushable unchanged.
     */
    @Inject(method = "isPushable", at = @At("HEAD"), cancellable = true)
    private static void redstonecircuit$honeyPistonTravelsWhileRetracted(BlockState state, Level level, BlockPos pos, Direction moveDir, boolean destroyBlocks, Direction pistonDir, CallbackInfoReturnable<Boolean> cir) {
        if (!(state.getBlock() instanceof HoneyPistonBlock)) {
            return;
        }
        // The valid Y range runs from min build height to max build height minus 1. For example, a
        // block at exactly getMaxBuildHeight() is out of the world.
        boolean outOfTheWorld = pos.getY() < level.getMinBuildHeight() || pos.getY() > level.getMaxBuildHeight() - 1
                || !level.getWorldBorder().isWithinBounds(pos);
        // A honey piston can move only inside the world, while retracted, and without a block
        // entity. Setting the value cancels the vanilla checks.
        cir.setReturnValue(!outOfTheWorld && !state.getValue(HoneyPistonBlock.EXTENDED) && !state.hasBlockEntity());
    }
}
