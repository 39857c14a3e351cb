/*
 * Lets a player break one face of a multi-face SurfaceWireBlock instead of the whole block. It
 * hooks the server's handling of block break actions and first repeats the reach, build height,
 * permission and game mode checks. Only when the wire has two or more faces does it remove the
 * face the player hit and cancel vanilla handling. In every other case vanilla breaking runs
 * unchanged.
 */
package com.sellatra.redstonecircuit.mixin;

import com.sellatra.redstonecircuit.block.SurfaceWireBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayerGameMode.class)
public abstract class SurfaceWireMiningMixin {
    @Shadow @Final private ServerLevel level;
    @Shadow @Final protected ServerPlayer player;
    @Shadow private GameType gameModeForPlayer;

    @Inject(method = "handleBlockBreakAction", at = @At("HEAD"), cancellable = true)
    private void redstonecircuit$breakOneFace(
        BlockPos pos, ServerboundPlayerActionPacket.Action action, Direction face, int maxBuildHeight, int sequence,
        CallbackInfo callback
    ) {
        // Only the start of digging is handled, so the face comes off on the first hit, while
        // abort and stop actions pass through.
        if (action != ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK) {
            return;
        }

        // If any check fails, the method returns early and the action is left to vanilla handling.
        if (player.getEyePosition().distanceToSqr(Vec3.atCenterOf(pos)) > ServerGamePacketListenerImpl.MAX_INTERACTION_DISTANCE
            || pos.getY() >= maxBuildHeight
            || !level.mayInteract(player, pos)
            || player.blockActionRestricted(level, pos, gameModeForPlayer)) {
            return;
        }

        BlockState state = level.getBlockState(pos);
        // A wire with one face falls through, so the whole block breaks normally.
        if (!(state.getBlock() instanceof SurfaceWireBlock) || SurfaceWireBlock.faces(state).size() < 2) {
            return;
        }

        // The opposite of the clicked side is passed as the face to remove, and a false result
        // lets vanilla breaking proceed.
        if (SurfaceWireBlock.removeFace(level, pos, state, face.getOpposite())) {
            // 2001: block break particles and sound
            level.levelEvent(null, 2001, pos, Block.getId(state));
            // Cancelling keeps vanilla from breaking the remaining faces.
            callback.cancel();
        }
    }
}
