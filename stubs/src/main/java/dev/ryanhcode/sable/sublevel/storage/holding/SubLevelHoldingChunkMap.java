// Stand-in for Sable's dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap (plain replacement).
package dev.ryanhcode.sable.sublevel.storage.holding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import dev.ryanhcode.sable.sublevel.storage.HoldingSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelStorage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

/**
 * Unloaded sub-levels, filed by the world chunk they were in: an in-memory cache of holding chunks and held
 * sub-levels, written through to {@link #getStorage()}.
 */
public class SubLevelHoldingChunkMap {
    private final SubLevelStorage storage = new SubLevelStorage();
    private final Map<Long, SubLevelHoldingChunk> holdingChunks = new HashMap<>();
    private final Map<UUID, HoldingSubLevel> holdingSubLevels = new HashMap<>();

    public SubLevelStorage getStorage() {
        return storage;
    }

    /** Files a sub-level's saved data under {@code chunk} (cache and storage). */
    public HoldingSubLevel hold(UUID uuid, ChunkPos chunk, CompoundTag data) {
        SubLevelHoldingChunk holdingChunk = holdingChunks.computeIfAbsent(chunk.toLong(), key -> {
            SubLevelHoldingChunk saved = storage.attemptLoadHoldingChunk(chunk);
            return saved != null ? saved : new SubLevelHoldingChunk(chunk);
        });
        HoldingSubLevel holding = holdingChunk.add(data);
        holdingSubLevels.put(uuid, holding);
        storage.saveHoldingChunk(holdingChunk);
        return holding;
    }

    /** Takes every sub-level held under {@code chunk} out of the map and the storage. */
    public List<HoldingSubLevel> release(ChunkPos chunk) {
        SubLevelHoldingChunk holdingChunk = holdingChunks.remove(chunk.toLong());
        if (holdingChunk == null) {
            holdingChunk = storage.attemptLoadHoldingChunk(chunk);
        }
        storage.attemptRemoveHoldingChunk(chunk);
        holdingSubLevels.values().removeIf(holding -> holding.pointer().chunkPos().equals(chunk));
        return holdingChunk == null ? List.of() : new ArrayList<>(holdingChunk.getHeld());
    }
}
