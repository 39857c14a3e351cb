// Stand-in for Sable's dev.ryanhcode.sable.physics.config.block_properties.PhysicsBlockPropertyHelper (plain replacement).
package dev.ryanhcode.sable.physics.config.block_properties;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public final class PhysicsBlockPropertyHelper {
    /** Mass of one full block with a collision shape. */
    public static final double DEFAULT_MASS = 1.0;

    private PhysicsBlockPropertyHelper() {
    }

    /** A block weighs DEFAULT_MASS when it has a collision shape; air and blocks without one weigh nothing. */
    public static double getMass(BlockGetter level, BlockPos pos, BlockState state) {
        if (state.isAir() || state.getCollisionShape(level, pos).isEmpty()) {
            return 0.0;
        }
        return DEFAULT_MASS;
    }
}
