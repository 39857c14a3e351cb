package com.sellatra.redstonecircuit.carrier;

import com.sellatra.redstonecircuit.data.Slot;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * Plans taking a world component into the carrier that now holds its block.
 */
public final class WorldComponentAdoption {

    public enum Decision {
        ADOPT("adopt"),
        ALREADY_CARRIED("already-carried"),
        NOTHING_THERE("nothing-there");

        private final String label;

        Decision(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    /**
     * @param origin the world block the component was taken from.
     * @param slot   the slot to adopt, the already carried slot, or null when nothing is there.
     */
    public record Plan(Decision decision, CarrierId carrier, BlockPos localPos, BlockPos origin, @Nullable Slot slot) {

        public boolean adopts() {
            return decision == Decision.ADOPT;
        }

        /** A log line for the adoption. */
        public String describe() {
            return "adopted a world component at " + localPos.toShortString()
                + " into carrier " + carrier.shortId()
                + " (host local=" + localPos.toShortString()
                + ", origin=" + origin.toShortString() + ", "
                + (slot == null ? "-" : slot.type) + ")";
        }

        @Nullable
        public Slot slot() {
            return slot;
        }
    }

    private WorldComponentAdoption() {}

    /**
     * Decides whether a world slot is adopted at a carrier-local position: not
     * when a host that has not landed is already carried there, not when there
     * is no world slot, otherwise adopt a copy.
     */
    public static Plan plan(
        @Nullable CarriedHostIndex index,
        CarrierId carrier,
        BlockPos localPos,
        BlockPos origin,
        @Nullable Slot worldSlot
    ) {
        CarriedHost existing = index == null ? null : index.at(carrier, localPos);
        // A landed host at this position does not block adoption; the world slot is adopted in its
        // place.
        if (existing != null && !existing.landed()) {
            return new Plan(Decision.ALREADY_CARRIED, carrier, localPos.immutable(),
                origin.immutable(), existing.slot());
        }
        if (worldSlot == null) {
            return new Plan(Decision.NOTHING_THERE, carrier, localPos.immutable(),
                origin.immutable(), null);
        }
        // The slot is copied so the carrier's slot shares no state with the world entry.
        return new Plan(Decision.ADOPT, carrier, localPos.immutable(),
            origin.immutable(), worldSlot.copy());
    }

    /** The world block a local position is drawn at under the pose; null for a null position. */
    @Nullable
    public static BlockPos originFor(@Nullable CarrierPose pose, BlockPos local) {
        return local == null ? null : CarrierProjection.drawnBlockOf(pose, local);
    }

    /**
     * For an already-carried plan, clears the world entry at the plan's local
     * position; returns whether an entry was cleared.
     */
    public static boolean clearShadowedWorldEntry(
        @Nullable Plan plan, @Nullable CarriedHostIndex.SlotWorld world) {
        // Only ALREADY_CARRIED plans clear anything. The entry cleared is keyed by the local
        // position, not the origin.
        if (plan != null && world != null && plan.decision() == Decision.ALREADY_CARRIED) {
            // set is not called when nothing is stored there.
            if (world.get(plan.localPos()) == null) {
                return false;
            }
            world.set(plan.localPos(), null);
            return true;
        }
        return false;
    }
}
