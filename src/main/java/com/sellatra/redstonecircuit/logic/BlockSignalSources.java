package com.sellatra.redstonecircuit.logic;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.carrier.CarrierProjection;
import com.sellatra.redstonecircuit.data.ComponentType;
import com.sellatra.redstonecircuit.data.Slot;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

/**
 * Chooses where a block's redstone query is answered from: a structure frame, a world projection through a carrier,
 * or the world store.
 */
public final class BlockSignalSources {

    private BlockSignalSources() {
    }

    /** Where a reading came from. */
    public enum Source {
        /** Nothing answered. */
        NO_SIGNAL,
        /** The world store at the position. */
        WORLD_STORE,
        /** A carried host projected into the world. */
        WORLD_PROJECTION,
        /** A host inside a structure frame. */
        STRUCTURE_FRAME
    }

    /**
     * A reading, however it was got.
     *
     * <p>{@code structureFrameDeclined} records that the structure frame refused to answer; {@code projectionHit}
     * records that a projected host was present at the position, whether or not it answered.
     */
    public record Read(Source source,
                       @Nullable Slot slot,
                       @Nullable CarrierProjection.ProjectedHost host,
                       int answer,
                       boolean structureFrameDeclined,
                       boolean projectionHit) {

        /** Whether the answer came through a carrier. */
        public boolean fromCarrier() {
            // WORLD_STORE and NO_SIGNAL readings are never from a carrier.
            return source == Source.WORLD_PROJECTION || source == Source.STRUCTURE_FRAME;
        }

        @Nullable
        public Slot slot() {
            return slot;
        }

        @Nullable
        public CarrierProjection.ProjectedHost host() {
            return host;
        }
    }

    /**
     * Shared instance for the plain case with neither flag set.
     */
    public static final Read NO_SIGNAL = new Read(Source.NO_SIGNAL, null, null, 0, false, false);

    private static Read noSignal(boolean structureFrameDeclined, boolean projectionHit) {
        // The shared NO_SIGNAL is reused unless a flag must be carried; then a fresh Read holds
        // it.
        return !structureFrameDeclined && !projectionHit
                ? NO_SIGNAL
                : new Read(Source.NO_SIGNAL, null, null, 0, structureFrameDeclined, projectionHit);
    }

    /**
     * Whether world-store reads are suppressed right now; the suppression is recorded in the read trace when they are.
     */
    public static boolean suppressWorldStore() {
        boolean suppressed = InnerRedstoneNetwork.isAnySignalSuppressed();
        // Each call that sees suppression records it again in the trace.
        if (suppressed) SignalReadTrace.suppressionBlocked();
        return suppressed;
    }

    /**
     * Chooses the reading from the candidates the caller has already fetched. A structure frame host wins over a
     * world projection, which wins over the world store.
     */
    public static Read select(@Nullable Slot worldSlot,
                              @Nullable CarrierProjection.ProjectedHost projected,
                              @Nullable CarrierProjection.ProjectedHost inStructure,
                              boolean structureFrameDeclined,
                              boolean worldStoreSuppressed,
                              @Nullable Direction direction,
                              boolean strong,
                              boolean neighbourHoldsComponent) {
        // No direction means no signal, but the presence of a projection is still recorded.
        if (direction == null) return noSignal(structureFrameDeclined, projected != null);
        if (inStructure != null) {
            // A frame host without a slot still shadows the projection and the world store;
            // nothing falls through. The frame answered, so declined is false.
            if (inStructure.slot() == null) return noSignal(false, projected != null);
            return new Read(Source.STRUCTURE_FRAME,
                    inStructure.slot(),
                    inStructure,
                    CarrierProjection.emittedTowardInStructureFrame(
                            inStructure, direction, strong, neighbourHoldsComponent),
                    false,
                    projected != null);
        }
        if (projected != null) {
            // Likewise a projected host without a slot hides the world store.
            if (projected.slot() == null) return noSignal(structureFrameDeclined, true);
            return new Read(Source.WORLD_PROJECTION,
                    projected.slot(),
                    projected,
                    CarrierProjection.emittedToward(
                            projected, direction, strong, neighbourHoldsComponent),
                    structureFrameDeclined,
                    true);
        }

        // Suppression hides only the world store; carrier readings are unaffected.
        Slot slot = worldStoreSuppressed ? null : worldSlot;
        if (slot == null) return noSignal(structureFrameDeclined, false);
        // The world store is queried with the opposite direction. The carrier helpers receive the
        // direction as given.
        return new Read(Source.WORLD_STORE,
                slot,
                null,
                PowerSolver.signalAnswer(
                        slot,
                        direction.getOpposite(),
                        strong,
                        neighbourHoldsComponent,
                        RCConfig.hostConductsStrongPower()),
                structureFrameDeclined,
                false);
    }

    /**
     * The answer a redstone wire reader sees after paying the hop from the source's component. Other readers, an
     * absent slot, a zero answer and a hop-free wire pass the answer through unchanged.
     */
    public static int hopChargedByReader(@Nullable Slot slot, int answer, boolean readerIsRedstoneWire) {
        // Non-wire readers, an absent slot and answers of 0 or below pass through unchanged.
        if (!readerIsRedstoneWire || slot == null || answer <= 0) return answer;
        // A wire component with no hop cost passes its answer through unchanged.
        if (slot.type.isWire() && slot.type.hopCost() == 0) return answer;
        return PowerSolver.afterHop(ComponentType.DUST, slot.type, answer);
    }

    /**
     * As {@link #hopChargedByReader}, for a carried read; a component reader pays the seam hop instead.
     */
    public static int projectionChargedByReader(@Nullable CarrierProjection.ProjectedHost host,
                                                int answer,
                                                @Nullable ComponentType reader,
                                                boolean readerIsRedstoneWire) {
        // A component reader pays the seam hop and ignores readerIsRedstoneWire.
        if (reader != null) return InnerRedstoneNetwork.seamHop(host, reader, answer);
        return hopChargedByReader(host == null ? null : host.slot(), answer, readerIsRedstoneWire);
    }
}
