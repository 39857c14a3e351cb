package com.sellatra.redstonecircuit.carrier;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Provisional versus entity identities of a carrier.
 *
 * <p>A Create contraption can pick its blocks up before its entity exists. Its hosts are then filed under a
 * provisional id, and moved ("re-keyed") onto the entity's UUID once the entity is known. Phases are neither saved
 * nor sent, so whether an id is provisional is read from the UUID itself: a provisional UUID carries a fixed tag in
 * its top 32 bits and the version nibble 8 (custom), which the random (version 4) UUIDs of entities and sub-levels
 * never carry.
 */
public final class CarrierIdentity {

    /** The tag in the top 32 bits of every provisional UUID ("RCPV"). */
    private static final long PROVISIONAL_TAG = 0x52435056L;
    private static final int PROVISIONAL_VERSION = 8;
    private static final int IETF_VARIANT = 2;

    private CarrierIdentity() {}

    /** Whether a carrier's id is a provisional one; false for null. */
    public static boolean isProvisional(@Nullable CarrierId carrier) {
        if (carrier == null || carrier.uuid() == null) return false;
        UUID uuid = carrier.uuid();
        return (uuid.getMostSignificantBits() >>> 32) == PROVISIONAL_TAG
                && uuid.version() == PROVISIONAL_VERSION
                && uuid.variant() == IETF_VARIANT;
    }

    /**
     * A provisional UUID, distinct per serial (and, beyond that, per object and anchor).
     */
    public static UUID provisional(long serial, int identityHash, int x, int y, int z) {
        long high = (PROVISIONAL_TAG << 32)
                | ((serial & 0xFFFFL) << 16)
                | ((long) PROVISIONAL_VERSION << 12)
                | ((serial >>> 16) & 0xFFFL);
        long mix = ((long) identityHash << 32) ^ (serial >>> 28);
        mix ^= ((x & 0x3FFFFFFL) << 26 | (z & 0x3FFFFFFL)) * 31L + y;
        long low = (mix & 0x3FFFFFFFFFFFFFFFL) | 0x8000000000000000L;
        return new UUID(high, low);
    }

    /** A host's claim: under the entity when there is one, otherwise under the provisional id. */
    public static Identity claim(@Nullable UUID entity, @Nullable CarrierId provisional, CarrierKind kind) {
        if (entity != null) return Identity.of(entity, kind);
        return new Identity(provisional, Phase.PROVISIONAL);
    }

    /**
     * Decides where a claim belongs now. A provisional claim whose entity has turned up becomes the entity's
     * identity, and the records filed under the old id ({@code present}) are to be re-keyed onto it. Anything else
     * stays as it is.
     */
    public static Resolution resolve(Identity claim, @Nullable Identity present, @Nullable UUID entity) {
        if (claim == null || !claim.isProvisional() || entity == null) {
            return new Resolution(claim, present, false);
        }
        Identity settled = new Identity(new CarrierId(claim.carrier().kind(), entity), Phase.ENTITY);
        boolean rekeys = present != null && !present.carrier().equals(settled.carrier());
        return new Resolution(settled, present, rekeys);
    }

    public enum Phase {
        /** Filed before the structure's entity existed. */
        PROVISIONAL,
        /** Filed under the entity's (or sub-level's) own UUID. */
        ENTITY
    }

    /** A carrier id together with the phase it was filed in. */
    public record Identity(CarrierId carrier, Phase phase) {
        public static Identity of(UUID uuid, CarrierKind kind) {
            return new Identity(new CarrierId(kind, uuid), Phase.ENTITY);
        }

        public static Identity ofProvisional(UUID uuid) {
            return new Identity(CarrierId.contraption(uuid), Phase.PROVISIONAL);
        }

        public boolean isProvisional() {
            return phase == Phase.PROVISIONAL;
        }

        public String describe() {
            return (isProvisional() ? "provisional " : "entity ") + (carrier == null ? "-" : carrier.shortId());
        }
    }

    /**
     * The outcome of {@link #resolve}: the identity the claim now has, the one its records are filed under
     * (null when none are), and whether those records have to move.
     */
    public record Resolution(Identity claim, @Nullable Identity present, boolean rekeys) {}
}
