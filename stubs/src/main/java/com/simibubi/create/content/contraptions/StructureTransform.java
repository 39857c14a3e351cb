// Stand-in for Create's com.simibubi.create.content.contraptions.StructureTransform (plain replacement: a quarter turn about +Y, then an offset).
package com.simibubi.create.content.contraptions;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

/** Where a contraption's local cells land: turned about the anchor cell, then moved by {@code offset}. */
public class StructureTransform {
    public final BlockPos offset;
    public final Rotation rotation;

    public StructureTransform(BlockPos offset, Rotation rotation) {
        this.offset = offset;
        this.rotation = rotation;
    }

    public BlockPos apply(BlockPos local) {
        int x = local.getX();
        int z = local.getZ();
        BlockPos turned = switch (rotation) {
            case CLOCKWISE_90 -> new BlockPos(-z, local.getY(), x);
            case CLOCKWISE_180 -> new BlockPos(-x, local.getY(), -z);
            case COUNTERCLOCKWISE_90 -> new BlockPos(z, local.getY(), -x);
            default -> local;
        };
        return turned.offset(offset);
    }

    public BlockState apply(BlockState state) {
        return state.rotate(rotation);
    }
}
