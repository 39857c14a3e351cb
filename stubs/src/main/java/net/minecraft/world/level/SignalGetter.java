// Stand-in for Minecraft's net.minecraft.world.level.SignalGetter (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/** Redstone reads over block states; Level repeats these as its own methods. */
public interface SignalGetter extends BlockGetter {
    Direction[] DIRECTIONS = Direction.values();

    default int getDirectSignal(BlockPos pos, Direction direction) {
        return getBlockState(pos).getDirectSignal(this, pos, direction);
    }

    default int getDirectSignalTo(BlockPos pos) {
        int best = 0;
        for (Direction d : DIRECTIONS) {
            best = Math.max(best, getDirectSignal(pos.relative(d), d));
            if (best >= 15) {
                break;
            }
        }
        return best;
    }

    default boolean hasSignal(BlockPos pos, Direction direction) {
        return getSignal(pos, direction) > 0;
    }

    default int getSignal(BlockPos pos, Direction direction) {
        BlockState state = getBlockState(pos);
        int signal = state.getSignal(this, pos, direction);
        // NeoForge asks the block (default: whether it is a redstone conductor).
        return state.shouldCheckWeakPower(this, pos, direction) ? Math.max(signal, getDirectSignalTo(pos)) : signal;
    }

    // The side input of a diode: only diodes count when diodesOnly, else also blocks of redstone and dust.
    default int getControlInputSignal(BlockPos pos, Direction direction, boolean diodesOnly) {
        BlockState state = getBlockState(pos);
        if (diodesOnly) {
            return net.minecraft.world.level.block.DiodeBlock.isDiode(state) ? getDirectSignal(pos, direction) : 0;
        }
        if (state.is(net.minecraft.world.level.block.Blocks.REDSTONE_BLOCK)) return 15;
        if (state.is(net.minecraft.world.level.block.Blocks.REDSTONE_WIRE)) {
            return state.getValue(net.minecraft.world.level.block.RedStoneWireBlock.POWER);
        }
        return state.isSignalSource() ? getDirectSignal(pos, direction) : 0;
    }

    default boolean hasNeighborSignal(BlockPos pos) {
        for (Direction d : DIRECTIONS) {
            if (hasSignal(pos.relative(d), d)) {
                return true;
            }
        }
        return false;
    }

    default int getBestNeighborSignal(BlockPos pos) {
        int best = 0;
        for (Direction d : DIRECTIONS) {
            best = Math.max(best, getSignal(pos.relative(d), d));
            if (best >= 15) {
                break;
            }
        }
        return best;
    }
}
