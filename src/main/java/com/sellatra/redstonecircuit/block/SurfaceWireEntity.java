package com.sellatra.redstonecircuit.block;

import com.sellatra.redstonecircuit.RCRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Block entity of a surface wire sheet; it carries no state of its own. */
public class SurfaceWireEntity extends BlockEntity {

    public SurfaceWireEntity(BlockPos pos, BlockState state) {
        // The entity type is fetched from the registry holder each time a sheet entity is built.
        super(RCRegistry.SURFACE_WIRE_ENTITY.get(), pos, state);
    }
}
