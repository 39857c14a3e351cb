package com.sellatra.redstonecircuit.carrier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The frame in which a product reads its neighbours: identity when the
 * product sits in place, or the carrier's pose when it is carried, so that
 * local positions and faces can be mapped to the world.
 */
public final class ProductFrame {

    /** Signal source for carried storage that is not in the level, asked in carrier-local coordinates. */
    @FunctionalInterface
    public interface CarriedSignals {
        /** The signal strength at {@code localNeighbour} read into {@code localFace}. */
        int signalAt(BlockPos localNeighbour, Direction localFace);
    }

    @Nullable private final CarrierId carrier;
    @Nullable private final CarrierPose pose;
    private final boolean storageInLevel;
    @Nullable private final CarriedSignals carriedSignals;

    /**
     * One shared identity frame; every null-pose path returns this instance.
     */
    private static final ProductFrame IN_PLACE = new ProductFrame(null, null, true, null);

    private ProductFrame(@Nullable CarrierId carrier, @Nullable CarrierPose pose,
                         boolean storageInLevel, @Nullable CarriedSignals carriedSignals) {
        this.carrier = carrier;
        this.pose = pose;
        this.storageInLevel = storageInLevel;
        this.carriedSignals = carriedSignals;
    }

    /** The identity frame: positions and faces map to themselves and signals are read from the level. */
    public static ProductFrame inPlace() {
        return IN_PLACE;
    }

    /** A frame for a pose alone, with no carried signal source; in place when the pose is null. */
    public static ProductFrame of(@Nullable CarrierPose pose) {
        // No carrier and no carried source, so signalInto returns only the signal at the projected
        // world position.
        return pose == null ? IN_PLACE : new ProductFrame(null, pose, false, null);
    }

    /** A frame for a pose and a carried signal source; in place when the pose is null. */
    public static ProductFrame of(@Nullable CarrierPose pose,
                                  @Nullable CarriedSignals carriedSignals) {
        return pose == null ? IN_PLACE : new ProductFrame(null, pose, false, carriedSignals);
    }

    /**
     * The frame of a known carrier at the given pose. When the carrier's
     * storage is not in the level, its own block view supplies the carried
     * signals.
     */
    public static ProductFrame forHost(@Nullable CarrierId carrier, @Nullable CarrierPose pose) {
        if (carrier == null || pose == null) {
            return IN_PLACE;
        }
        // Storage in the level is read directly, so no block view is fetched.
        boolean inLevel = CarrierStore.storageInLevel(carrier);
        BlockGetter own = inLevel ? null : CarrierStore.blockViewOf(carrier);
        // Without a block view there is no carried source, and a carried product then reads only
        // the projected world signal.
        return new ProductFrame(carrier, pose, inLevel, own == null ? null : signalsIn(own));
    }

    /**
     * The frame for a world position: the frame of the carrier whose plot owns
     * it, or in place when there is none or the lookup fails.
     */
    public static ProductFrame carriedAt(@Nullable ServerLevel level, @Nullable BlockPos pos) {
        if (level == null || pos == null || !CarrierStore.isActive()) {
            return IN_PLACE;
        }
        CarrierStore.CarrierSource source = CarrierStore.source();
        if (source == null) {
            return IN_PLACE;
        }
        // Both the plot lookup and the pose lookup fall under this catch.
        try {
            CarrierId owner = source.plotOwnerAt(level, pos);
            return owner == null ? IN_PLACE : forHost(owner, CarrierStore.poseOf(level, owner));
        } catch (RuntimeException | LinkageError unreadable) {
            // A failing source is treated as no carrier.
            return IN_PLACE;
        }
    }

    /** Carried signals read from a block view: the larger of the weak and direct signal. */
    public static CarriedSignals signalsIn(BlockGetter view) {
        return (localNeighbour, localFace) -> {
            BlockState state = view.getBlockState(localNeighbour);
            // A null state reads as no signal.
            return state == null ? 0
                : Math.max(
                    state.getSignal(view, localNeighbour, localFace),
                    state.getDirectSignal(view, localNeighbour, localFace));
        };
    }

    /** Whether this frame has a pose, i.e. the product is carried. */
    public boolean carried() {
        return pose != null;
    }

    /** The carrier, or {@code null} when none is known. */
    @Nullable
    public CarrierId carrier() {
        return carrier;
    }

    /** Where a local neighbour lies in the world. */
    public BlockPos worldPosOf(BlockPos localNeighbour) {
        return pose == null ? localNeighbour : CarrierProjection.project(pose, localNeighbour);
    }

    /** The world direction of a local face. */
    public Direction worldFace(Direction localFace) {
        return pose == null ? localFace : CarrierDirections.worldDirection(pose, localFace);
    }

    /**
     * The signal a product reads from {@code localNeighbour} into
     * {@code localFace}: the level's signal at the projected world position,
     * and, when carried, the larger of that and the signal from the carried
     * storage (the level at the local position, or the carried signal source).
     */
    public int signalInto(ServerLevel level, BlockPos localNeighbour, Direction localFace) {
        // The projected world signal is always read. The carried read is combined by max, not
        // summed: world 7 and carried 12 give 12.
        int drawn = ask(level, worldPosOf(localNeighbour), worldFace(localFace));
        if (pose == null) {
            return drawn;
        }
        if (storageInLevel) {
            // Storage in the level keeps carried blocks at their local coordinates, so the level
            // is asked at the unprojected position too.
            return Math.max(drawn, ask(level, localNeighbour, localFace));
        }
        return carriedSignals == null
            ? drawn : Math.max(drawn, carriedSignals.signalAt(localNeighbour, localFace));
    }

    /** The larger of the level's weak and direct signal at a position. */
    private static int ask(ServerLevel level, BlockPos pos, Direction side) {
        return Math.max(level.getSignal(pos, side), level.getDirectSignal(pos, side));
    }

    /**
     * "pose-only" marks a frame built from a pose without a known carrier. "carrier+read" means a
     * carried signal source is attached.
     */
    public String describe() {
        return pose == null ? "in-place"
            : "carried=" + (carrier == null ? "pose-only" : carrier.shortId())
                + " storage=" + (storageInLevel ? "level"
                    : carriedSignals != null ? "carrier+read" : "carrier")
                + " pose=" + pose.describe();
    }
}
