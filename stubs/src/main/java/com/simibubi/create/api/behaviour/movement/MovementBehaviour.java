// Stand-in for Create's com.simibubi.create.api.behaviour.movement.MovementBehaviour (plain replacement: only what redstonecircuit calls).
package com.simibubi.create.api.behaviour.movement;

import com.simibubi.create.api.registry.SimpleRegistry;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;
import com.simibubi.create.content.contraptions.render.ContraptionMatrices;
import com.simibubi.create.foundation.virtualWorld.VirtualRenderWorld;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.Block;

/** What a block does while it rides a contraption: told on assembly, every tick, and when it is laid down. */
public interface MovementBehaviour {
    SimpleRegistry<Block, MovementBehaviour> REGISTRY = SimpleRegistry.create();

    default void startMoving(MovementContext context) {
    }

    default void tick(MovementContext context) {
    }

    default void stopMoving(MovementContext context) {
    }

    default void renderInContraption(MovementContext context, VirtualRenderWorld renderWorld,
                                     ContraptionMatrices matrices, MultiBufferSource buffer) {
    }
}
