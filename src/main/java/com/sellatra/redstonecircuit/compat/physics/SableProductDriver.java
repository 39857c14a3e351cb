package com.sellatra.redstonecircuit.compat.physics;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.block.BlockPlacerBlock;
import com.sellatra.redstonecircuit.block.ClockBlock;
import com.sellatra.redstonecircuit.block.ControllerBlock;
import com.sellatra.redstonecircuit.block.ExtenderBlock;
import com.sellatra.redstonecircuit.block.LogicIntegratorBlock;
import com.sellatra.redstonecircuit.block.StructureBlockEntity;
import com.sellatra.redstonecircuit.block.SurfacePressurePlateBlock;
import com.sellatra.redstonecircuit.block.SyncTorchBlock;
import com.sellatra.redstonecircuit.block.TransformerBlock;
import com.sellatra.redstonecircuit.block.TransmissionGateBlock;
import com.sellatra.redstonecircuit.carrier.CarrierDirections;
import com.sellatra.redstonecircuit.carrier.CarrierProjection;
import com.sellatra.redstonecircuit.carrier.SubLevelSpace;
import com.sellatra.redstonecircuit.logic.DirectionalAnalog;
import com.sellatra.redstonecircuit.logic.InnerRedstoneNetwork;
import com.sellatra.redstonecircuit.logic.PublishedStructureOutput;
import com.sellatra.redstonecircuit.structure.pocket.PocketSpace;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.EmbeddedPlotLevelAccessor;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Drives placed structures that sit inside Sable sub-level plots, retells signal sources
 * carried by sub-levels to the world, and answers redstone queries aimed at blocks carried
 * by sub-levels.
 */
final class SableProductDriver {
    private SableProductDriver() {}

    /** Structures ticked per level on one tick. */
    private static final int MAX_PRODUCTS = 64;
    /** Cells tested per sub-level walk on one tick. */
    private static final int MAX_CELLS = 4096;
    /**
     * Per sub-level, the box index where the structure walk resumes on the next tick.
     */
    private static final java.util.Map<java.util.UUID, Integer> CURSORS = new java.util.HashMap<>();

    /** Last outcome per sub-level, logged when it changes. */
    private static final java.util.Map<UUID, String> REPORTED = new java.util.HashMap<>();
    /**
     * Sub-levels whose first ticked structure has already been logged.
     */
    private static final Set<UUID> TICKED = new HashSet<>();
    /** Unplotted structure cells already logged, so each is announced only once. */
    private static final Set<String> UNPLOTTED = new HashSet<>();

    /** Cap on the number of unplotted structure cells logged. */
    private static final int MAX_UNPLOTTED = 16;
    /** Source cells retold per sub-level per tick. */
    private static final int MAX_SOURCE_CELLS = 4096;

    /**
     * Per sub-level, the index where source retelling resumes. It advances independently of
     * CURSORS.
     */
    private static final Map<UUID, Integer> SOURCE_CURSORS = new HashMap<>();
    /** Per sub-level: its pose when last reviewed and the drawn cells poked for its sources. */
    private static final Map<UUID, Told> TOLD = new HashMap<>();

    private static final class Told {
        /**
         * describe() text of the last recorded pose, null until the first sighting.
         */
        private String pose;
        /**
         * Drawn world cells, packed with BlockPos.asLong.
         */
        private final Set<Long> spots = new HashSet<>();
    }

    /**
     * Ticks the placed structures found in the plots of {@code level}'s sub-levels, up to a
     * per-tick budget, by calling {@link StructureBlockEntity#serverTick} directly.
     */
    static void tick(ServerLevel level, ServerLevel pocket) {
        if (level == null || pocket == null) return;
        if (!PhysicsCompat.sableLoaded()) { reportGate("sable is not installed"); return; }
        if (PocketSpace.of(pocket).plots().isEmpty()) {
            reportGate("the server holds no pocket plot at all");
            return;
        }
        try {
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null) {
                reportGate("no sub-level container for " + level.dimension().location());
                return;
            }
            SableAssemblyWatch.resolvePending(container, level);
            if (!container.getAllSubLevels().iterator().hasNext()) {
                reportGate("the container of " + level.dimension().location() + " holds no live sub-level (it was found and asked)");
                return;
            }
            long now = level.getGameTime();
            int budget = MAX_PRODUCTS;
            reviewTold(level, container);
            for (SubLevel subLevel : container.getAllSubLevels()) {
                // One budget is shared by all sub-levels of the level, in container order. The
                // chunk pass does not check it per structure, so it can drop below zero. Every
                // later sub-level is then skipped this tick.
                if (budget <= 0) return;
                if (subLevel == null || subLevel.isRemoved()) continue;
                LevelPlot plot = subLevel.getPlot();
                if (plot == null) continue;
                int chunks = 0;
                int inChunks = 0;
                // First pass: the block entities of the plot's loaded chunks.
                EmbeddedPlotLevelAccessor accessor = null;
                for (PlotChunkHolder holder : plot.getLoadedChunks()) {
                    LevelChunk chunk = holder == null ? null : holder.getChunk();
                    if (chunk == null) continue;
                    chunks++;
                    for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                        if (!(blockEntity instanceof StructureBlockEntity product)) continue;
                        // A structure with no plot of its own is logged, never ticked.
                        if (product.plotIndex() < 0) {
                            // Unplotted structures cost no budget and are not counted in
                            // chunkEntities.
                            noteUnplotted(subLevel.getUniqueId(), product.getBlockPos());
                            continue;
                        }
                        inChunks++;
                        budget -= tick(level, product, now, subLevel.getUniqueId());
                    }
                }
                int walked = 0;
                int inBox = 0;
                // With the budget spent, source retelling and the box walk are skipped as well for
                // this sub-level.
                if (budget > 0) {
                    // Second pass: retell carried sources, then walk the plot's box for structures.
                    tellDrawnSources(level, subLevel, plot, now);
                    SubLevelSpace space = SableCarrierClaim.describe(subLevel);
                    BoundingBox3ic box = plot.getBoundingBox();
                    if (space.hasPose() && box != null) {
                        accessor = plot.getEmbeddedLevelAccessor();
                        int[] walkedAndFound = walk(accessor, subLevel.getUniqueId(), box, level, now, budget);
                        walked = walkedAndFound[0];
                        inBox = walkedAndFound[1];
                        budget -= walkedAndFound[2];
                    }
                }
                // Only the first eight characters of the uuid text are used. The line is logged
                // only when the counts differ from the sub-level's last report.
                report(subLevel.getUniqueId(), "subLevel=" + subLevel.getUniqueId().toString().substring(0, 8)
                        + " chunks=" + chunks + " chunkEntities=" + inChunks + " checked=" + walked + " boxFound=" + inBox);
            }
        } catch (RuntimeException | LinkageError failed) {
            // A failure ends this tick's pass for every remaining sub-level of the level.
            RCConfig.LOGGER.warn("[redstonecircuit] sable product tick failed: {}", failed.toString());
        }
    }

    /**
     * Answers a redstone query aimed at a world position covered by a Sable sub-level: the
     * position and direction are mapped into the sub-level's plot and the block there is asked.
     * Returns the strongest answer over all sub-levels, or 0 when none covers the position.
     */
    static int signalAt(ServerLevel level, BlockPos worldPos, Direction worldDirection, boolean strong) {
        if (level == null || worldPos == null || worldDirection == null) return 0;
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return 0;
        int answer = 0;
        for (SubLevel subLevel : container.getAllSubLevels()) {
            if (subLevel == null || subLevel.isRemoved() || subLevel.getPlot() == null) continue;
            SubLevelSpace space = SableCarrierClaim.describe(subLevel);
            if (!space.hasPose() || space.pose() == null || !space.containsWorld(worldPos)) continue;
            BlockPos local = space.localFor(worldPos);
            BlockState state = level.getBlockState(local);
            // A covering sub-level whose plot cell is air adds nothing.
            if (state.isAir()) continue;
            Direction localDirection = CarrierDirections.localDirection(space.pose(), worldDirection);
            if (localDirection == null) continue;
            int emitted = strong
                    ? state.getDirectSignal(level, local, localDirection)
                    : state.getSignal(level, local, localDirection);
            // Several sub-levels can cover one position. The strongest answer wins, and the result
            // stays 0 if none answers.
            answer = Math.max(answer, emitted);
        }
        return answer;
    }

    /**
     * The comparator counterpart of {@link #signalAt}: the block's plain analog output, and its
     * directional analog output with the query direction mapped into the plot.
     */
    static int analogAt(ServerLevel level, BlockPos worldPos, Direction worldDirection) {
        if (level == null || worldPos == null) return 0;
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return 0;
        int answer = 0;
        for (SubLevel subLevel : container.getAllSubLevels()) {
            if (subLevel == null || subLevel.isRemoved() || subLevel.getPlot() == null) continue;
            SubLevelSpace space = SableCarrierClaim.describe(subLevel);
            if (!space.hasPose() || space.pose() == null || !space.containsWorld(worldPos)) continue;
            BlockPos local = space.localFor(worldPos);
            BlockState state = level.getBlockState(local);
            if (state.isAir()) continue;
            // The plain analog output is read even when the query has no direction. Only the
            // directional reading takes the mapped direction, which may be null.
            answer = Math.max(answer, state.getAnalogOutputSignal(level, local));
            Direction localDirection = worldDirection == null
                    ? null
                    : CarrierDirections.localDirection(space.pose(), worldDirection);
            answer = Math.max(answer,
                    DirectionalAnalog.analogOutputFrom(
                            state, level, local, localDirection));
        }
        return answer;
    }

    /**
     * Walks a slice of the plot's box: block placers and the mod's carried blocks refresh their
     * carried state, and each signal source's drawn world cell is poked once until the sub-level
     * moves or goes away.
     */
    private static void tellDrawnSources(ServerLevel level, SubLevel subLevel, LevelPlot plot, long now) {
        SubLevelSpace space = SableCarrierClaim.describe(subLevel);
        BoundingBox3ic box = plot.getBoundingBox();
        if (!space.hasPose() || space.pose() == null || box == null) return;

        int minX = box.minX();
        int minY = box.minY();
        int minZ = box.minZ();
        // Each extent is at least 1, so an inverted box is still walked as one cell wide. For
        // example, minX 0 and maxX 15 give dx 16.
        int dx = Math.max(1, box.maxX() - minX + 1);
        int dy = Math.max(1, box.maxY() - minY + 1);
        int dz = Math.max(1, box.maxZ() - minZ + 1);
        long volume = (long) dx * dy * dz;
        if (volume <= 0L) return;
        UUID uuid = subLevel.getUniqueId();
        int start = SOURCE_CURSORS.getOrDefault(uuid, 0);
        // A cursor beyond the current volume, left over from a larger box, restarts at 0.
        if (start >= volume) start = 0;
        int checked = 0;
        long index = 0L;
        for (int x = minX; x < minX + dx; x++) {
            for (int y = minY; y < minY + dy; y++) {
                for (int z = minZ; z < minZ + dz; z++) {
                    // Cells are counted x outermost, then y, then z, so index = ((x - minX) * dy +
                    // (y - minY)) * dz + (z - minZ). Cells before the stored cursor were handled
                    // on earlier ticks.
                    long at = index++;
                    if (at < start) continue;
                    if (checked >= MAX_SOURCE_CELLS) {
                        // The saved cursor is the index of the first unchecked cell, so the next
                        // tick resumes exactly there. A 32x32x32 box of 32768 cells takes eight
                        // ticks at 4096 per tick. The cursor is stored as an int, hence the cap.
                        SOURCE_CURSORS.put(uuid, (int) Math.min(Integer.MAX_VALUE, index - 1L));
                        return;
                    }
                    checked++;
                    BlockPos cell = new BlockPos(x, y, z);
                    BlockState state = level.getBlockState(cell);
                    // Placers are tested before isSignalSource. A placer is refreshed wherever it
                    // stands and is never poked.
                    if (state.getBlock() instanceof BlockPlacerBlock) {
                        BlockPlacerBlock.refreshCarried(level, cell, state);
                    } else if (state.isSignalSource()) {
                        // A source with no drawn world cell is skipped entirely and gets no
                        // refresh.
                        BlockPos drawn = CarrierProjection.drawnBlockOf(space.pose(), cell);
                        if (drawn == null) continue;
                        LogicIntegratorBlock.refreshCarried(level, cell, state);
                        TransmissionGateBlock.refreshCarried(level, cell, state);
                        ControllerBlock.refreshCarried(level, cell, state);
                        TransformerBlock.refreshCarried(level, cell, state);
                        ClockBlock.refreshCarried(level, cell, state);
                        ExtenderBlock.refreshCarried(level, cell, state);
                        SyncTorchBlock.refreshCarried(level, cell, state);
                        SurfacePressurePlateBlock.refreshCarried(level, cell, state);
                        // Set.add is true only for a drawn cell not yet poked. Each cell is
                        // therefore poked once, until wakeTold clears the set after a move or
                        // removal.
                        if (toldFor(uuid).spots.add(drawn.asLong())) {
                            pokeWorld(level, drawn, state);
                        }
                    }
                }
            }
        }
        // A finished pass resets the cursor, so the next tick starts again from the box's first
        // cell.
        SOURCE_CURSORS.put(uuid, 0);
    }

    /** Notifies the world's neighbours and the inner network that the drawn cell's output changed. */
    private static void pokeWorld(ServerLevel level, BlockPos drawn, BlockState state) {
        level.updateNeighborsAt(drawn, state.getBlock());
        InnerRedstoneNetwork.notifyOutputChanged(level, drawn);
        InnerRedstoneNetwork.notifyOutputChangedNow(level, drawn);
    }

    /**
     * Records each live sub-level's pose; when a pose changes, or a sub-level is gone, the drawn
     * cells it had poked are woken and forgotten.
     */
    private static void reviewTold(ServerLevel level, SubLevelContainer container) {
        Set<UUID> live = new HashSet<>();
        for (SubLevel subLevel : container.getAllSubLevels()) {
            if (subLevel == null || subLevel.isRemoved() || subLevel.getPlot() == null) continue;
            UUID uuid = subLevel.getUniqueId();
            // The sub-level is marked live before the pose check. A sub-level without a pose keeps
            // its entry and is neither woken nor dropped.
            live.add(uuid);
            SubLevelSpace space = SableCarrierClaim.describe(subLevel);
            String pose = space.hasPose() && space.pose() != null ? space.pose().describe() : null;
            if (pose == null) continue;
            Told told = TOLD.computeIfAbsent(uuid, any -> new Told());
            // The first pose seen is only recorded, since nothing was poked under an earlier pose.
            if (told.pose == null) {
                told.pose = pose;
                continue;
            }
            // Poses are compared by their describe() text, so any change in that text counts as a
            // move.
            if (pose.equals(told.pose)) continue;
            // The sub-level moved: every cell it had poked is woken again.
            wakeTold(level, told);
            told.pose = pose;
        }
        // Sub-levels that are gone: wake their cells and drop their entries.
        Iterator<Map.Entry<UUID, Told>> gone = TOLD.entrySet().iterator();
        while (gone.hasNext()) {
            Map.Entry<UUID, Told> told = gone.next();
            if (live.contains(told.getKey())) continue;
            wakeTold(level, told.getValue());
            gone.remove();
        }
    }

    /** Forgets the published output of each poked cell, notifies around it and clears the set. */
    private static void wakeTold(ServerLevel level, Told told) {
        for (long spot : told.spots) {
            BlockPos drawn = BlockPos.of(spot);
            // The published output is forgotten before the neighbour updates, so the reads those
            // updates cause do not see it.
            PublishedStructureOutput.forget(level.dimension(), drawn);
            // The update names whatever block stands at the drawn cell now, not the carried
            // source.
            level.updateNeighborsAt(drawn, level.getBlockState(drawn).getBlock());
            InnerRedstoneNetwork.notifyOutputChanged(level, drawn);
            InnerRedstoneNetwork.notifyOutputChangedNow(level, drawn);
        }
        // Cleared so the next source walk pokes each drawn cell again under the new pose.
        told.spots.clear();
    }
    private static Told toldFor(UUID uuid) {
        return TOLD.computeIfAbsent(uuid, any -> new Told());
    }

    /** Logs, once per cell and up to a fixed cap, a structure that has no plot of its own. */
    private static void noteUnplotted(UUID uuid, BlockPos pos) {
        // The cap is checked before the add. At most 16 distinct cells are logged across all
        // sub-levels.
        if (UNPLOTTED.size() >= MAX_UNPLOTTED) return;
        // Keyed by sub-level and packed position, so a cell already logged returns here.
        if (!UNPLOTTED.add(uuid + "@" + pos.asLong())) return;
        RCConfig.LOGGER.info("[redstonecircuit] sable product driver: a structure stands at {} inside subLevel={} with no plot of its own (plotIndex=-1), so it can neither read nor drive anything",
                pos.toShortString(), uuid);
    }

    /**
     * Walks a slice of one plot's box on local coordinates, resuming from the last cursor.
     * Returns {cells checked, structures found, structures ticked}.
     */
    private static int[] walk(EmbeddedPlotLevelAccessor accessor, UUID uuid, BoundingBox3ic box,
                              ServerLevel level, long now, int budget) {
        int minX = box.minX();
        int minY = box.minY();
        int minZ = box.minZ();
        int dx = Math.max(1, box.maxX() - minX + 1);
        int dy = Math.max(1, box.maxY() - minY + 1);
        int dz = Math.max(1, box.maxZ() - minZ + 1);
        long volume = (long) dx * dy * dz;
        if (volume <= 0L) return new int[]{0, 0, 0};

        int start = CURSORS.getOrDefault(uuid, 0);
        if (start >= volume) start = 0;

        int checked = 0;
        int found = 0;
        int ticked = 0;
        long index = 0L;
        for (int x = minX; x < minX + dx; x++) {
            for (int y = minY; y < minY + dy; y++) {
                for (int z = minZ; z < minZ + dz; z++) {
                    long at = index++;
                    if (at < start) continue;
                    if (checked >= MAX_CELLS) {
                        // Same cursor rule as the source walk: the first unchecked index is saved,
                        // capped to fit an int.
                        CURSORS.put(uuid, (int) Math.min(Integer.MAX_VALUE, index - 1L));
                        return new int[]{checked, found, ticked};
                    }
                    checked++;
                    BlockEntity blockEntity = accessor.getBlockEntity(new BlockPos(x, y, z));
                    if (!(blockEntity instanceof StructureBlockEntity product)) continue;
                    if (product.plotIndex() < 0) {
                        noteUnplotted(uuid, product.getBlockPos());
                    } else {
                        found++;
                        // Structures past the budget are still counted as found but are not
                        // ticked.
                        if (budget - ticked > 0) ticked += tick(level, product, now, uuid);
                    }
                }
            }
        }
        CURSORS.put(uuid, 0);
        return new int[]{checked, found, ticked};
    }

    /** Ticks one structure unless it already ticked at {@code now}; returns how many were ticked. */
    private static int tick(ServerLevel level, StructureBlockEntity product, long now, UUID subLevel) {
        // A structure can be reached by both the chunk pass and the box walk on one tick. tickedAt
        // keeps it to one serverTick per game time, and a skipped structure costs no budget.
        if (product.tickedAt(now)) return 0;
        if (TICKED.add(subLevel)) {
            RCConfig.LOGGER.info("[redstonecircuit] sable product driver: ticking a placed structure inside subLevel={} local={}",
                    subLevel, product.getBlockPos().toShortString());
        }
        StructureBlockEntity.serverTick(level, product.getBlockPos(), product.getBlockState(), product);
        return 1;
    }

    private static final Set<String> GATES = new HashSet<>();

    private static void reportGate(String why) {
        // Each distinct reason is logged only once, and a repeated gate stays silent.
        if (GATES.add(why)) RCConfig.LOGGER.info("[redstonecircuit] sable product driver did NOT run: {}", why);
    }

    /** Logs a sub-level's outcome when it differs from the last one, if debug logging is on. */
    private static void report(UUID uuid, String state) {
        // The first report for a sub-level has no previous value. It always differs and is logged
        // when debug logging is on.
        String before = REPORTED.put(uuid, state);
        if (!state.equals(before) && RCConfig.debugLog()) {
            RCConfig.LOGGER.info("[redstonecircuit] sable product driver: {}", state);
        }
    }

}
