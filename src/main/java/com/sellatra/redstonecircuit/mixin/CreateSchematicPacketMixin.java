/*
 * Tells BlueprintDeploy that a schematic place packet has been handled on the server, passing the
 * packet and its sender.
 */
package com.sellatra.redstonecircuit.mixin;

import com.sellatra.redstonecircuit.blueprint.BlueprintDeploy;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.simibubi.create.content.schematics.packet.SchematicPlacePacket")
public abstract class CreateSchematicPacketMixin {

    /**
     * TAIL runs after the packet handler's own work. The mixin instance itself is passed as the
     * packet.
     */
    @Inject(method = "handle", at = @At("TAIL"), require = 0)
    private void redstonecircuit$finish(ServerPlayer sender, CallbackInfo callback) {
        BlueprintDeploy.packetFinished(this, sender);
    }
}
