/*
 * Answers whether a face can support something. It asks the world block first, then whatever a
 * running carrier projects into that cell through CarriedBlocks.lookUp. Before testing, it turns
 * the face into the carrier's local frame. Refusals are reported through the throttled frame debug
 * note.
 */
package com.sellatra.redstonecircuit.carrier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.SupportType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 支撑判定：世界方块撑不住时，再看运行中的运载体投影到那一格的方块。
 */
public final class CarriedSupport {
    private CarriedSupport() {
    }

    public static boolean sturdy(BlockGetter level, BlockPos support, Direction facing, SupportType type) {
        // A sturdy world block settles the question, and no carrier lookup happens.
        if (level.getBlockState(support).isFaceSturdy(level, support, facing, type)) {
            return true;
        }
        // 世界方块撑不住，再看运载体。
        CarriedBlocks.CarriedLookup where = CarriedBlocks.lookUp(level, support);
        if (where == null) {
            CarriedBlocks.note(level, " support " + support.toShortString() + " (" + facing + ") refused: "
                    + CarriedBlocks.describe(level, support));
            return false;
        }
        BlockState state = where.storage().getBlockState(where.local());
        // 把朝向换到运载体的本地坐标系里；换不了就用原朝向。
        Direction localFace = CarrierDirections.localDirection(where.pose(), facing);
        // The test runs against the carrier's storage at the local position, so the shape comes
        // from the carried block's surroundings, not from the world's. The original facing is used
        // when the face cannot be turned into the local frame.
        boolean holds = state.isFaceSturdy(where.storage(), where.local(),
                localFace == null ? facing : localFace, type);
        // Only refusals are logged; a carrier block that holds is not logged.
        if (!holds) {
            CarriedBlocks.note(level, " support " + support.toShortString() + " (" + facing
                    + ") refused inside the carrier: " + CarriedBlocks.describe(level, support));
        }
        return holds;
    }
}
