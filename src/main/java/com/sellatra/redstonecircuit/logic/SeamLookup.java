package com.sellatra.redstonecircuit.logic;

import com.sellatra.redstonecircuit.carrier.CarrierId;
import com.sellatra.redstonecircuit.carrier.CarrierPose;
import com.sellatra.redstonecircuit.carrier.CarrierProjection;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.data.Slot;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * Answers component questions for a position, including across seams
 * between the level and carried structures.
 */
public interface SeamLookup {
    /**
     * Whether there is a run at this position.
     *
     * @param pos Position on this level.
     */
    boolean runAt(BlockPos pos);

    /**
     * The cells of the run at {@code pos}.
     *
     * @param pos Position in the run.
     */
    List<BlockPos> runCells(BlockPos pos);

    /**
     * The component at a position.
     *
     * @param pos Position on this level.
     * @return The slot, or {@code null} when nothing stands there.
     */
    @Nullable
    Slot slotAt(BlockPos pos);

    /**
     * The supply delivered at this position.
     *
     * @param pos Position of the component.
     * @return Signal strength.
     */
    int supplyAt(BlockPos pos);

    /**
     * Writes a value to every cell of a run.
     *
     * @param cells Positions of the run.
     * @param to    The value written.
     */
    void writeRun(List<BlockPos> cells, int to);

    /** Every position belonging to the same component as {@code start}. */
    List<BlockPos> componentAt(BlockPos start);

    /**
     * The carried host projected onto this position, or {@code null} when
     * none answers for the cell.
     */
    @Nullable
    CarrierProjection.ProjectedHost carriedAt(BlockPos pos);

    /**
     * The host answering for a structure position, or {@code null} when none
     * does. Default: no structure to consult.
     */
    @Nullable
    default CarrierProjection.ProjectedHost structureHostAt(BlockPos structurePos) {
        // With this default, callers treat every structure position as unanswered unless an
        // implementation overrides it.
        return null;
    }

    /** One structure's frame: identity, carried pose, and the space read through it. */
    record CarriedFrame(CarrierId carrier, CarrierPose pose, PowerEnvironment space) {}

    /** The frame of a carrier, or {@code null} when there is none. */
    @Nullable
    CarriedFrame frameOf(CarrierId carrier);

    /** A lookup backed by the given level and its store. */
    static SeamLookup of(ServerLevel level, InnerRedstoneStore store) {
        // Each call builds a new lookup over the given level and store. Nothing is cached between
        // calls.
        return new OfLevel(level, store);
    }
}
