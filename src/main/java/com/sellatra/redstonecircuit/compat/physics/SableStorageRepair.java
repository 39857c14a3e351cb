package com.sellatra.redstonecircuit.compat.physics;

import com.sellatra.redstonecircuit.RCConfig;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.storage.HoldingSubLevel;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunk;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * Takes the stored sub-level record of a chunk out of both places Sable keeps it: the disk-backed storage of the
 * holding chunk map and the map's in-memory cache.
 *
 * <p>The in-memory half reaches into Sable's holding map by reflection, because Sable exposes no way to remove a cached
 * chunk; the fields are found by the type of their entries rather than by name.
 */
final class SableStorageRepair {
  private SableStorageRepair() {
  }

  /** What the purge found, named so a report and the log line cannot drift. */
  record Outcome(boolean hadRecord, int pointers, int forgotten) {
    /** One sentence on what was dropped and how far the drop reached. */
    String describe(ChunkPos chunk) {
      if (!hadRecord) {
        return "chunk " + chunk + " has no saved sub-level record";
      }
      return "chunk " + chunk + ": dropped " + pointers + " saved sub-level record(s) from disk and forgot "
          + forgotten + " from Sable's memory"
          + (forgotten < pointers
          ? " - if the report comes back, Sable's bookkeeping moved and this tool needs updating"
          : "");
    }
  }

  /** Removes {@code chunk}'s stored sub-level record from disk and from Sable's in-memory cache. */
  static Outcome purgeHoldingChunk(ServerLevel level, ChunkPos chunk) {
    ServerSubLevelContainer container = ServerSubLevelContainer.getContainer(level);
    if (container == null) {
      return new Outcome(false, 0, 0);
    }
    SubLevelHoldingChunkMap map = container.getHoldingChunkMap();
    if (map == null) {
      return new Outcome(false, 0, 0);
    }
    // Count the pointers on disk before the record is removed.
    SubLevelHoldingChunk filed = map.getStorage().attemptLoadHoldingChunk(chunk);
    int pointers = filed == null ? 0 : filed.getSubLevelPointers().size();
    // Disk is cleared first, then memory. A cached copy left behind can write the record back,
    // which is why both halves run.
    map.getStorage().attemptRemoveHoldingChunk(chunk);
    int forgotten = forgetCached(map, chunk);
    Outcome outcome = new Outcome(filed != null, pointers, forgotten);
    RCConfig.LOGGER.info("[redstonecircuit] stored sub-level repair: {}", outcome.describe(chunk));
    return outcome;
  }

  /**
   * Drops the chunk's entries from every cached map of Sable's holding map, found by shape rather than name: a
   * {@code Map} of {@link SubLevelHoldingChunk} and a {@code Map} of {@link HoldingSubLevel}. Returns the number of
   * entries forgotten.
   */
  private static int forgetCached(SubLevelHoldingChunkMap map, ChunkPos chunk) {
    int forgotten = 0;
    // The chunk-keyed cache is removed from by this packed long, so it matches only keys stored in
    // that form.
    long packed = chunk.toLong();
    for (Field field : SubLevelHoldingChunkMap.class.getDeclaredFields()) {
      if (!Map.class.isAssignableFrom(field.getType())) {
        continue;
      }
      try {
        field.setAccessible(true);
        Object value = field.get(map);
        // An empty map is skipped: it has nothing to forget, and no value to tell its kind by.
        if (!(value instanceof Map<?, ?> entries) || entries.isEmpty()) {
          continue;
        }
        // Generic types are erased at runtime, so one sampled value decides what kind of map this
        // is.
        Object sample = entries.values().iterator().next();
        if (sample instanceof SubLevelHoldingChunk) {
          if (entries.keySet().remove(packed)) {
            forgotten++;
          }
        } else if (sample instanceof HoldingSubLevel) {
          // The entries for this chunk are found by the chunk their pointer names.
          Iterator<? extends Map.Entry<?, ?>> it = entries.entrySet().iterator();
          while (it.hasNext()) {
            Object held = it.next().getValue();
            if (held instanceof HoldingSubLevel holding && chunk.equals(holding.pointer().chunkPos())) {
              it.remove();
              forgotten++;
            }
          }
        }
      } catch (ReflectiveOperationException | RuntimeException | LinkageError failed) {
        RCConfig.LOGGER.warn("[redstonecircuit] stored sub-level repair: could not read {} of Sable's holding map ({}),"
            + " so its in-memory copy of this chunk may stay and write the record back", field.getName(), failed.toString());
      }
    }
    return forgotten;
  }
}
