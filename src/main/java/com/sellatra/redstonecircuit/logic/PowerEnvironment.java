package com.sellatra.redstonecircuit.logic;

import com.sellatra.redstonecircuit.data.ComparatorMode;
import com.sellatra.redstonecircuit.data.ComponentType;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

/**
 * The space a solve runs in, as {@link CarrierLightNetwork} and {@link PowerSolver} see it.
 *
 * <p>Positions are the environment's own coordinates. The nodes are the components in that space;
 * the external signal is what reaches the query position from everything that is not a node.
 */
public interface PowerEnvironment {

    /** The node at a position, or null where there is none. */
    @Nullable
    Node nodeAt(int x, int y, int z);

    /** The strongest signal from outside reaching the query position on any side, stopping early at 15. */
    default int externalSignal() {
        int best = 0;
        for (Direction direction : Direction.values()) {
            best = Math.max(best, externalSignal(direction));
            if (best >= 15) return 15;
        }
        return best;
    }

    /** The signal from outside reaching the query position through one side. */
    int externalSignal(Direction direction);

    /** What a comparator at the query position would measure from the block on one side. */
    int analogOutput(Direction direction);

    /** The position the next external reads are made for. */
    void setQueryPosition(BlockPos pos);

    /** Whether the block at a position conducts redstone power. */
    boolean isRedstoneConductor(int x, int y, int z);

    /** A vanilla repeater or comparator standing at a position, or null; only a world space sees them. */
    @Nullable
    default VanillaDiode vanillaDiodeAt(BlockPos pos) {
        return null;
    }

    /** One component, read and written through whatever holds it. */
    interface Node {
        ComponentType type();

        int power();

        void setPower(int power);

        /** The input (attachment) side. */
        Direction facing();

        ComparatorMode mode();

        ControllerRule.Setting controller();

        int transformer();

        /** Records the input the solver read, for the screens. */
        void noteInput(int input);

        /** Whether a signal may pass this side. */
        boolean open(Direction direction);
    }

    /**
     * A vanilla repeater or comparator beside a component: the side it outputs toward and the
     * strength it puts out there.
     */
    record VanillaDiode(Direction output, int power) {
    }
}
