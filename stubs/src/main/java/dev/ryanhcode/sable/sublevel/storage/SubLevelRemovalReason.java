// Stand-in for Sable's dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason (plain replacement).
package dev.ryanhcode.sable.sublevel.storage;

/** Why a sub-level left its container. */
public enum SubLevelRemovalReason {
    /** Destroyed: its blocks are gone. */
    REMOVED,
    /** Taken apart: its blocks were put back into the world where its pose draws them. */
    DISASSEMBLED,
    /** Unloaded with its chunk: held in the holding-chunk map until the chunk comes back. */
    UNLOADED
}
