package com.sellatra.redstonecircuit.client;

import org.jetbrains.annotations.Nullable;

/**
 * A 64-bit signature of the structure panel's page, folded from each row's
 * name, cell coordinates and strength, then sealed with the row count.
 */
final class StructurePageSignature {

    /** The seed of a fresh signature. */
    static final long START = 0x9E3779B97F4A7C15L;

    private StructurePageSignature() {
    }

    /**
     * Fold one (name, x, y, z, strength) row into {@code start}; a
     * {@code null} name folds as zero.
     */
    static long fold(long start, @Nullable String key, int x, int y, int z, int strength) {
        // Values fold in order, so swapping x and y changes the signature. A null name folds the
        // same as a name whose hashCode is 0.
        long sig = mix(start, key == null ? 0 : key.hashCode());
        sig = mix(sig, x);
        sig = mix(sig, y);
        sig = mix(sig, z);
        return mix(sig, strength);
    }

    /** Seal the page's signature with its row count. */
    static long of(int rows, long regionFolded) {
        // Sealing with the row count separates pages whose folded rows match but whose counts
        // differ.
        return mix(regionFolded, rows);
    }

    private static long mix(long sig, int value) {
        // The multiply binds first: value is widened to long, multiplied, then XORed into sig.
        sig = sig ^ value * 0x9E3779B97F4A7C15L;
        sig ^= sig >>> 33;
        sig *= 0xFF51AFD7ED558CCDL;
        sig ^= sig >>> 33;
        return sig * 0xC4CEB9FE1A85EC53L;
    }
}
