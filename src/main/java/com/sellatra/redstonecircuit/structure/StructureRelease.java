package com.sellatra.redstonecircuit.structure;

import com.sellatra.redstonecircuit.block.ClockBlock;
import com.sellatra.redstonecircuit.block.ExtenderBlock;
import com.sellatra.redstonecircuit.data.ComponentType;
import com.sellatra.redstonecircuit.data.InnerRedstoneNode;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.data.Slot;
import com.sellatra.redstonecircuit.logic.ClockRule;
import com.sellatra.redstonecircuit.logic.ExtenderRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Builds a stored structure into the world via {@code level.setBlock},
 * optionally paced over several ticks.
 *
 * <p>Besides the blocks, the stored inner-redstone slot nodes, sync-torch
 * channels and clock/extender settings are written back into the inner
 * store, with captured sync channels remapped onto freshly allocated ones.
 */
public final class StructureRelease {

    /** Per-job placement options. */
    public record Options(int blocksPerTick, boolean conflictGuard) { }

    /** Outcome of a start attempt - success, or a refusal message. */
    public record Result(@Nullable Job job, String refusal) {
        /**
         * A refused start carries no job and a message. A started one carries the job and an empty
         * refusal.
         */
        public boolean started() {
            return job != null;
        }
    }

    /** One in-flight release. */
    public static final class Job {
        private final UUID structureId;
        private final String name;
        private final ServerLevel level;
        private final BlockPos origin;
        private final Vec3i size;
        private final int total;
        private final int[] cells;
        private final List<BlockState> states;
        private final Map<Integer, StructurePayload.BlockEntityEntry> blockEntities;
        private final Map<Integer, StructurePayload.SlotEntry> slots;
        private final Map<Integer, StructurePayload.SettingEntry> settings;
        private final Map<Integer, StructurePayload.SyncTorchEntry> syncTorches;
        /**
         * Minted-once channel for each captured channel id, so every torch
         * and reader that captured the same id lands on the same fresh
         * channel.
         */
        private final Map<Integer, Integer> freshChannels = new HashMap<>();
        private final Options options;
        /**
         * The next flat cell index to write. It also counts cells skipped for a negative palette
         * index, so placed() can exceed the blocks actually set.
         */
        private int cursor;
        private long lastReport;

        /** Run-progress line cadence (ticks) and the radius that hears it. */
        private static final int PROGRESS_TICKS = 10;
        private static final double PROGRESS_RANGE = 48.0D;

        /** The fresh channel for a captured id, minted once per run. */
        private int freshChannel(InnerRedstoneStore store, int captured) {
            // Ids of zero or below pass through unchanged and never allocate a channel.
            if (captured <= 0) {
                return captured;
            }
            // The map belongs to this job, so one captured id maps to one fresh channel within a
            // run. Two runs of the same structure get different channels.
            return this.freshChannels.computeIfAbsent(captured,
                    id -> store.allocateSyncChannel());
        }

        private Job(StructurePayload payload, ServerLevel level, BlockPos origin,
                    List<BlockState> states, Options options) {
            this.structureId = payload.header().uuid();
            this.name = payload.header().name();
            this.level = level;
            this.origin = origin;
            this.size = payload.header().size();
            // For example, a 4x3x5 structure gives 60 cells. A zero on any axis gives 0, and the
            // job is done on its first tick.
            this.total = payload.header().size().getX()
                    * payload.header().size().getY() * payload.header().size().getZ();
            // cells is indexed by the flat X-fastest index x + sx * (z + sz * y), the same index
            // writeCell decodes.
            this.cells = payload.indices().toIntArray();
            this.states = states;
            this.options = options;
            // If two entries share a local position, the later one in the list wins.
            this.blockEntities = byLocalIndex(payload.blockEntities(), StructurePayload.BlockEntityEntry::localPos,
                    payload.header().size());
            this.slots = byLocalIndex(payload.slotData(), StructurePayload.SlotEntry::localPos,
                    payload.header().size());
            this.settings = byLocalIndex(payload.settingData(), StructurePayload.SettingEntry::localPos,
                    payload.header().size());
            this.syncTorches = byLocalIndex(payload.syncTorchData(), StructurePayload.SyncTorchEntry::localPos,
                    payload.header().size());
        }

        /** Journals this run as in flight, cleared on completion. */
        private void journal() {
            if (this.level.getServer() != null) {
                ReleaseJournal.write(this.level.getServer(), new ReleaseJournal.Entry(
                        this.structureId, this.name, this.level.dimension(), this.origin));
            }
        }

        private void unjournal() {
            if (this.level.getServer() != null) {
                ReleaseJournal.remove(this.level.getServer(), this.structureId);
            }
        }

        /**
         * Sends a throttled progress line while the run is live, and a
         * final completion line once - both only to players near the
         * build site.
         */
        private void reportProgress(boolean completed) {
            long now = this.level.getGameTime();
            // Progress lines are throttled by game time, at most one every PROGRESS_TICKS. The
            // completion line always goes out.
            if (!completed && now - this.lastReport < PROGRESS_TICKS) {
                return;
            }
            this.lastReport = now;
            Component message = Component.translatable(completed
                            ? "redstonecircuit.structure.release.done"
                            : "redstonecircuit.structure.release.progress",
                    this.name, this.placed(), this.total);
            for (ServerPlayer player : this.level.players()) {
                // closerThan is a strict distance test, so a player exactly 48 blocks away hears
                // nothing.
                if (player.blockPosition().closerThan(this.origin, PROGRESS_RANGE)) {
                    // Progress goes to the action bar; only completion is a chat message.
                    player.displayClientMessage(message, !completed);
                }
            }
        }

        public String name() {
            return this.name;
        }

        public UUID structureId() {
            return this.structureId;
        }

        public BlockPos origin() {
            return this.origin;
        }

        public Vec3i size() {
            return this.size;
        }

        public int total() {
            return this.total;
        }

        public int placed() {
            return this.cursor;
        }

        public boolean done() {
            return this.cursor >= this.total;
        }

        public ServerLevel level() {
            return this.level;
        }

        public Options options() {
            return this.options;
        }
    }

    private static final List<Job> JOBS = new ArrayList<>();

    private StructureRelease() {
    }

    /**
     * Counts the occupied cells a release at this origin would overwrite.
     */
    public static int occupied(ServerLevel level, BlockPos origin, Vec3i size) {
        // Only non-air blocks count. A size with a zero axis scans nothing and returns 0.
        int n = 0;
        for (int ly = 0; ly < size.getY(); ly++) {
            for (int lz = 0; lz < size.getZ(); lz++) {
                for (int lx = 0; lx < size.getX(); lx++) {
                    if (!level.getBlockState(origin.offset(lx, ly, lz)).isAir()) {
                        n++;
                    }
                }
            }
        }
        return n;
    }

    /**
     * Begins releasing a payload at an origin. The conflict guard blocks an
     * occupied target unless the player confirms (or the guard is off).
     */
    public static Result start(ServerLevel level, StructurePayload payload, BlockPos origin,
                               boolean confirmed, Options options) {
        // The palette is resolved once here, so placing each cell is just a list lookup.
        var blocks = level.holderLookup(Registries.BLOCK);
        List<BlockState> states = new ArrayList<>(payload.palette().size());
        for (int i = 0; i < payload.palette().size(); i++) {
            states.add(payload.resolvePalette(blocks, i));
        }
        // The full target volume is scanned synchronously on this call, and only when the guard is
        // on and the player has not confirmed.
        if (options.conflictGuard() && !confirmed) {
            int occ = occupied(level, origin, payload.header().size());
            if (occ > 0) {
                return new Result(null,
                        "the target already holds " + occ
                                + " block(s); releasing would overwrite them (confirm with 'confirm', or turn off structureReleaseConflictGuard)");
            }
        }
        // No block is placed here; the job's first level tick does the writing.
        Job job = new Job(payload, level, origin, states, options);
        if (com.sellatra.redstonecircuit.RCConfig.debugLog()) {
            com.sellatra.redstonecircuit.RCConfig.LOGGER.info(
                    "[redstonecircuit] structure release at {}: {} component slot(s), {} standing sync torch channel(s)",
                    origin.toShortString(), payload.slotData().size(), payload.syncTorchData().size());
        }
        JOBS.add(job);
        // Journal only jobs that will outlive the triggering tick - an
        // instant build leaves nothing to recover.
        int perTick = Math.max(1, options.blocksPerTick());
        // For example, with 64 blocks per tick, a 60-cell job finishes on its first tick and is
        // not journaled, while a 100-cell job is.
        if (job.total() > perTick) {
            job.journal();
        }
        return new Result(job, "");
    }

    /** A snapshot of the live jobs. */
    public static List<Job> jobs() {
        // Callers get an unmodifiable copy, so they cannot change JOBS.
        return List.copyOf(JOBS);
    }

    /**
     * Drops every live job without writing a single further cell, so an
     * interrupted build leaves exactly the blocks it had placed.
     */
    public static void forgetAll() {
        JOBS.clear();
    }

    /** Advances every job targeting this level by its per-tick budget. */
    public static void tick(ServerLevel level) {
        if (JOBS.isEmpty()) {
            return;
        }
        // Finished jobs are removed after the loop. Removing from JOBS while iterating it would
        // throw ConcurrentModificationException.
        List<Job> finished = new ArrayList<>();
        for (Job job : JOBS) {
            // Jobs are matched to a level by identity.
            if (job.level != level) {
                continue;   // the tick for that job's own level drives it
            }
            // The budget is at least 1, so a zero or negative blocksPerTick still advances the
            // job.
            int budget = Math.max(1, job.options.blocksPerTick());
            while (budget-- > 0 && !job.done()) {
                writeCell(job, job.cursor);
                job.cursor++;
            }
            if (job.done()) {
                finished.add(job);
            } else {
                job.reportProgress(false);
            }
        }
        for (Job job : finished) {
            // Unjournal is also called for jobs that were never journaled.
            job.unjournal();
            job.reportProgress(true);
            JOBS.remove(job);
        }
    }

    private static void writeCell(Job job, int index) {
        Vec3i s = job.size;
        // This decodes the flat index back to local coordinates. With size 4x3x5 and index 27: lx
        // = 27 % 4 = 3, lz = (27 / 4) % 5 = 1, ly = 27 / 20 = 1.
        int lx = index % s.getX();
        int lz = (index / s.getX()) % s.getZ();
        int ly = index / (s.getX() * s.getZ());
        BlockPos p = job.origin.offset(lx, ly, lz);
        // A negative palette index leaves whatever block the world already has at this cell.
        if (job.cells[index] < 0) {
            return;
        }
        // UPDATE_ALL notifies neighbours and sends the change to clients.
        job.level.setBlock(p, job.states.get(job.cells[index]), Block.UPDATE_ALL);

        // The stored NBT is loaded into the block entity the new state created. If the state
        // creates none, the NBT is dropped.
        StructurePayload.BlockEntityEntry be = job.blockEntities.get(index);
        if (be != null) {
            BlockEntity created = job.level.getBlockEntity(p);
            if (created != null) {
                created.loadWithComponents(be.nbt(), job.level.registryAccess());
                created.setChanged();
            }
        }

        // Reactivate the stored inner-redstone node.
        StructurePayload.SlotEntry slot = job.slots.get(index);
        if (slot != null) {
            InnerRedstoneNode node = InnerRedstoneNode.load(slot.node());
            InnerRedstoneStore store = InnerRedstoneStore.get(job.level);
            Slot restored = node.slot();
            // Only sync-torch slots are remapped; every other slot is stored as captured. The new
            // group is set on restored.copy(), not on node.slot().
            if (restored.type == ComponentType.SYNC_TORCH) {
                // A captured sync channel is remapped onto a fresh one.
                restored = restored.copy();
                // The captured group goes through the same per-job map as the torch entries below,
                // so a reader and a torch that shared a captured channel share the fresh one.
                restored.syncGroup = job.freshChannel(store, node.slot().syncGroup);
            }
            store.getOrCreate(p).setSlot(restored);
            store.markDirty();
            com.sellatra.redstonecircuit.network.HostSync
                    .broadcast(job.level, p, restored);
        }

        // Place the captured sync-torch on its fresh channel.
        StructurePayload.SyncTorchEntry st = job.syncTorches.get(index);
        if (st != null) {
            InnerRedstoneStore store = InnerRedstoneStore.get(job.level);
            int fresh = job.freshChannel(store, st.channel());
            store.putSyncTorch(p, fresh);
            store.markDirty();
            // Sync groups are broadcast once for every torch cell placed.
            com.sellatra.redstonecircuit.network.HostSync.broadcastSyncGroups(job.level);
        }

        StructurePayload.SettingEntry setting = job.settings.get(index);
        if (setting != null) {
            // The block is read back from the world after placement. A setting whose cell holds
            // neither a clock nor an extender is ignored.
            Block block = job.level.getBlockState(p).getBlock();
            if (block instanceof ClockBlock) {
                InnerRedstoneStore.get(job.level).putClock(p,
                        ClockRule.Setting.load(setting.setting()));
            } else if (block instanceof ExtenderBlock) {
                InnerRedstoneStore.get(job.level).putExtender(p,
                        ExtenderRule.Setting.load(setting.setting()));
            }
        }
    }

    /** Re-keys a list by its flat X-fastest local index for O(1) lookup. */
    private static <T> Map<Integer, T> byLocalIndex(List<T> entries,
                                                    java.util.function.Function<T, BlockPos> posOf, Vec3i size) {
        Map<Integer, T> map = new HashMap<>();
        for (T entry : entries) {
            BlockPos local = posOf.apply(entry);
            // This is the same X-fastest index writeCell decodes. For example, local (3, 1, 1) in
            // a 4x3x5 structure gives 3 + 4 * (1 + 5 * 1) = 27.
            int idx = local.getX() + size.getX()
                    * (local.getZ() + size.getZ() * local.getY());
            map.put(idx, entry);
        }
        return map;
    }

    /** The stored payload for an id, or {@code null}. */
    @Nullable
    public static StructurePayload payloadOf(StructureWorldStore store, @Nullable UUID id) {
        return id == null ? null : store.loadOrNull(id);
    }

    /**
     * A copy of the entries sorted into flat X-fastest local-index order,
     * the order in which a release places cells.
     */
    public static <T> List<T> inPlacementOrder(List<T> entries,
                                               java.util.function.Function<T, BlockPos> posOf, Vec3i size) {
        // The input list is left unsorted. List.sort is stable, so entries at the same position
        // keep their input order.
        List<T> sorted = new ArrayList<>(entries);
        sorted.sort(java.util.Comparator.comparingInt(entry -> {
            BlockPos p = posOf.apply(entry);
            return p.getX() + size.getX() * (p.getZ() + size.getZ() * p.getY());
        }));
        return sorted;
    }

    /** The block a cell stores, or {@code null} outside the bounds or for a negative palette index. */
    @Nullable
    public static BlockState stateAt(StructurePayload payload, ServerLevel level, int lx, int ly, int lz) {
        Vec3i s = payload.header().size();
        // The bounds check runs before indexing, so out-of-range coordinates return null instead
        // of reading a wrong or missing cell.
        if (lx < 0 || ly < 0 || lz < 0 || lx >= s.getX() || ly >= s.getY() || lz >= s.getZ()) {
            return null;
        }
        int idx = lx + s.getX() * (lz + s.getZ() * ly);
        int pi = payload.indices().get(idx);
        if (pi < 0) {
            return null;
        }
        return payload.resolvePalette(level.holderLookup(Registries.BLOCK), pi);
    }

    /** The block-entity NBT for a cell, or {@code null}. */
    @Nullable
    public static CompoundTag blockEntityAt(StructurePayload payload, int lx, int ly, int lz) {
        // This is a linear scan, and the first matching entry wins, unlike byLocalIndex, where the
        // last one wins.
        for (StructurePayload.BlockEntityEntry e : payload.blockEntities()) {
            if (e.localPos().getX() == lx && e.localPos().getY() == ly && e.localPos().getZ() == lz) {
                return e.nbt();
            }
        }
        return null;
    }
}
