// Stand-in for Sable's sub-level pointer (plain replacement: where a held sub-level is filed).
package dev.ryanhcode.sable.sublevel.storage;

import net.minecraft.world.level.ChunkPos;

/** The chunk a held sub-level is filed under and its slot in that chunk's record. */
public record SubLevelPointer(ChunkPos chunkPos, int index) {
}
