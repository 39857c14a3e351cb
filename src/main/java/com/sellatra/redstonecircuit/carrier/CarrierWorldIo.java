package com.sellatra.redstonecircuit.carrier;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.block.SuperconductingWireBlock;
import com.sellatra.redstonecircuit.data.ComponentType;
import com.sellatra.redstonecircuit.data.Slot;
import com.sellatra.redstonecircuit.logic.InnerRedstoneNetwork;
import com.sellatra.redstonecircuit.logic.PowerSolver;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The world an inner component reads, seen through its carrier's frame.
 *
 * <p>An inner cell's neighbour is read at the position the carrier's pose
 * projects it to, and the direction of the read is rotated by the same pose.
 * This class only reads.
 */
public final class CarrierWorldIo {

    /**
     * The pose places every inner cell and turns every read direction, so projection and rotation
     * always agree.
     */
    private final CarrierPose pose;
    /**
     * The configured source behind signalInto; the own-frame read swaps it for a per-face world
     * read only when both reader and level are present.
     */
    private final CarrierWorldSignals signals;
    /**
     * The carrier whose components this I/O serves, or null when none was named.
     * Without it the own-frame read cannot refuse the carrier's own hosts.
     */
    @Nullable private final CarrierId reader;
    /**
     * The level the carrier is in, or null where none was given. Needed to look
     * blocks up and to refuse charging the carrier's own projected hosts.
     */
    @Nullable private final ServerLevel level;
    /**
     * The carried host index, resolved once on first use and remembered. Null
     * whenever it could not be reached.
     */
    @Nullable private CarriedHostIndex index;
    /**
     * Set before the lookup is tried, so a lookup that throws or returns null is not repeated and
     * the index stays null for this bridge.
     */
    private boolean indexResolved;

    /**
     * Own-frame reads answered without both a reader and a level, counted
     * process-wide; a warning is logged once for such a read on a named carrier.
     */
    private static volatile int unfilteredReads;
    /**
     * Checked once without the lock and again inside it, so at most one thread logs the warning
     * per process.
     */
    private static volatile boolean unfilteredWarned;

    /** How many own-frame reads went unfiltered, process-wide. */
    public static int unfilteredReadCount() {
        return unfilteredReads;
    }

    /** A bridge with no named reader and no level. */
    public CarrierWorldIo(CarrierPose pose, CarrierWorldSignals signals) {
        this(pose, signals, null, null);
    }

    /**
     * @param reader the carrier whose components this I/O serves; null when none is named
     * @param level  the level the carrier is in; null where none was given
     */
    public CarrierWorldIo(CarrierPose pose, CarrierWorldSignals signals,
                          @Nullable CarrierId reader, @Nullable ServerLevel level) {
        this.pose = pose;
        this.signals = signals;
        this.reader = reader;
        this.level = level;
    }

    public CarrierPose pose() {
        return pose;
    }

    /** The carrier this I/O reads for, or null when none was named. */
    @Nullable
    public CarrierId reader() {
        return reader;
    }

    /** Where an inner cell would stand.  @see CarrierProjection#project */
    public BlockPos worldPosOf(BlockPos localPos) {
        return CarrierProjection.project(pose, localPos);
    }

    /**
     * The analog output of the world block an inner cell faces, read at its
     * projected position in the rotated direction; 0 without a level.
     */
    public int analogOutputIntoOwnFrame(BlockPos localPos, Direction localDirection) {
        if (level == null) {
            return 0;
        }
        // The neighbour is stepped to in the local frame and only then projected, so the offset
        // turns with the carrier; the read direction is turned by the same pose.
        return InnerRedstoneNetwork.readAnalogOutput(level,
                worldPosOf(localPos.relative(localDirection)),
                CarrierDirections.worldDirection(pose, localDirection));
    }

    /**
     * The analog output at the given position and direction, read as given
     * without projecting through the pose; 0 without a level.
     */
    public int analogOutputAtLocal(BlockPos localPos, Direction localDirection) {
        return level == null
                ? 0
                : InnerRedstoneNetwork.readAnalogOutput(level, localPos, localDirection);
    }

    /**
     * How strongly the world block at an inner cell's face drives that face, in
     * the carrier's own frame, clamped by {@link PowerSolver#clamp}.
     */
    public int signalInto(BlockPos localPos, Direction localDirection) {
        return signalInto(localPos, localDirection, signals);
    }

    /**
     * How strongly the world drives this face, refusing charge from the reading
     * carrier's own projected hosts. Without a reader or a level nothing can be
     * refused, so the plain read is used and counted.
     */
    public int signalIntoOwnFrame(BlockPos localPos, Direction localDirection) {
        // Both are needed: the reader names whose hosts to refuse, and the level is where they are
        // looked up.
        if (reader == null || level == null) {
            // Unfiltered read: counted every time, warned about once for a named carrier.
            CarrierId named = reader;
            unfilteredReads++;
            // A bridge with no reader still counts its reads but never logs.
            if (named != null && !unfilteredWarned) {
                synchronized (CarrierWorldIo.class) {
                    if (!unfilteredWarned) {
                        unfilteredWarned = true;
                        RCConfig.LOGGER.warn("[redstonecircuit] carrier bridge for {} was built "
                                + "without a level, so its world read cannot refuse that carrier's own "
                                + "projected hosts - the uncharged copy of an inner neighbour is back "
                                + "for this bridge, and a run of carried dust will stop fading. "
                                + "Production always has the level (CarrierStore#contextOf); logged "
                                + "once, every such read is counted.",
                                named.shortId());
                    }
                }
            }
            return signalInto(localPos, localDirection);
        }
        // Resolved before the read; null when no slot is found, and passed on as null.
        ComponentType mine = readerTypeOf(localPos);
        // Same projection and clamp as the plain read, but each face is answered by the own-frame
        // world read instead of the configured source.
        return InnerRedstoneNetwork.seamReader(mine,
                () -> signalInto(localPos, localDirection, (worldPos, worldDirection) ->
                        InnerRedstoneNetwork.worldSignalIntoOwnFrame(
                                level, worldPos, worldDirection, reader, mine)));
    }

    /**
     * Whether the block at an inner cell's projected position is a superconducting
     * wire; false without a level or position, or when the block cannot be read.
     */
    public boolean holdsLosslessWireAt(BlockPos localPos) {
        if (level == null || localPos == null) {
            return false;
        }
        try {
            BlockState state = level.getBlockState(worldPosOf(localPos));
            return state != null && SuperconductingWireBlock.isSuperconductor(state);
        } catch (RuntimeException | LinkageError unreadable) {
            return false;
        }
    }

    /**
     * The carrier owning the structure at an inner cell's projected position, or
     * null when there is none or no level or position was given.
     */
    @Nullable
    public CarrierId structureOwnerOf(BlockPos localPos) {
        if (level == null || localPos == null) {
            return null;
        }
        return CarrierStore.structureOwnerAt(level, worldPosOf(localPos));
    }

    /**
     * The component type of the reading carrier's slot at this cell, or null when
     * it cannot be determined.
     */
    @Nullable
    private ComponentType readerTypeOf(BlockPos localPos) {
        if (reader == null || level == null || localPos == null) {
            return null;
        }
        try {
            // Prefer the carried host index; fall back to the store's slot at the projected position.
            Slot slot = null;
            CarriedHostIndex resolved = hostIndex();
            // The index is keyed by carrier and local position; the store fallback uses the
            // projected world position instead.
            CarriedHost host = resolved == null ? null : resolved.at(reader, localPos);
            if (host != null) {
                slot = host.slot();
            }
            if (slot == null) {
                slot = CarrierStore.slotAt(level, worldPosOf(localPos));
            }
            return slot == null ? null : slot.type;
        } catch (RuntimeException | LinkageError t) {
            return null;
        }
    }

    /** The index, reached once; see the field doc for the null rules. */
    @Nullable
    private CarriedHostIndex hostIndex() {
        if (!indexResolved) {
            indexResolved = true;
            try {
                // The level is non-null here, since the only caller returns early without one.
                index = CarrierStore.indexOf(level);
            } catch (RuntimeException | LinkageError t) {
                // An unreachable index is treated as none.
                index = null;
            }
        }
        return index;
    }

    /** @see #signalInto(BlockPos, Direction) */
    private int signalInto(BlockPos localPos, Direction localDirection,
                           CarrierWorldSignals source) {
        if (localDirection == null || source == null) {
            return 0;
        }
        // For local cell (0,0,0) facing east the read is at the projection of (1,0,0), not one
        // block east of the cell's world position.
        BlockPos worldPos = worldPosOf(localPos.relative(localDirection));
        Direction worldDirection = CarrierDirections.worldDirection(pose, localDirection);

        return PowerSolver.clamp(source.externalSignal(worldPos, worldDirection));
    }

    /** The strongest signal on any face of an inner cell, in the carrier's own frame. */
    public int signalAround(BlockPos localPos) {
        int best = 0;
        for (Direction direction : Direction.values()) {
            best = Math.max(best, signalInto(localPos, direction));
            // Stops at the first face reaching 15 and returns exactly 15, even if that face read
            // higher.
            if (best >= 15) {
                return 15;
            }
        }
        return best;
    }
}
