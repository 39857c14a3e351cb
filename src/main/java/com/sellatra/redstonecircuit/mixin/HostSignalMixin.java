package com.sellatra.redstonecircuit.mixin;

import com.sellatra.redstonecircuit.logic.InnerRedstoneNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A block's signal, weak and direct, answers from the component kept inside it when there is one: vanilla's
 * signal queries at a host (and so {@code level.getSignal}) read the inner component.
 */
@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class HostSignalMixin {
    @Inject(method = "getSignal", at = @At("HEAD"), cancellable = true)
    private void redstonecircuit$hostSignal(BlockGetter level, BlockPos pos, Direction direction,
            CallbackInfoReturnable<Integer> callback) {
        int answer = InnerRedstoneNetwork.signalAt(level, pos, direction, false);
        if (answer != InnerRedstoneNetwork.NO_ANSWER) {
            callback.setReturnValue(answer);
        }
    }

    @Inject(method = "getDirectSignal", at = @At("HEAD"), cancellable = true)
    private void redstonecircuit$hostDirectSignal(BlockGetter level, BlockPos pos, Direction direction,
            CallbackInfoReturnable<Integer> callback) {
        int answer = InnerRedstoneNetwork.signalAt(level, pos, direction, true);
        if (answer != InnerRedstoneNetwork.NO_ANSWER) {
            callback.setReturnValue(answer);
        }
    }
}
