// Stand-in for Sable's on-disk holding-chunk storage (plain replacement: an in-memory "disk" of saved chunk records).
package dev.ryanhcode.sable.sublevel.storage;

import java.util.HashMap;
import java.util.Map;

import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunk;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;

/** Saved holding-chunk records, one tag per chunk; loading reads a fresh copy. */
public class SubLevelStorage {
    private final Map<Long, CompoundTag> saved = new HashMap<>();

    public void saveHoldingChunk(SubLevelHoldingChunk chunk) {
        if (chunk.isEmpty()) {
            saved.remove(chunk.getPos().toLong());
        } else {
            saved.put(chunk.getPos().toLong(), chunk.save());
        }
    }

    @Nullable
    public SubLevelHoldingChunk attemptLoadHoldingChunk(ChunkPos pos) {
        CompoundTag tag = saved.get(pos.toLong());
        return tag == null ? null : SubLevelHoldingChunk.load(pos, tag);
    }

    public void attemptRemoveHoldingChunk(ChunkPos pos) {
        saved.remove(pos.toLong());
    }
}
