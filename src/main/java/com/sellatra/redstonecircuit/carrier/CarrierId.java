package com.sellatra.redstonecircuit.carrier;

import java.util.UUID;

/**
 * The identity of one moving structure: its kind and the UUID the structure mod knows it by (the sub-level id, or
 * the contraption entity's id; a provisional id while the entity does not exist yet, see {@link CarrierIdentity}).
 *
 * <p>A value: two ids are equal when kind and UUID are.
 */
public record CarrierId(CarrierKind kind, UUID uuid) {

    public static CarrierId subLevel(UUID uuid) {
        return new CarrierId(CarrierKind.SUB_LEVEL, uuid);
    }

    public static CarrierId contraption(UUID uuid) {
        return new CarrierId(CarrierKind.CONTRAPTION, uuid);
    }

    public boolean isSubLevel() {
        return kind == CarrierKind.SUB_LEVEL;
    }

    public boolean isContraption() {
        return kind == CarrierKind.CONTRAPTION;
    }

    /**
     * A compact name for logs and messages: a kind tag and the UUID's 128 bits in hex with the leading zeros
     * dropped. It keeps every bit, so two carriers never share one (client-side identity keys rely on that).
     */
    public String shortId() {
        String tag = isSubLevel() ? "sub:" : "con:";
        long high = uuid.getMostSignificantBits();
        long low = uuid.getLeastSignificantBits();
        if (high == 0L) {
            return tag + Long.toHexString(low);
        }
        String lowHex = Long.toHexString(low);
        return tag + Long.toHexString(high) + "0".repeat(16 - lowHex.length()) + lowHex;
    }
}
