/*
 * Tracks redstone components that ride moving structures, and routes the domain code's questions
 * about them to one installed CarrierSource; every call into that source is guarded so that a
 * RuntimeException or LinkageError reads as "not known". A position is resolved to a carried host
 * through the projection table keyed by world position first, then a scan of local coordinates,
 * then the plot owner. Claims (startMoving), put-downs (stopMoving, stopMovingOrDefer, releaseAll)
 * and breaks (dropDestroyedHost) change the per-level index, mark CarriedHosts dirty and tell the
 * client through HostSync. The per-level tick ties these together in a fixed order. That tick
 * shares static state across levels: the projection, the sent poses and their ticks, the self-heal
 * cursors, the deferred put-downs per dimension and the removal notices.
 */
package com.sellatra.redstonecircuit.carrier;

import com.sellatra.redstonecircuit.HostRules;
import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.data.ComponentType;
import com.sellatra.redstonecircuit.data.InnerRedstoneNode;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.data.Slot;
import com.sellatra.redstonecircuit.logic.BlockSignalSources;
import com.sellatra.redstonecircuit.logic.InnerRedstoneNetwork;
import com.sellatra.redstonecircuit.logic.SignalReadTrace;
import com.sellatra.redstonecircuit.logic.SolverNotifications;
import com.sellatra.redstonecircuit.logic.WrenchSelection;
import com.sellatra.redstonecircuit.network.HostSync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * The seam the domain code talks to about carried hosts: hosts that ride a
 * moving structure (a contraption or a sub-level) instead of sitting in the
 * world store.
 *
 * <p>Everything here works in {@link CarrierId}, {@link CarrierPose} and plain
 * positions; the structure mod itself is reached only through an installed
 * {@link CarrierSource}. With no source installed the store is inactive.
 */
public final class CarrierStore {
    /**
     * Static-only holder; all state lives in the static fields below.
     */
    private CarrierStore() {}

    /**
     * The installed data seam to the structure mod. Every lookup may fail or
     * answer {@code null}; callers treat that as "not known".
     */
    public interface CarrierSource {
        /** The current pose of {@code carrier}, or {@code null} when it cannot be resolved right now. */
        @Nullable CarrierPose poseOf(ServerLevel level, CarrierId carrier);

        /** The carrier whose structure contains {@code worldPos}, or {@code null}. */
        @Nullable CarrierId carrierAt(ServerLevel level, BlockPos worldPos);

        /** Every carrier whose structure contains {@code worldPos}; by default the single answer of {@link #carrierAt}. */
        default List<CarrierId> carriersAt(ServerLevel level, BlockPos worldPos) {
            // Wraps a single answer so a source that only implements carrierAt still works; the
            // null case becomes an empty list because List.of rejects null elements.
            CarrierId one = carrierAt(level, worldPos);
            return one == null ? List.of() : List.of(one);
        }

        /** One line naming how this source is attached. */
        default String describe() {
            // The text appears in the "carrier store armed" log line that install writes.
            return "none";
        }

        /** The world position a structure turns around, or {@code null} when the source cannot say. */
        default @Nullable Vector3d centreOf(ServerLevel level, CarrierId carrier) {
            return null;
        }

        /** Access to the structures' block storage, or {@code null} when not available. */
        default @Nullable CarrierAccess access() {
            return null;
        }

        /** The structure whose own block storage (plot) contains {@code levelPos}, or {@code null}. */
        default @Nullable CarrierId plotOwnerAt(ServerLevel level, BlockPos levelPos) {
            return null;
        }

        /**
         * Set one local cell of a carried structure. The default writes nothing
         * and reports "not written".
         */
        default boolean setCarriedBlock(CarrierId carrier, BlockPos local, BlockState state) {
            // A source that keeps this default makes setCarriedCell report "unchanged" for every
            // carrier whose blocks are not stored in the level.
            return false;
        }
    }

    /** The game time and dimension a tick runs in. */
    public record Clock(long gameTime, ResourceKey<Level> dimension) {
        /**
         * Reads the level's game time and dimension once, so all parts of one tick see the same
         * values.
         */
        public static Clock of(ServerLevel level) {
            return new Clock(level.getGameTime(), level.dimension());
        }
    }

    /**
     * One tick's worth of context for the solver.
     *
     * @param index     the authoritative store
     * @param slots     the world-side slot answers
     * @param access    the structures' block storage ({@code null} when the
     *                  source cannot give it)
     * @param writeBack called after the solver wrote a carrier's hosts
     * @param bridge    the world half of the carrier contract; {@code null} =
     *                  world half frozen
     * @param level     the level this tick serves; {@code null} in callers
     *                  with no live level
     */
    public record TickContext(Clock clock, CarriedHostIndex index,
                              CarriedHostIndex.SlotWorld slots,
                              @Nullable CarrierAccess access,
                              WriteBack writeBack,
                              @Nullable CarrierWorldBridge bridge,
                              @Nullable ServerLevel level) {
        /** Construction without a level. */
        public TickContext(Clock clock, CarriedHostIndex index,
                           CarriedHostIndex.SlotWorld slots,
                           @Nullable CarrierAccess access, WriteBack writeBack,
                           @Nullable CarrierWorldBridge bridge) {
            // Delegates with a null level; code that reads level() from such a context must handle
            // null.
            this(clock, index, slots, access, writeBack, bridge, null);
        }

        @Override
        public @Nullable CarrierAccess access() { return access; }

        @Override
        public @Nullable CarrierWorldBridge bridge() { return bridge; }

        @Override
        public @Nullable ServerLevel level() { return level; }
    }

    /** What a committed write needs to make visible. */
    @FunctionalInterface
    public interface WriteBack {
        /**
         * In contextOf this is bound to afterSolveWrote, which marks the store dirty and
         * rebroadcasts the carrier.
         */
        void wrote(CarrierId carrier);
    }

    /** Finds the entity a provisional carrier identity now belongs to, or {@code null}. */
    @FunctionalInterface
    public interface ProvisionalClaims {
        /**
         * Used by reconcileProvisional once per tick for each provisional carrier; a non-null
         * answer triggers a re-key onto that entity.
         */
        @Nullable UUID entityFor(CarrierId carrier);
    }

    /**
     * Volatile so an install from another thread is seen; readers copy it into a local first, so a
     * null check and the call that follows see the same finder.
     */
    private static volatile @Nullable ProvisionalClaims provisionalClaims;

    public static void installProvisionalClaims(@Nullable ProvisionalClaims finder) {
        provisionalClaims = finder;
    }

    /** Whether the structure behind a sub-level carrier still exists. */
    @FunctionalInterface
    public interface SubLevelLiveness {
        /**
         * Consulted only through structureIsAlive, which adds the sub-level check and the
         * exception guard.
         */
        boolean subLevelAlive(CarrierId carrier);
    }

    /**
     * Same install-and-copy pattern as provisionalClaims.
     */
    private static volatile @Nullable SubLevelLiveness subLevelLiveness;

    public static void installSubLevelLiveness(@Nullable SubLevelLiveness liveness) {
        subLevelLiveness = liveness;
    }

    /** The pose of a carrier, without a level. */
    @FunctionalInterface
    public interface PoseSource {
        /**
         * A level-free pose lookup, so the resolution helpers can run with a lambda in place of a
         * live source.
         */
        @Nullable CarrierPose poseOf(CarrierId carrier);
    }

    /** The plot owner of a position. */
    @FunctionalInterface
    public interface PlotOwnerSource {
        /**
         * The level parameter may be null; the injected resolution paths pass null, and
         * resolveForPlacement's adapter ignores it and uses its captured level.
         */
        @Nullable CarrierId plotOwnerAt(@Nullable ServerLevel level, BlockPos pos);
    }

    /**
     * Whether a sub-level carrier's structure still exists. {@code false} also
     * when it cannot be told (not a sub-level, no liveness installed, or the
     * liveness check failed).
     */
    public static boolean structureIsAlive(CarrierId carrier) {
        // Contraption carriers always read as not alive here, so for them the deferred-release
        // "gone" test rests only on the missing entity and the silent pose.
        if (carrier == null || !carrier.isSubLevel()) return false;
        SubLevelLiveness liveness = subLevelLiveness;
        if (liveness == null) return false;
        try {
            // Catching LinkageError as well keeps a missing or mismatched class behind the
            // installed liveness check from escaping into the tick.
            return liveness.subLevelAlive(carrier);
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /** The last pose {@link #broadcastPose} sent for {@code carrier}. */
    public static @Nullable CarrierPose lastSentPose(CarrierId carrier) {
        // Keyed by the UUID alone, so two CarrierIds that share a UUID but differ in kind share
        // one remembered pose.
        return carrier == null ? null : SENT_POSES.get(carrier.uuid());
    }

    /** Game-time ticks since {@code carrier} was last sent a pose; {@code -1} = never. */
    public static long sentPoseAgeTicks(CarrierId carrier, long now) {
        if (carrier == null) return -1L;
        Long sent = SENT_POSE_TICKS.get(carrier.uuid());
        // The clamp keeps the age from going negative if the stored tick is ahead of now:
        // sent=100, now=95 gives 0 rather than -5.
        return sent == null ? -1L : Math.max(0L, now - sent);
    }

    /**
     * Carried host world positions projected from the server's own
     * {@link CarrierStore#poseOf} pose, per dimension. Rebuilt every tick by
     * {@link CarrierStore#tick}.
     */
    private static final CarrierProjection PROJECTION = new CarrierProjection();

    /**
     * Package-private access to the single shared projection table for other classes of this
     * package.
     */
    static CarrierProjection projection() {
        return PROJECTION;
    }

    /** Self-heal round-robin cursor per carrier (UUID-keyed). */
    private static final Map<UUID, Integer> SELF_HEAL = new HashMap<>();

    /** The last pose sent per carrier, and when it was sent. */
    private static final Map<UUID, CarrierPose> SENT_POSES = new HashMap<>();
    /**
     * Written together with SENT_POSES in broadcastPose, and removed together in forget,
     * tickDeferred and sweepOrphans, so both maps hold the same carriers.
     */
    private static final Map<UUID, Long> SENT_POSE_TICKS = new HashMap<>();

    /** Tracks which carriers the client was told about, so a removal message is only sent when owed. */
    private static final CarrierRemovalNotices REMOVALS = new CarrierRemovalNotices();

    /** Interval, in ticks, of the orphan sweep. */
    private static final int SWEEP_INTERVAL = 40;

    /** Whether the most recent structure-frame lookup was declined. */
    private static boolean structureFrameDeclined;

    /** Ceiling on the carriers a local-coordinate scan visits. */
    public static final int MAX_CARRIERS_SCANNED = 64;

    /** Counter for sampled pose-send log lines. */
    private static int sampleBurst;
    /**
     * With 20, only every twentieth sample send inside a burst writes a log line; a change, a
     * heartbeat or a sample after a gap resets the count.
     */
    private static final int SAMPLE_LOG_EVERY = 20;

    /**
     * Set only by install. Several paths test this field directly instead of isActive(), so they
     * keep running even when the config turns the carrier layer off: tick, projectedHostAt,
     * isProjectedAt, releaseAll's torch hand-back and the solver entry points.
     */
    private static volatile boolean active;
    /**
     * Not volatile; readers take a local copy before their null check so that check and the calls
     * after it use the same source.
     */
    private static @Nullable CarrierSource source;

    /**
     * Installing null disarms the store (active becomes false) but leaves the index, the
     * projection and the sent poses as they were.
     */
    public static void install(CarrierSource carrierSource) {
        source = carrierSource;
        active = carrierSource != null;
        if (active) {
            RCConfig.LOGGER.info("[redstonecircuit] carrier store armed: source={}", carrierSource.describe());
        }
    }

    /** True once a {@link CarrierSource} is installed and the carrier layer is enabled in the config. */
    public static boolean isActive() {
        // Both conditions are needed: an installed source and the config switch.
        return active && RCConfig.carrierEnabled();
    }

    /** Whether the world half of the carrier contract is frozen. */
    public static boolean freezesWorldIo() {
        return RCConfig.carrierFreezeWorldIo();
    }

    public static @Nullable CarrierSource source() {
        return source;
    }

    /**
     * The slot at {@code worldPos}: the world store's live entry first, then
     * the carrier index.
     */
    public static @Nullable Slot slotAt(ServerLevel level, BlockPos worldPos) {
        // Returns null whenever the carrier index is absent or empty, even if the world store has
        // a slot here, so this path only answers while something is carried in the level.
        CarriedHostIndex index = indexOf(level);
        if (index == null || index.isEmpty()) return null;
        var slots = CarriedHosts.slots(level);
        Slot live = slots.get(worldPos);
        if (live != null) return live;
        // Corroboration means the projection table currently draws a carried host at this world
        // position.
        return slotAt(index, slots, worldPos, isProjectedAt(level, worldPos));
    }

    /**
     * The slot question across the world store and the carrier index. A
     * carried coordinate only answers from the index when {@code corroborated}.
     */
    static @Nullable Slot slotAt(@Nullable CarriedHostIndex index,
                                 @Nullable CarriedHostIndex.SlotWorld slots,
                                 @Nullable BlockPos worldPos, boolean corroborated) {
        // The order matters: a live world-store entry always wins, a carried coordinate the
        // projection does not confirm gets no answer, and any other position falls through to the
        // index's own lookup.
        if (index == null || slots == null || worldPos == null) return null;
        Slot live = slots.get(worldPos);
        if (live != null) return live;
        // This refusal keeps the index from answering for a carried position whose structure is
        // not drawn there in this tick's projection.
        if (index.isCarried(worldPos) && !corroborated) return null;
        return index.slotAt(worldPos, slots);
    }

    public static boolean isCarried(ServerLevel level, BlockPos worldPos) {
        CarriedHostIndex index = indexOf(level);
        // False for an absent or empty index before index.isCarried is asked.
        return index != null && !index.isEmpty() && index.isCarried(worldPos);
    }

    /**
     * CarriedHosts.get may answer null for a level, so every caller of indexOf must handle a null
     * index.
     */
    public static @Nullable CarriedHostIndex indexOf(ServerLevel level) {
        CarriedHosts holder = CarriedHosts.get(level);
        return holder == null ? null : holder.index();
    }

    /**
     * The carried host a structure currently draws at {@code worldPos}, if the
     * projection may answer for that position.
     */
    public static @Nullable CarrierProjection.ProjectedHost projectedHostAt(ServerLevel level, BlockPos worldPos) {
        // After the table lookup, InnerRedstoneNetwork.projectionMayAnswer has the final say on
        // whether the host may answer for this world position.
        if (!active) return null;
        CarrierProjection.ProjectedHost host = PROJECTION.at(level.dimension(), worldPos);
        return InnerRedstoneNetwork.projectionMayAnswer(host, worldPos) ? host : null;
    }

    public static void noteWorldQuery(CarrierProjection.ProjectedHost host) {
        PROJECTION.noteQuery(host);
    }

    /** Whether any carried host is projected at {@code worldPos}. */
    public static boolean isProjectedAt(ServerLevel level, BlockPos worldPos) {
        // Only asks whether a table entry exists here; unlike projectedHostAt it does not apply
        // the projectionMayAnswer gate.
        return active && PROJECTION.at(level.dimension(), worldPos) != null;
    }

    /** The carried host when {@code structurePos} is a structure's own coordinate. */
    public static @Nullable CarrierProjection.ProjectedHost structureHostAt(ServerLevel level, BlockPos structurePos) {
        // Passes diagnose=true, so a refused lookup also writes a SignalReadTrace record.
        return frameHostAt(level, structurePos, true);
    }

    /** The owner whose plot {@code structurePos} sits in, or {@code null}. */
    public static @Nullable CarrierId structureOwnerAt(ServerLevel level, BlockPos structurePos) {
        if (!active || level == null || structurePos == null) return null;
        // The guarded plot lookup: a failing source reads as no owner.
        return plotOwnerOf(level, structurePos);
    }

    /** Every carrier the source names for {@code structurePos}; empty when none or on failure. */
    public static List<CarrierId> carriersAt(ServerLevel level, BlockPos structurePos) {
        CarrierSource carrierSource = source;
        // The source is copied once so that the null check and the call use the same instance; any
        // failure yields an empty list.
        if (!active || carrierSource == null || level == null || structurePos == null) return List.of();
        try {
            return carrierSource.carriersAt(level, structurePos);
        } catch (RuntimeException | LinkageError ignored) {
            return List.of();
        }
    }

    /** The single carrier the source names for {@code structurePos}. */
    public static @Nullable CarrierId carrierAt(ServerLevel level, BlockPos structurePos) {
        CarrierSource carrierSource = source;
        if (!active || carrierSource == null || level == null || structurePos == null) return null;
        try {
            return carrierSource.carrierAt(level, structurePos);
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /** The structure-frame host at {@code structurePos} without the owner check. */
    public static @Nullable CarrierProjection.ProjectedHost structureHostAtAnyOwner(
            ServerLevel level, BlockPos structurePos) {
        if (!active || level == null || structurePos == null) return null;
        try {
            // Skips the ownership check and leaves structureFrameDeclined untouched, unlike
            // frameHostAt.
            return PROJECTION.atStructure(level.dimension(), structurePos);
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /** Whether the most recent structure-frame lookup refused. */
    public static boolean lastStructureFrameDeclined() {
        // One static flag shared by all levels; it reflects whichever frameHostAt call ran last,
        // in any level.
        return structureFrameDeclined;
    }

    private static @Nullable CarrierProjection.ProjectedHost frameHostAt(
            ServerLevel level, BlockPos structurePos, boolean diagnose) {
        if (!active || level == null || structurePos == null) return null;
        // The unowned lookup first tells "nothing is indexed here" (not a decline) apart from "a
        // host is indexed here but belongs to another structure".
        CarrierProjection.ProjectedHost indexed = PROJECTION.atStructure(level.dimension(), structurePos);
        if (indexed == null) {
            structureFrameDeclined = false;
            return null;
        }
        // Only the structure that owns this plot coordinate may read the host there.
        CarrierProjection.ProjectedHost host = PROJECTION.atStructureOwnedBy(
                level.dimension(), structurePos, plotOwnerOf(level, structurePos));
        // A host exists at this coordinate but not under the structure that owns the plot, so the
        // lookup is refused, counted on the projection and remembered in the flag.
        if (host == null) {
            PROJECTION.noteStructureFrameDeclined(indexed);
            structureFrameDeclined = true;
            if (diagnose) {
                // The null asker and the constant NO_SIGNAL with power 0 record that this read got
                // nothing from the structure frame.
                SignalReadTrace.record(null, structurePos, true,
                        "none-indexed (the asker is in the structure frame)",
                        "declined (another sub-level owns this coordinate)",
                        BlockSignalSources.Source.NO_SIGNAL, 0);
            }
            return null;
        }
        // The flag is cleared on success so a later lastStructureFrameDeclined does not report a
        // stale refusal.
        structureFrameDeclined = false;
        PROJECTION.noteStructureQuery(host);
        return host;
    }

    /** The plot owner of {@code structurePos}, through the guarded source, or {@code null}. */
    private static @Nullable CarrierId plotOwnerOf(ServerLevel level, BlockPos structurePos) {
        // The local copy shadows the field so a concurrent install cannot swap the source between
        // the check and the call.
        CarrierSource source = CarrierStore.source;
        if (source == null) return null;
        try {
            return source.plotOwnerAt(level, structurePos);
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /** Whether {@code structurePos} is a structure's own coordinate holding a host. */
    public static boolean isStructureHostAt(ServerLevel level, BlockPos structurePos) {
        // diagnose=false: the check still updates the declined flag and the projection's query
        // notes, but writes no trace record.
        return frameHostAt(level, structurePos, false) != null;
    }

    /**
     * Records one world signal read in the read trace: the asking carrier,
     * the asked position, what the projection table answered and what the
     * structure frame answered.
     */
    public static void noteSignalRead(@Nullable ServerLevel level, BlockSignalSources.Read read,
                                      @Nullable BlockPos askedPos, @Nullable Direction direction, int answer) {
        // Returns before any plot lookup when tracing is off, so ordinary signal reads pay only
        // for the null checks.
        if (level == null || askedPos == null || direction == null || !SignalReadTrace.enabled()) return;
        boolean structureFrame = read.source() == BlockSignalSources.Source.STRUCTURE_FRAME;
        CarrierSource source = CarrierStore.source;
        CarrierId asker = null;
        if (source != null) {
            // For a structure-frame read the asked position is the asker's own coordinate;
            // otherwise the asker sits one step back against the read direction, e.g. asked
            // (5,64,5) with direction EAST gives asker (4,64,5).
            BlockPos askerPos = structureFrame ? askedPos : askedPos.relative(direction.getOpposite());
            try {
                asker = source.plotOwnerAt(level, askerPos);
            } catch (RuntimeException | LinkageError ignored) {
                asker = null;
            }
        }
        // The projection column names the hit's local position and carrier only when the read both
        // hit the table and carries a host.
        String projection = read.projectionHit() && read.host() != null
                ? "hit (local=" + read.host().localPos().toShortString() + " carrier="
                + read.host().carrier().shortId() + ")"
                : "none (nothing is projected at this world position)";
        // Three outcomes for the frame column: answered from its own coordinate, declined because
        // another sub-level owns it, or not a structure coordinate.
        String frame = structureFrame ? "answered (own coordinate)"
                : read.structureFrameDeclined() ? "declined (another sub-level owns this coordinate)"
                : "none (not a structure's own coordinate)";
        // The third argument is true only for world-side reads, i.e. when the structure frame did
        // not answer.
        SignalReadTrace.record(asker, askedPos, !structureFrame, projection, frame, read.source(), answer);
    }

    /** One diagnostic line naming whether the carrier bridge is frozen, plus the projection summary. */
    public static String describeBridge(ServerLevel level) {
        // Combines the freeze switch with the projection's own summary for this dimension.
        boolean frozen = RCConfig.carrierFreezeWorldIo();
        return "carrierBridge=" + (frozen ? "frozen" : "on")
                + " (carrierFreezeWorldIo=" + frozen + ")  "
                + PROJECTION.describe(level.dimension());
    }

    /**
     * A piston moved blocks inside a structure; the records and sync-torch
     * rows at those positions follow the blocks. Returns how many records moved.
     */
    public static int blocksMovedInStructure(ServerLevel level, List<BlockPos> sources, Direction travel) {
        // Uses isActive(), so with the config switch off nothing moves, even though an installed
        // source would otherwise answer.
        if (level == null || travel == null || sources == null || sources.isEmpty() || !isActive()) return 0;
        CarriedHostIndex index = indexOf(level);
        // Sync-torch rows follow the blocks even when the index has nothing to move.
        if (index == null || (index.isEmpty() && !CarriedSyncTorches.any())) return 0;
        // The plot owner decides which carrier each moved block belongs to; blocks with no owner
        // are skipped inside moveWithinCarriers.
        int moved = moveWithinCarriers(index, sources, travel, pos -> plotOwnerOf(level, pos));
        // The store is marked dirty only when records moved; moves of sync-torch rows alone do not
        // set it.
        if (moved > 0) {
            CarriedHosts holder = CarriedHosts.get(level);
            if (holder != null) holder.setDirty();
        }
        return moved;
    }

    /** Re-key the records and sync-torch rows behind a piston's moving blocks, grouped per owning carrier. */
    static int moveWithinCarriers(@Nullable CarriedHostIndex index,
                                  @Nullable List<BlockPos> sources, @Nullable Direction travel,
                                  @Nullable Function<BlockPos, CarrierId> ownerOf) {
        // A null index is allowed: the records side then reports LocalMoves.NONE while the
        // sync-torch rows are still remapped.
        if (sources == null || travel == null || ownerOf == null) return 0;
        // LinkedHashMaps keep carriers in first-seen order and each carrier's moves in piston
        // order, so the remap and the log lines follow the input order.
        Map<CarrierId, Map<BlockPos, BlockPos>> perCarrier = new LinkedHashMap<>();
        for (BlockPos from : sources) {
            if (from == null) continue;
            CarrierId owner;
            try {
                // A failing owner lookup skips only that block; the remaining blocks are still
                // grouped and moved.
                owner = ownerOf.apply(from);
            } catch (RuntimeException | LinkageError ignored) {
                owner = null;
            }
            if (owner == null) continue;
            // Each source maps to its neighbour one step along travel, e.g. (2,5,3) moving UP
            // becomes (2,6,3); each carrier's whole batch is handed over in one call.
            perCarrier.computeIfAbsent(owner, carrierId -> new LinkedHashMap<>())
                    .put(from.immutable(), from.relative(travel));
        }
        int moved = 0;
        for (var entry : perCarrier.entrySet()) {
            CarriedHostIndex.LocalMoves records = index == null
                    ? CarriedHostIndex.LocalMoves.NONE : index.moveLocals(entry.getKey(), entry.getValue());
            CarriedHostIndex.LocalMoves rows = CarriedSyncTorches.remap(entry.getKey(), entry.getValue());
            // Only moved records count toward the result; sync-torch row moves and blocked moves
            // appear only in the debug line.
            moved += records.moved();
            if (RCConfig.debugLog()
                    && (records.moved() > 0 || records.blocked() > 0
                    || rows.moved() > 0 || rows.blocked() > 0)) {
                RCConfig.LOGGER.info("[redstonecircuit] carrier {}: the piston moved blocks inside the"
                                + " structure - records moved={} blocked={}, sync-torch rows moved={}"
                                + " blocked={}; {}",
                        entry.getKey().shortId(), records.moved(), records.blocked(),
                        rows.moved(), rows.blocked(),
                        index == null ? "no index" : index.summary(entry.getKey()));
            }
        }
        return moved;
    }

    /** The live carried host at this position, if any. */
    public static @Nullable CarriedBlockRemoval.Hit hitAt(ServerLevel level, BlockPos pos) {
        // No trace collector; the level-bound pose lookup is still supplied, so the
        // local-coordinate scan runs.
        return hitAt(level, pos, null);
    }

    public static @Nullable CarriedBlockRemoval.Hit hitAt(ServerLevel level, BlockPos pos,
                                                          @Nullable CarrierEntryTrace.Miss miss) {
        CarriedHostIndex index = level == null ? null : indexOf(level);
        // Without a level there is no pose source, and hitAt then skips the local-coordinate step.
        PoseSource poses = level == null ? null : carrier -> poseOf(level, carrier);
        return hitAt(level, PROJECTION, index, pos, miss, poses);
    }

    static @Nullable CarriedBlockRemoval.Hit hitAt(@Nullable ServerLevel level,
                                                   @Nullable CarrierProjection table,
                                                   @Nullable CarriedHostIndex index, BlockPos pos) {
        // Passes no trace and no pose source, so this variant resolves through the table and the
        // plot owner only.
        return hitAt(level, table, index, pos, null, null);
    }

    /**
     * The live carried host that owns this coordinate, found through the
     * projection table first and then through the plot owner.
     */
    public static @Nullable CarriedBlockRemoval.Hit ownedHostAt(ServerLevel level, BlockPos pos) {
        // Requires a non-empty index up front, so the plot fallback here can only confirm hosts
        // already filed, never create one.
        if (level == null || pos == null || !isActive()) return null;
        CarriedHostIndex index = indexOf(level);
        if (index == null || index.isEmpty()) return null;
        CarriedBlockRemoval.Hit projected = ownedHostByProjection(
                PROJECTION, index, pos, level.dimension());
        // A projection hit wins; the plot owner is asked only when the table has no live entry for
        // this world position.
        if (projected != null) return projected;
        CarrierSource source = CarrierStore.source;
        if (source == null) return null;
        // The method reference passes the real level through, unlike the injected ownedHostAt
        // variant, which passes null.
        return ownedHostByPlot(source::plotOwnerAt, level, index, pos,
                carrier -> poseOf(level, carrier));
    }

    /**
     * The carrier whose plot holds this coordinate, answered by plot
     * membership. Without a record there, the carrier must pass
     * {@code aliveProbe}; a missing or failing probe reads as "not alive".
     */
    public static @Nullable CarriedBlockRemoval.Hit ownedHostAtPlot(
            ServerLevel level, BlockPos pos,
            @Nullable Predicate<CarrierId> aliveProbe) {
        if (level == null || pos == null || !isActive()) return null;
        CarrierSource source = CarrierStore.source;
        if (source == null) return null;
        CarriedHostIndex index = indexOf(level);
        // With no probe every carrier reads as not alive; a probe that throws is turned into false
        // so one bad structure cannot abort the lookup.
        Predicate<CarrierId> alive = aliveProbe == null
                ? c -> false
                : c -> {
                    try {
                        return aliveProbe.test(c);
                    } catch (RuntimeException | LinkageError ignored) {
                        return false;
                    }
                };
        // Unlike ownedHostAt, the index may be absent here; the liveness probe then decides alone.
        return ownedHostAtPlot(source::plotOwnerAt, level, index, pos,
                carrier -> poseOf(level, carrier), alive);
    }

    /**
     * Move the world store's component at {@code localPos} into the carrier
     * index under {@code carrier}, or clear the world entry that shadows an
     * existing record.
     */
    public static @Nullable WorldComponentAdoption.Plan adoptWorldComponent(
            ServerLevel level, CarrierId carrier, BlockPos localPos, BlockPos origin, String why) {
        // Uses isActive(), so adoption is refused while the config switch is off.
        if (level == null || carrier == null || localPos == null || origin == null || !isActive()) return null;
        CarriedHostIndex index = indexOf(level);
        CarriedHostIndex.SlotWorld slots = CarriedHosts.slots(level);
        // The world store is read at the local coordinate itself, which
        // WorldComponentAdoption.plan takes as the world entry possibly competing with the record.
        Slot worldSlot = slots.get(localPos);
        WorldComponentAdoption.Plan plan = WorldComponentAdoption.plan(index, carrier, localPos, origin, worldSlot);
        // A plan that does not adopt can still clear a world entry that shadows an existing
        // record, so one block ends up with one answer.
        if (!plan.adopts()) {
            if (WorldComponentAdoption.clearShadowedWorldEntry(plan, slots)) {
                CarriedHosts.get(level).setDirty();
                if (RCConfig.debugLog()) {
                    RCConfig.LOGGER.info("[redstonecircuit] carrier {}: removed the world entry shadowing the"
                                    + " record that already exists at {} (the record and its snapshot are untouched;"
                                    + " one block, one answer) {}",
                            carrier.shortId(), plan.localPos().toShortString(), index.summary(carrier));
                }
            }
            return plan;
        }
        // localPos is passed both as the record's key and as the slot lookup position, with the
        // plan's origin as the world position.
        CarriedHostIndex.ClaimOutcome outcome = index.fill(
                carrier, plan.localPos(), plan.origin(), plan.localPos(), slots);
        // Both flags are required: a fill that claimed nothing, or claimed without moving the
        // world entry, becomes ALREADY_CARRIED with the outcome's slot.
        if (outcome.claimed() && outcome.moved()) {
            CarriedHosts.get(level).setDirty();
            if (RCConfig.debugLog()) {
                RCConfig.LOGGER.info("[redstonecircuit] {} (reason: {}; the world entry at that coordinate was"
                                + " removed, so the world store and the carrier index no longer disagree about this"
                                + " block) {}",
                        plan.describe(), why, index.summary(carrier));
            }
            // The client is told to stop drawing the world host at the origin before the carrier
            // message names it as carried.
            suppressWorldHost(level, plan.origin());
            broadcastCarrier(level, carrier, index, poseOf(level, carrier));
            return plan;
        }
        // Reports the record as already carried, with the slot the fill outcome found.
        return new WorldComponentAdoption.Plan(
                WorldComponentAdoption.Decision.ALREADY_CARRIED, carrier,
                plan.localPos(), plan.origin(), outcome.slot());
    }

    /**
     * The carried host a placement at {@code pos} goes into: an existing live
     * host, or a newly filed host for a plot cell that had none. {@code null}
     * keeps the world store's answer.
     */
    public static @Nullable CarriedBlockRemoval.Hit resolveForPlacement(
            ServerLevel level, BlockPos pos, @Nullable CarrierEntryTrace.Miss miss, boolean placementWillWrite) {
        // An existing live host short-circuits everything; the lookup's steps are still written
        // into miss.
        CarriedBlockRemoval.Hit existing = hitAt(level, pos, miss);
        if (existing != null) return existing;
        if (level == null || pos == null) return null;
        // Non-writing clicks return here, so looking at or probing a cell never files a host.
        if (!placementWillWrite) {
            note(miss, "nothing was filed: this click is not a placement that would store a component in"
                    + " this cell, so no carrier host was created for it");
            return null;
        }
        CarrierSource source = CarrierStore.source;
        if (source == null) return null;
        CarriedHostIndex index = indexOf(level);
        CarriedHosts holder = CarriedHosts.get(level);
        if (index == null || holder == null) return null;
        var slots = CarriedHosts.slots(level);
        // This adapter ignores the level argument the injected path supplies (null) and uses the
        // captured level for the plot lookup.
        CarriedBlockRemoval.Hit filed = resolveForPlacement(
                (lvl, plotPos) -> source.plotOwnerAt(level,
                        plotPos), carrier -> poseOf(level, carrier),
                index, pos, slots, miss, placementWillWrite);
        if (filed == null) return null;
        // Dirty, suppress and broadcast happen only after filing succeeded; a null result leaves
        // the world store's answer untouched.
        holder.setDirty();
        // The slot is now the carrier's; the world store must stop speaking for it.
        suppressWorldHost(level, filed.worldPos());
        broadcastCarrier(level, filed.carrier(), index, filed.pose());
        return filed;
    }

    /** Every store the placement filing reads, injected, so it can be driven without a level. */
    static @Nullable CarriedBlockRemoval.Hit resolveForPlacement(
            PlotOwnerSource source, PoseSource pose, @Nullable CarriedHostIndex index,
            BlockPos pos, CarriedHostIndex.SlotWorld slots,
            @Nullable CarrierEntryTrace.Miss miss) {
        // The older signature, kept for callers that always mean a writing placement.
        return resolveForPlacement(source, pose, index, pos, slots, miss, true);
    }

    static @Nullable CarriedBlockRemoval.Hit resolveForPlacement(
            PlotOwnerSource source, PoseSource pose, @Nullable CarriedHostIndex index,
            BlockPos pos, CarriedHostIndex.SlotWorld slots,
            @Nullable CarrierEntryTrace.Miss miss, boolean placementWillWrite) {
        // Every injected store is required; any null yields no hit rather than a partial one.
        if (source == null || pose == null || index == null || slots == null || pos == null) return null;
        if (!placementWillWrite) {
            note(miss, "nothing was filed: this click is not a placement that would store a component in"
                    + " this cell");
            return null;
        }
        CarrierId owner;
        try {
            // A null level is passed on purpose, so this path can run without a live level; a
            // throwing lookup files nothing.
            owner = source.plotOwnerAt(null, pos);
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
        if (owner == null) return null;
        CarrierPose ownerPose = pose.poseOf(owner);
        // The origin comes from the owner's pose; without one nothing is filed, so no world
        // position is guessed.
        BlockPos origin = WorldComponentAdoption.originFor(ownerPose, pos);
        if (origin == null) {
            note(miss, "the plot cell belongs to " + owner.shortId() + ", but its pose cannot name a world"
                    + " position for it, so no carrier record was filed and nothing is guessed");
            return null;
        }
        // The world slot is read before registerAt so the debug line can say whether the record
        // was created empty or migrated from the world entry.
        Slot worldSlot = slots.get(pos);
        CarriedHost filed = index.registerAt(owner, pos, origin, pos, slots);
        // A null or landed result means nothing live was filed, so the caller keeps the world
        // answer.
        if (filed == null || filed.landed()) return null;
        note(miss, "filed the carrier host this plot cell was missing at " + owner.shortId()
                + " local=" + pos.toShortString() + " origin=" + origin.toShortString()
                + " (the coordinate IS this structure's own local coordinate, so no pose"
                + " conversion was applied)");
        if (RCConfig.debugLog()) {
            RCConfig.LOGGER.info("[redstonecircuit] carrier {}: filed the carrier host a plot cell was missing"
                            + " local={} origin={} (record={}) - the coordinate IS this structure's own local"
                            + " coordinate, so no pose conversion was applied; the world entry at that coordinate,"
                            + " if the world store still held one, was migrated into this record rather than shadowed",
                    owner.shortId(), pos.toShortString(), origin.toShortString(),
                    worldSlot == null ? "created empty" : "migrated " + worldSlot.type);
        }
        // projected=false marks a plot-path hit; the world position is the pose-derived origin,
        // and destroyedHostAt later requires the view to say gone for such hits.
        return new CarriedBlockRemoval.Hit(owner, pos.immutable(), origin, ownerPose, false);
    }

    /**
     * Null-safe: tracing is optional for every caller.
     */
    private static void note(@Nullable CarrierEntryTrace.Miss miss, String text) {
        if (miss != null) miss.step(text);
    }

    /** Sets the trace verdict and appends the local-coordinate record scan. */
    private static void verdict(@Nullable CarrierEntryTrace.Miss miss, String resolutionState,
                                @Nullable CarriedHostIndex index, @Nullable BlockPos pos) {
        // The unresolved state gets a longer verdict, because its scan of records answers nothing
        // about any named structure.
        if (miss == null) return;
        if (CarrierEntryTrace.CARRIER_UNRESOLVED.equals(resolutionState)) {
            miss.verdict("carrier resolution failed (the record scan is reported for completeness,"
                    + " but no structure was named, so nothing would have been looked up in it)");
        } else {
            miss.verdict(resolutionState);
        }
        // The record scan is always appended, so every verdict shows which carriers hold a record
        // under this coordinate.
        miss.step("recordsAt(" + CarrierEntryTrace.posText(pos) + "): "
                + CarrierEntryTrace.localVerdict(scanLocalCoordinate(index, pos), pos));
    }

    private static void logPoseRead(@Nullable CarrierEntryTrace.Miss miss, CarrierPose pose) {
        note(miss, "pose=" + pose.describe());
    }

    /** One record found under a local coordinate. */
    public record LocalRecord(CarrierId carrier, CarriedHost host) {}

    /** The records one scan found, how many carriers it visited, and whether it hit the ceiling. */
    public record LocalScan(List<LocalRecord> records, int scanned, boolean capped) {
        /**
         * Empty means no records; scanned and capped still say how far the scan got.
         */
        public boolean isEmpty() { return records.isEmpty(); }
    }

    /**
     * Every record the index holds under this exact local coordinate, visiting
     * at most {@link #MAX_CARRIERS_SCANNED} carriers.
     */
    public static LocalScan scanLocalCoordinate(
            @Nullable CarriedHostIndex index, @Nullable BlockPos localPos) {
        // Missing input yields an empty scan that is not capped, so callers take it as a plain
        // miss.
        if (index == null || localPos == null) return new LocalScan(List.of(), 0, false);
        int carriers = index.carrierCount();
        // The cap is decided from the total count, not from the loop: with 70 carriers it scans 64
        // and reports capped; with exactly 64 it scans all and reports not capped.
        boolean capped = carriers > MAX_CARRIERS_SCANNED;
        List<LocalRecord> found = new ArrayList<>();
        int scanned = 0;
        for (CarrierId carrier : index.carriers()) {
            // The ceiling bounds the work on every lookup; records held by carriers past the first
            // 64 are not seen.
            if (scanned >= MAX_CARRIERS_SCANNED) break;
            scanned++;
            CarriedHost host = index.at(carrier, localPos);
            if (host != null) found.add(new LocalRecord(carrier, host));
        }
        // An immutable copy, so a caller cannot change the scan it was handed.
        return new LocalScan(List.copyOf(found), scanned, capped);
    }

    /**
     * Ownership by the record's own local coordinate. Only a single live
     * sub-level record is accepted, and only when its pose round-trips the
     * block; a capped scan, several candidates or a missing pose are refused.
     */
    static @Nullable CarriedBlockRemoval.Hit hitAtLocalCoordinate(
            LocalScan scan, BlockPos localPos, PoseSource poses,
            @Nullable CarrierEntryTrace.Miss miss) {
        if (scan == null || poses == null || localPos == null) return null;
        // A capped scan is refused even when its first 64 carriers give one match, since an
        // unvisited carrier could hold another.
        if (scan.capped()) {
            note(miss, "recordsAt(" + localPos.toShortString()
                    + "): the dimension holds more than " + MAX_CARRIERS_SCANNED
                    + " carrier(s), so the local-coordinate scan refused to look"
                    + " rather than guess which of them was meant");
            return null;
        }
        List<LocalRecord> candidates = new ArrayList<>(scan.records().size());
        for (LocalRecord record : scan.records()) {
            // Only live records of sub-level carriers count; landed records and contraption
            // carriers never match by local coordinate.
            if (record.host().landed() || !record.carrier().isSubLevel()) continue;
            candidates.add(record);
        }
        if (candidates.isEmpty()) {
            note(miss, "local-coordinate match at " + localPos.toShortString() + ": "
                    + CarrierEntryTrace.localVerdict(scan, localPos));
            return null;
        }
        // Several live sub-level records at the same local coordinate cannot be told apart here,
        // so none is chosen.
        if (candidates.size() > 1) {
            note(miss, "local-coordinate match at " + localPos.toShortString() + ": refused,"
                    + " " + candidates.size() + " live sub-level carriers hold a host at this very"
                    + " coordinate " + CarrierEntryTrace.localVerdict(scan, localPos));
            return null;
        }
        LocalRecord only = candidates.get(0);
        CarrierPose pose = poses.poseOf(only.carrier());
        if (pose == null) {
            note(miss, "local-coordinate match at " + localPos.toShortString() + ": the live record"
                    + " under " + only.carrier().shortId() + " has no readable pose, so there is no"
                    + " world position to act at");
            return null;
        }
        // The round-trip test requires the pose to map the local block to a world block and that
        // world block back to a local block; either null refuses the match.
        BlockPos worldPos = CarrierProjection.project(pose, localPos);
        if (worldPos == null || CarrierStore.localForVerified(pose, worldPos) == null) {
            note(miss, "local-coordinate match at " + localPos.toShortString() + ": the pose of "
                    + only.carrier().shortId() + " cannot round-trip that block, so the record"
                    + " is left alone rather than acted on at a guessed position");
            return null;
        }
        note(miss, "local-coordinate match at " + localPos.toShortString()
                + " -> " + only.carrier().shortId() + " world=" + worldPos.toShortString()
                + " (the coordinate IS the record's own key; the pose is only used to name the"
                + " world position)");
        // The hit keys on the local coordinate and carries the projected world position and the
        // pose; projected=true.
        return new CarriedBlockRemoval.Hit(only.carrier(), localPos.immutable(), worldPos, pose, true);
    }

    /**
     * The live host of a named carrier at a local coordinate; {@code worldPos}
     * is taken as given, never projected here.
     */
    public static @Nullable CarriedBlockRemoval.Hit hitInStructure(
            ServerLevel level, CarrierId carrier, BlockPos localPos, @Nullable BlockPos worldPos) {
        // Uses isActive(), then delegates to the index-only variant.
        if (level == null || carrier == null || localPos == null || !isActive()) return null;
        CarriedHostIndex index = indexOf(level);
        return index == null ? null : hitInStructure(index, carrier, localPos, worldPos);
    }

    static @Nullable CarriedBlockRemoval.Hit hitInStructure(
            @Nullable CarriedHostIndex index, CarrierId carrier, BlockPos localPos,
            @Nullable BlockPos worldPos) {
        // worldPos is required and taken as given; the hit carries no pose.
        if (index == null || carrier == null || localPos == null || worldPos == null) return null;
        CarriedHost host = index.at(carrier, localPos);
        if (host == null || host.landed()) return null;
        return new CarriedBlockRemoval.Hit(carrier, localPos, worldPos.immutable(), null, true);
    }

    /** The local block the pose maps {@code worldPos} back to, or {@code null}. */
    static @Nullable BlockPos localForVerified(CarrierPose pose, BlockPos worldPos) {
        // A single shared point for the round-trip test used by several resolution paths.
        return CarrierProjection.localBlockOf(pose, worldPos);
    }

    /** The break-side lookup. Absent when the layer is off or drops are disabled. */
    public static @Nullable CarriedBlockRemoval.Destroyed destroyedHostAt(ServerLevel level, BlockPos pos) {
        // Both the layer switch and the block-drops switch must be on; with drops off no carried
        // break is reported here.
        if (level == null || pos == null || !isActive() || !RCConfig.carrierBlockDrops()) return null;
        CarriedBlockRemoval.Hit hit = hitAt(level, pos);
        if (hit == null) return null;
        CarriedHostIndex index = indexOf(level);
        if (index == null) return null;
        // The world store is read at the current projected position.
        BlockPos worldPos = currentWorldPos(level, hit);
        if (worldPos == null) return null;
        // A non-empty world-store node at the projected position is passed on as the world's own
        // slot, so the resolution can see the world store holding a component there.
        InnerRedstoneNode stored = InnerRedstoneStore.get(level).get(worldPos);
        Slot storedInTheWorld = stored != null && !stored.isEmpty() ? stored.slot() : null;
        // Projected hits treat the projection as proof enough; plot-path hits (projected=false)
        // need the structure's own view to say the block is gone.
        return CarriedBlockRemoval.resolve(index, storedInTheWorld, hit, worldPos,
                structureViewState(hit.carrier(), hit.localPos()),
                hit.projected()
                        ? CarriedBlockRemoval.ViewRequirement.PROJECTION_IS_PROOF
                        : CarriedBlockRemoval.ViewRequirement.VIEW_MUST_SAY_GONE);
    }

    /** Where the carrier's current pose places {@code localPos} in the world, or {@code null}. */
    public static @Nullable BlockPos currentWorldPos(ServerLevel level, CarrierId carrier, BlockPos localPos) {
        if (level == null || carrier == null || localPos == null) return null;
        // The guard covers both the source lookup and the projection, so a failing source yields
        // null.
        try {
            CarrierPose pose = poseOf(level, carrier);
            return pose == null ? null : CarrierProjection.project(pose, localPos);
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /** The hit's own pose when it has one, otherwise the carrier's current pose. */
    public static @Nullable BlockPos currentWorldPos(ServerLevel level, CarriedBlockRemoval.Hit hit) {
        // The hit's own pose is used without the round-trip test; only when the hit has no pose is
        // the live pose fetched.
        return hit.pose() != null
                ? CarrierProjection.project(hit.pose(), hit.localPos())
                : currentWorldPos(level, hit.carrier(), hit.localPos());
    }

    /** What the structure's own block storage holds at {@code localPos}: present, gone, or unreadable. */
    public static CarriedBlockRemoval.StructureViewState structureViewState(CarrierId carrier, BlockPos localPos) {
        // Three outcomes: UNREADABLE when there is no access, no view, no state or a throw; GONE
        // for air; PRESENT otherwise.
        CarrierSource source = CarrierStore.source;
        CarrierAccess access = source == null ? null : source.access();
        if (access == null) return CarriedBlockRemoval.StructureViewState.UNREADABLE;
        try {
            BlockGetter view = access.blockViewOf(carrier);
            if (view == null) return CarriedBlockRemoval.StructureViewState.UNREADABLE;
            BlockState state = view.getBlockState(localPos);
            if (state == null) return CarriedBlockRemoval.StructureViewState.UNREADABLE;
            return state.isAir()
                    ? CarriedBlockRemoval.StructureViewState.GONE
                    : CarriedBlockRemoval.StructureViewState.PRESENT;
        } catch (RuntimeException | LinkageError ignored) {
            return CarriedBlockRemoval.StructureViewState.UNREADABLE;
        }
    }

    /**
     * Whether the structure's block at {@code localPos} may host a component,
     * by {@link HostRules#isValidHost}. Anything that cannot be read counts as
     * accepted.
     */
    public static boolean hostAcceptsComponent(@Nullable CarrierId carrier, @Nullable BlockPos localPos) {
        // Config-gated: with validation off every host is accepted.
        if (!RCConfig.validateHosts()) return true;
        // Missing input, access, view or state all accept, so validation only refuses when it has
        // read a block that fails HostRules.
        if (carrier == null || localPos == null) return true;
        CarrierSource source = CarrierStore.source;
        CarrierAccess access = source == null ? null : source.access();
        if (access == null) return true;
        try {
            BlockGetter view = access.blockViewOf(carrier);
            if (view == null) return true;
            BlockState state = view.getBlockState(localPos);
            return state == null || HostRules.isValidHost(state);
        } catch (RuntimeException | LinkageError ignored) {
            return true;
        }
    }

    /** The self-heal sweep's per-host check. */
    @FunctionalInterface
    public interface SelfHealPoll {
        /**
         * The view passed in is the state the sweep already read, so an implementation need not
         * read the structure again.
         */
        @Nullable CarriedBlockRemoval.Destroyed destroyed(ServerLevel level, CarrierId carrier, CarriedHost host,
                                                          @Nullable CarriedBlockRemoval.StructureViewState view);
    }

    /** Whether the carrier keeps its blocks in the level itself (sub-levels do). */
    public static boolean storageInLevel(@Nullable CarrierId carrier) {
        // Sub-level carriers keep their blocks in the level, so their local coordinates are level
        // positions and the world store can be read at them directly.
        return carrier != null && carrier.isSubLevel();
    }

    /**
     * access() is called even while inactive; the result is dropped unless the layer is active and
     * a carrier was given.
     */
    public static @Nullable BlockGetter blockViewOf(@Nullable CarrierId carrier) {
        CarrierSource source = CarrierStore.source;
        CarrierAccess access = source == null ? null : source.access();
        if (!isActive() || carrier == null || access == null) return null;
        try {
            return access.blockViewOf(carrier);
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * The view a carrier's blocks are read through: the level itself for a
     * carrier whose storage is in the level, the source's view otherwise.
     */
    public static @Nullable BlockGetter storageViewOf(@Nullable BlockGetter level,
                                                      @Nullable CarrierId carrier) {
        if (carrier == null) return null;
        // A sub-level carrier is read through the given level, which may be null; other carriers
        // through the source's view.
        return storageInLevel(carrier) ? level : blockViewOf(carrier);
    }

    /**
     * The block state plus the sync-torch input bits stored for one carrier cell; the state may be
     * null.
     */
    public record CarriedCell(@Nullable BlockState state, byte inputs) {}

    /**
     * The block state and sync-torch inputs of a carrier cell, or {@code null}
     * when the cell cannot be read.
     */
    public static @Nullable CarriedCell carriedCellAt(@Nullable ServerLevel level,
                                                      @Nullable CarrierId carrier,
                                                      @Nullable BlockPos local) {
        // Sub-level cells are read straight from the level and need a level; other carriers need
        // the source's view.
        if (!isActive() || carrier == null || local == null) return null;
        if (storageInLevel(carrier)) {
            return level == null ? null
                    : new CarriedCell(level.getBlockState(local), readingAt(level, carrier, local));
        }
        BlockGetter view = blockViewOf(carrier);
        if (view == null) return null;
        BlockState state;
        try {
            // A throwing view makes the whole cell unreadable rather than giving a cell without a
            // state.
            state = view.getBlockState(local);
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
        return new CarriedCell(state, readingAt(level, carrier, local));
    }

    /**
     * Sub-level cells try the level's world store at the local coordinate first; the carrier index
     * answers only when the store has no slot there.
     */
    public static @Nullable Slot carriedSlotAt(@Nullable ServerLevel level,
                                               @Nullable CarrierId carrier,
                                               @Nullable BlockPos local) {
        if (!isActive() || carrier == null || local == null) return null;
        if (storageInLevel(carrier)) {
            InnerRedstoneStore store = level == null ? null : InnerRedstoneStore.get(level);
            Slot live = store == null ? null : store.slotAt(local);
            if (live != null) return live;
        }
        CarriedHostIndex index = level == null ? null : indexOf(level);
        CarriedHost host = index == null ? null : index.at(carrier, local);
        return host == null ? null : host.slot();
    }

    public static boolean setCarriedCell(@Nullable ServerLevel level,
                                         @Nullable CarrierId carrier,
                                         @Nullable BlockPos local,
                                         @Nullable CarriedCell cell) {
        // The block state and the inputs are written in two independent parts; the result is true
        // if either part changed.
        if (!isActive() || carrier == null || local == null || cell == null) return false;

        boolean changed = false;
        if (cell.state() != null) {
            CarrierSource source = CarrierStore.source;
            if (storageInLevel(carrier)) {
                // Sub-level cells are written into the level; other carriers go through the
                // source, whose default writes nothing.
                changed = level != null && writeInPlot(level, local, cell.state());
            } else if (source != null) {
                try {
                    changed = source.setCarriedBlock(carrier, local, cell.state());
                } catch (RuntimeException | LinkageError ignored) {
                    changed = false;
                }
            }
        }
        // Input bits are stored only for sub-level cells; for other carriers the inputs in cell
        // are not written here.
        if (storageInLevel(carrier)) {
            InnerRedstoneStore store = level == null ? null : InnerRedstoneStore.get(level);
            if (store != null && store.syncTorchInputsAt(local) != cell.inputs()) {
                store.putSyncTorchInputs(local, cell.inputs());
                changed = true;
            }
        }
        return changed;
    }

    /** Writes a cell into the level's plot and updates its neighbours; false when nothing changed. */
    private static boolean writeInPlot(ServerLevel level, BlockPos local, BlockState state) {
        // Skips equal states so an unchanged cell causes no block update and no neighbour
        // notification.
        if (level.getBlockState(local).equals(state)) return false;
        // Flag 2 sends the change to clients without a neighbour update; the next line then issues
        // that update explicitly.
        level.setBlock(local, state, 2);
        level.updateNeighborsAt(local, state.getBlock());
        return true;
    }

    /** Notifies the network that a carrier cell changed, where that cell is a level position. */
    public static boolean notifyCellChanged(@Nullable ServerLevel level,
                                            @Nullable CarrierId carrier,
                                            @Nullable BlockPos local) {
        // The level-bound variant routes the notice through
        // InnerRedstoneNetwork.notifyOutputChanged.
        if (!isActive() || level == null) return false;
        return notifyCellChanged(carrier, local,
                pos -> InnerRedstoneNetwork.notifyOutputChanged(level, pos));
    }

    static boolean notifyCellChanged(@Nullable CarrierId carrier, @Nullable BlockPos local,
                                     Consumer<BlockPos> notify) {
        // Only sub-level cells have a level position to notify; other carriers give null, and
        // nothing is sent.
        BlockPos at = cellNoticeInLevel(carrier, local);
        if (at == null || notify == null) return false;
        notify.accept(at);
        return true;
    }

    /** The level position a cell notice may be raised at, or {@code null} when the cell is not in the level. */
    static @Nullable BlockPos cellNoticeInLevel(@Nullable CarrierId carrier, @Nullable BlockPos local) {
        // The local coordinate itself is the level position for sub-level storage.
        if (carrier == null || local == null || !storageInLevel(carrier)) return null;
        return local;
    }

    /** The sync-torch inputs stored for a carrier cell; 0 when none are known. */
    private static byte readingAt(@Nullable ServerLevel level, CarrierId carrier, BlockPos local) {
        // Sub-level inputs live in the level's store; other carriers use CarriedSyncTorches rows;
        // 0 when neither is found.
        if (storageInLevel(carrier)) {
            InnerRedstoneStore store = level == null ? null : InnerRedstoneStore.get(level);
            return store == null ? 0 : store.syncTorchInputsAt(local);
        }
        CarriedSyncTorches.Row row = CarriedSyncTorches.at(carrier, local);
        return row == null ? 0 : row.inputs();
    }

    /**
     * Whether the plot cell at {@code levelPos} may host a component; refuses
     * (and says why in the trace) only when its owning structure's block is not
     * a valid host.
     */
    public static boolean hostAcceptsComponent(@Nullable ServerLevel level, @Nullable BlockPos levelPos,
                                               @Nullable CarrierEntryTrace.Miss miss) {
        // Refuses only with validation on, a plot owner that can be named, and a block that fails
        // the host rules; every unknown accepts.
        if (!RCConfig.validateHosts() || levelPos == null) return true;
        CarrierSource source = CarrierStore.source;
        if (source == null) return true;
        CarrierId owner;
        try {
            owner = source.plotOwnerAt(level, levelPos);
        } catch (RuntimeException | LinkageError ignored) {
            return true;
        }
        // The plot coordinate is passed as the owner's local coordinate, so the owner's own block
        // at that cell is checked.
        if (owner != null && !hostAcceptsComponent(owner, levelPos)) {
            note(miss, "nothing was filed: the block this cell of " + owner.shortId()
                    + " holds cannot host a component (transparent, a workstation, or not a full cube), so no"
                    + " carrier host was created for it - the world's own placement refuses that block in"
                    + " exactly the same words");
            return false;
        }
        return true;
    }

    /** Owner-relative plot lookup with an injected source. */
    static @Nullable CarriedBlockRemoval.Hit ownedHostAtPlot(@Nullable PlotOwnerSource source,
            @Nullable ServerLevel level, @Nullable CarriedHostIndex index, BlockPos pos,
            @Nullable PoseSource poses, Predicate<CarrierId> alive) {
        // The level may be null; the owner lookup's failure yields no hit.
        if (pos == null || source == null || poses == null) return null;
        CarrierId owner;
        try {
            owner = source.plotOwnerAt(level, pos);
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
        return ownedHostAtPlot(owner, index, pos, poses, alive);
    }

    /** The resolution half, with the plot owner already known. */
    static @Nullable CarriedBlockRemoval.Hit ownedHostAtPlot(
            @Nullable CarrierId owner, @Nullable CarriedHostIndex index, BlockPos pos,
            @Nullable PoseSource poses, Predicate<CarrierId> alive) {
        if (owner == null || pos == null || poses == null) return null;
        CarriedHost host = index == null ? null : index.at(owner, pos);
        // A filed record is accepted whether live or landed; with no record the carrier must pass
        // the liveness probe.
        if (host == null && !alive.test(owner)) return null;
        CarrierPose pose = poses.poseOf(owner);
        // When the pose cannot round-trip the block, the plot coordinate itself stands in as the
        // world position, e.g. pose null and pos (3,70,8) gives worldPos (3,70,8).
        BlockPos worldPos = pose == null ? null : CarrierProjection.project(pose, pos);
        if (worldPos == null || CarrierStore.localForVerified(pose, worldPos) == null) {
            worldPos = pos.immutable();
        }
        // projected=true here even when the world position fell back to the plot coordinate.
        return new CarriedBlockRemoval.Hit(owner, pos.immutable(), worldPos, pose, true);
    }

    static @Nullable CarriedBlockRemoval.Hit ownedHostAt(
            @Nullable CarrierProjection table, @Nullable CarriedHostIndex index,
            BlockPos pos, @Nullable ResourceKey<Level> dimension,
            @Nullable PlotOwnerSource source, @Nullable PoseSource poses) {
        // The injected variant refuses an empty index, matching the public ownedHostAt.
        if (pos == null || index == null || index.isEmpty() || poses == null) return null;
        CarriedBlockRemoval.Hit projected = ownedHostByProjection(table, index, pos, dimension);
        if (projected != null) return projected;
        if (source == null) return null;
        // A null level is passed, so this path works without a live level.
        return ownedHostByPlot(source, null, index, pos, poses);
    }

    private static @Nullable CarriedBlockRemoval.Hit ownedHostByProjection(
            @Nullable CarrierProjection table, CarriedHostIndex index, BlockPos pos,
            @Nullable ResourceKey<Level> dimension) {
        // The projected host must still be live in the index; a stale table entry for a landed or
        // discarded record yields no hit.
        if (table == null || dimension == null) return null;
        CarrierProjection.ProjectedHost projected = table.at(dimension, pos);
        if (projected == null) return null;
        CarriedHost host = index.at(projected.carrier(), projected.localPos());
        return host == null || host.landed() ? null : new CarriedBlockRemoval.Hit(
                projected.carrier(), projected.localPos(), projected.worldPos(), projected.pose(), true);
    }

    private static @Nullable CarriedBlockRemoval.Hit ownedHostByPlot(
            PlotOwnerSource source, @Nullable ServerLevel level, CarriedHostIndex index, BlockPos pos,
            PoseSource poses) {
        CarrierId owner;
        try {
            // A throwing lookup yields no hit.
            owner = source.plotOwnerAt(level, pos);
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
        if (owner == null) return null;
        CarriedHost host = index.at(owner, pos);
        // Unlike ownedHostAtPlot, a landed record is refused here.
        if (host == null || host.landed()) return null;
        CarrierPose pose = poses.poseOf(owner);
        BlockPos worldPos = pose == null ? null : CarrierProjection.project(pose, pos);
        // The same round-trip fallback as ownedHostAtPlot: an unusable pose leaves the plot
        // coordinate as the world position.
        if (worldPos == null || CarrierStore.localForVerified(pose, worldPos) == null) {
            worldPos = pos.immutable();
        }
        return new CarriedBlockRemoval.Hit(owner, pos.immutable(), worldPos, pose, true);
    }

    /**
     * Resolves a position to a live carried host: the projection table first,
     * then the local-coordinate scan, then the plot owner. Every step is noted
     * in {@code miss} when one is given.
     */
    static @Nullable CarriedBlockRemoval.Hit hitAt(@Nullable ServerLevel level,
                                                   @Nullable CarrierProjection table,
                                                   @Nullable CarriedHostIndex index, BlockPos pos,
                                                   @Nullable CarrierEntryTrace.Miss miss,
                                                   @Nullable PoseSource poseSource) {
        // Uses isActive(); every early return records a step and a verdict, so a trace always ends
        // with one.
        if (pos == null || !isActive()) {
            note(miss, "the carrier layer is not armed (or the position is missing), so nothing is"
                    + " resolved at all");
            verdict(miss, CarrierEntryTrace.CARRIER_UNRESOLVED, index, pos);
            return null;
        }
        // Needs a non-empty index and a table; with either missing nothing can be resolved.
        if (index == null || index.isEmpty() || table == null) {
            note(miss, "index=" + (index == null ? "absent" : index.carrierCount() + " carrier(s)")
                    + " table=" + (table == null ? "absent" : "present") + ": there is nothing in this"
                    + " dimension to resolve against");
            verdict(miss, CarrierEntryTrace.CARRIER_UNRESOLVED, index, pos);
            return null;
        }
        // Without a level, the table's single dimension is used.
        ResourceKey<Level> dimension = level == null ? table.onlyDimension() : level.dimension();
        if (dimension == null) {
            note(miss, "the projection table does not say which dimension it holds, and no level was"
                    + " given to ask");
            verdict(miss, CarrierEntryTrace.CARRIER_UNRESOLVED, index, pos);
            return null;
        }
        // The table is keyed by world position, so a plot coordinate normally misses here and
        // falls through to the later steps.
        CarrierProjection.ProjectedHost projected = table.at(dimension, pos);
        note(miss, "projection table lookup at " + pos.toShortString() + " -> "
                + (projected == null ? "no entry (the table is keyed by WORLD position)"
                : projected.carrier().shortId() + " local=" + projected.localPos().toShortString()));
        if (projected != null) {
            // A table hit counts only if the index still holds that record live; otherwise the
            // lookup continues rather than returning null.
            CarriedHost host = index.at(projected.carrier(), projected.localPos());
            if (host != null && !host.landed()) {
                return new CarriedBlockRemoval.Hit(projected.carrier(), projected.localPos(),
                        projected.worldPos(), projected.pose(), true);
            }
            note(miss, "the projection named a host the index does not hold live ("
                    + (host == null ? "no record" : "landed") + ")");
        }
        // The local-coordinate scan runs only when a pose source was supplied; the four-argument
        // overload skips it.
        if (poseSource != null) {
            CarriedBlockRemoval.Hit local =
                    hitAtLocalCoordinate(scanLocalCoordinate(index, pos), pos, poseSource, miss);
            if (local != null) return local;
        }
        // The plot-owner fallback needs a live level, so level-free callers stop here with
        // RECORD_ABSENT.
        if (level == null) {
            note(miss, "no level was given, so the structure-frame fallbacks were not attempted");
            verdict(miss, CarrierEntryTrace.RECORD_ABSENT, index, pos);
            return null;
        }
        // Structure-frame fallback: the position is a plot coordinate, which is the record's own local key.
        CarrierSource source = CarrierStore.source;
        if (source == null) {
            note(miss, "the compat source is not installed, so no structure can be named from a"
                    + " coordinate");
            verdict(miss, CarrierEntryTrace.CARRIER_UNRESOLVED, index, pos);
            return null;
        }
        CarrierId owner;
        try {
            // Unlike the other guarded lookups, a failure here is also logged as a warning,
            // besides being noted in the trace.
            owner = source.plotOwnerAt(level, pos);
        } catch (RuntimeException | LinkageError failed) {
            note(miss, "plotOwnerAt threw " + failed.getClass().getSimpleName() + ": " + failed.getMessage());
            verdict(miss, CarrierEntryTrace.CARRIER_UNRESOLVED, index, pos);
            RCConfig.LOGGER.warn("[redstonecircuit] plot owner lookup failed at {}: {}",
                    pos.toShortString(), failed.toString());
            return null;
        }
        note(miss, "plotOwnerAt(" + pos.toShortString() + ") -> "
                + (owner == null ? "null (no structure's own block storage contains this"
                + " position)" : owner.shortId()));
        if (owner == null) {
            verdict(miss, CarrierEntryTrace.CARRIER_UNRESOLVED, index, pos);
            return null;
        }
        // The pose is fetched before the record check and travels in the hit even when it is null.
        CarrierPose pose = poseOf(level, owner);
        // The plot coordinate is the record's own key, so the index is read at pos directly.
        CarriedHost host = index.at(owner, pos);
        if (host != null && !host.landed()) {
            note(miss, "the index holds a live record at " + owner.shortId()
                    + " local=" + pos.toShortString()
                    + " (the coordinate IS the record's own key)");
            // pos serves as both the local and the world position, and projected=false, so a later
            // break needs the view to say gone.
            return new CarriedBlockRemoval.Hit(owner, pos.immutable(), pos.immutable(), pose, false);
        }
        BlockPos worldPos = pose == null ? null : CarrierProjection.project(pose, pos);
        if (worldPos == null || CarrierStore.localForVerified(pose, worldPos) != null) {
            worldPos = pos.immutable();
        }
        note(miss, "the plot cell " + pos.toShortString() + " belongs to " + owner.shortId()
                + ", and the index holds "
                + (host == null ? "no record" : "a landed record") + " there: the coordinate IS"
                + " this structure's own local coordinate, so NO pose conversion is applied (the"
                + " previous build inverted the pose here and produced a doubled coordinate)");
        // The owner is known but has no live record at this cell, so the lookup ends without a
        // hit; resolveForPlacement may then file one.
        verdict(miss, CarrierEntryTrace.RECORD_MISSING_IN_PLOT, index, pos);
        return null;
    }

    /** Drops the component of a destroyed carried host at {@code pos}, guarded; returns the dropped slot. */
    public static @Nullable Slot dropDestroyedHost(ServerLevel level, BlockPos pos) {
        // The break path runs inside the BREAK guard; a failure inside it yields null and nothing
        // is dropped.
        return CarrierGuards.BREAK.call(pos, () -> {
            CarriedBlockRemoval.Destroyed destroyed = destroyedHostAt(level, pos);
            return destroyed == null ? null : dropCandidate(level, destroyed, "was broken");
        }, failed -> null);
    }

    /**
     * Removes the destroyed host's record, drops its component once, and tells
     * the client and the network.
     */
    private static @Nullable Slot dropCandidate(ServerLevel level, CarriedBlockRemoval.Destroyed destroyed,
                                                String why) {
        // Runs for both the break path and the self-heal sweep; each reason string goes into the
        // log lines.
        CarriedHostIndex index = indexOf(level);
        if (index == null) return null;
        // discard returns null when the record is already gone, so a second call for the same host
        // drops nothing; this keeps the drop to exactly once.
        CarriedHost removed = index.discard(destroyed.carrier(), destroyed.localPos());
        if (removed == null) return null;
        Slot slot = removed.slot();
        // Dirty as soon as the record is removed, whether or not it held a component.
        CarriedHosts.get(level).setDirty();
        if (slot != null) {
            // The item spawns at the destroyed host's drop position, chosen by
            // CarriedBlockRemoval.
            Block.popResource(level, destroyed.dropPos(), HostRules.itemFor(slot.type));
        }
        clearCarrierSelection(destroyed.carrier());
        CarriedSelection.clearCarrier(destroyed.carrier());
        // The carrier message lists the removed local position, so the client drops that host
        // rather than keeping it drawn.
        broadcastCarrier(level, destroyed.carrier(), index, poseOf(level, destroyed.carrier()),
                List.of(destroyed.localPos()));
        RCConfig.LOGGER.info("[redstonecircuit] carrier {}: host removed and broadcast local={} (reason: {});"
                        + " {} host(s) still riding that structure. The client is told to drop it, so it is"
                        + " neither drawn as a ghost nor kept as landed",
                destroyed.carrier().shortId(), destroyed.localPos().toShortString(), why,
                index.liveHostsOf(destroyed.carrier()).size());
        // The world position is re-published so the client learns what the world store holds there
        // now.
        HostSync.publishWorldEntry(level, destroyed.worldPos());
        // Only group-driven components trigger the sync-group rebroadcast.
        if (slot != null && slot.type.isGroupDriven()) {
            HostSync.broadcastSyncGroupsIfMemberLeft(level);
        }
        // The network is notified at the drop position, and both the drop position and the
        // record's own position are cleared from any wrench selection.
        notifyWorld(level, destroyed.dropPos());
        WrenchSelection.clearIf(level, destroyed.dropPos());
        WrenchSelection.clearIf(level, removed.at());
        if (slot == null) {
            RCConfig.LOGGER.info("[redstonecircuit] carrier {}: the block carrying an EMPTY host at local={} was"
                            + " destroyed ({}); the component had already been taken back out, so nothing was"
                            + " dropped - the record is gone and the client is told",
                    destroyed.carrier().shortId(), destroyed.localPos().toShortString(), why);
            return null;
        }
        RCConfig.LOGGER.info("[redstonecircuit] carrier {}: the block carrying {} at local={} was destroyed ({};"
                        + " the component was riding the structure, so the world store never held it); dropped the"
                        + " component at {} - exactly once",
                destroyed.carrier().shortId(), slot.type, destroyed.localPos().toShortString(), why,
                destroyed.dropPos().toShortString());
        return slot;
    }

    /** One budgeted self-heal pass over the carried hosts. */
    public static CarriedBlockRemoval.SelfHealTick pollDestroyedHosts(ServerLevel level, SelfHealPoll poll,
                                                                      int perTick) {
        // Returns an empty tick unless every switch and argument allows a pass, including the
        // block-drops switch.
        if (level == null || poll == null || perTick <= 0 || !isActive() || !RCConfig.carrierBlockDrops()) {
            return new CarriedBlockRemoval.SelfHealTick(0, 0, List.of());
        }
        CarriedHostIndex index = indexOf(level);
        if (index == null || index.isEmpty()) {
            // With nothing carried, all cursors are dropped so a later carrier starts from its
            // first host.
            SELF_HEAL.clear();
            return new CarriedBlockRemoval.SelfHealTick(0, 0, List.of());
        }
        return scanForDestroyedHosts(level, index, poll, perTick);
    }

    /**
     * Visits at most {@code perTick} hosts, continuing each carrier from where
     * the previous pass stopped.
     */
    static CarriedBlockRemoval.SelfHealTick scanForDestroyedHosts(ServerLevel level, CarriedHostIndex index,
                                                                  SelfHealPoll poll, int perTick) {
        // A zero or negative budget, or an empty index, gives an empty tick.
        if (index == null || poll == null || perTick <= 0 || index.isEmpty()) {
            return new CarriedBlockRemoval.SelfHealTick(0, 0, List.of());
        }
        List<CarrierId> carriers = index.carriers();
        // Cursors of carriers no longer in the index are dropped before the pass.
        retainSelfHealCursors(carriers);
        List<CarriedBlockRemoval.Destroyed> found = new ArrayList<>();
        int budget = perTick;
        int visited = 0;
        int touched = 0;
        // The budget is shared and carriers are taken in index order, so carriers late in the list
        // are reached only when earlier ones leave budget.
        for (CarrierId carrier : carriers) {
            if (budget <= 0) break;
            List<CarriedHost> hosts = index.hostsOf(carrier);
            if (hosts.isEmpty()) continue;
            touched++;
            // floorMod keeps a cursor valid after the host list shrank: cursor 7 with 5 hosts
            // starts at 2.
            int start = Math.floorMod(selfHealCursor(carrier), hosts.size());
            int taken = 0;
            // Round robin with wrap: 5 hosts, start 3, budget 4 visits indices 3, 4, 0, 1.
            for (int offset = 0; offset < hosts.size() && budget > 0; offset++) {
                CarriedHost host = hosts.get((start + offset) % hosts.size());
                budget--;
                visited++;
                taken++;
                // Landed hosts use up budget and count as visited but are not checked.
                if (host.landed()) continue;
                CarriedBlockRemoval.StructureViewState view = structureViewState(carrier, host.localPos());
                // The poll runs only where CarriedBlockRemoval says this host and view want a
                // self-heal check.
                if (CarriedBlockRemoval.selfHealWanted(host, view)) {
                    CarriedBlockRemoval.Destroyed destroyed = poll.destroyed(level, carrier, host, view);
                    if (destroyed != null) found.add(destroyed);
                }
            }
            // Advances by the hosts taken; in the example above the cursor becomes (3+4) mod 5 =
            // 2.
            advanceSelfHealCursor(carrier, taken, hosts.size());
        }
        // found is copied, so the result does not alias the working list.
        return new CarriedBlockRemoval.SelfHealTick(visited, touched, List.copyOf(found));
    }

    private static int selfHealCursor(CarrierId carrier) {
        // A carrier with no cursor starts at 0.
        Integer cursor = SELF_HEAL.get(carrier.uuid());
        return cursor == null ? 0 : cursor;
    }

    /**
     * Clears the cursors for every carrier.
     */
    static void resetSelfHealCursors() {
        SELF_HEAL.clear();
    }

    private static void advanceSelfHealCursor(CarrierId carrier, int taken, int total) {
        // A pass that took nothing leaves the cursor as it was.
        if (total <= 0 || taken <= 0) return;
        SELF_HEAL.put(carrier.uuid(), Math.floorMod(selfHealCursor(carrier) + taken, total));
    }

    /** Drops cursors of carriers that are no longer in the index. */
    private static void retainSelfHealCursors(List<CarrierId> live) {
        // An empty live list clears every cursor; otherwise only UUIDs present in the index are
        // kept.
        if (SELF_HEAL.isEmpty()) return;
        if (live.isEmpty()) {
            SELF_HEAL.clear();
            return;
        }
        Set<UUID> keep = new HashSet<>();
        for (CarrierId carrier : live) {
            keep.add(carrier.uuid());
        }
        SELF_HEAL.keySet().retainAll(keep);
    }

    private static void pollForDestroyedHosts(ServerLevel level) {
        // A zero or negative config budget turns the sweep off entirely.
        int budget = RCConfig.carrierSelfHealCheckPerTick();
        if (budget <= 0) return;
        // The pass runs inside the SELF_HEAL guard; a failure falls back to false and does not
        // stop the tick.
        CarrierGuards.SELF_HEAL.call(null, () -> {
            sweepForDestroyedHosts(level, budget);
            return Boolean.TRUE;
        }, false);
    }

    private static void sweepForDestroyedHosts(ServerLevel level, int budget) {
        // The store and the index are fetched once and captured by the poll for the whole pass.
        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        CarriedHostIndex index = indexOf(level);
        CarriedBlockRemoval.SelfHealTick tick = pollDestroyedHosts(level, (pollLevel, pollCarrier, host, view) -> {
            // Uses only the live pose, not the last sent one, so a host is never dropped at a
            // position from an old pose.
            BlockPos now = currentWorldPos(pollLevel, pollCarrier, host.localPos());
            if (now == null) {
                CarrierEntryTrace.selfHeal(pollLevel, pollCarrier, host, view, null, null,
                        "the host's local coordinate cannot be projected right now (no pose, or a pose that does"
                                + " not round-trip it), so there is no honest world position to drop at");
                return null;
            }
            // An empty world store is not queried at all.
            InnerRedstoneNode stored = store.isEmpty() ? null : store.get(now);
            Slot storedInTheWorld = stored != null && !stored.isEmpty() ? stored.slot() : null;
            // The world's slot at the projected position is passed on, so a component the world
            // store holds there is left to the world break path.
            CarriedBlockRemoval.Destroyed candidate = CarriedBlockRemoval.selfHealCandidate(index, pollCarrier, host,
                    view, now, storedInTheWorld);
            CarrierEntryTrace.selfHeal(pollLevel, pollCarrier, host, view, now, candidate,
                    storedInTheWorld == null
                            ? "the index no longer holds a live record for this coordinate (already consumed, or put"
                            + " down)"
                            : "the world's own store holds a component at the projected position, so the ordinary"
                            + " world break path owns it");
            return candidate;
        }, budget);
        // A pass summary is written only when the pass actually looked at something.
        if (tick.looked()) {
            CarrierEntryTrace.selfHealPass(level, tick.visited(), tick.carriers(), tick.found().size());
        }
        // Drops run after the pass has finished, so no record is discarded while the pass is still
        // walking the carriers.
        for (CarriedBlockRemoval.Destroyed destroyed : tick.found()) {
            dropCandidate(level, destroyed, "found gone by the self-healing sweep");
        }
    }

    /**
     * The one place this class notifies the network of a world output change.
     */
    private static void notifyWorld(ServerLevel level, BlockPos worldPos) {
        InnerRedstoneNetwork.notifyOutputChanged(level, worldPos);
    }

    public static boolean hostHasComponent(ServerLevel level, CarrierId carrier, BlockPos localPos) {
        if (carrier == null || localPos == null) return false;
        CarriedHostIndex index = indexOf(level);
        CarriedHost host = index == null ? null : index.at(carrier, localPos);
        // True only for a live record that holds a slot; landed or empty hosts answer false.
        return host != null && !host.landed() && host.slot() != null;
    }

    private static void noteTurned(CarrierProjection.TurnedHost turned) {
        // Pure logging; no state changes.
        if (!RCConfig.debugLog()) return;
        RCConfig.LOGGER.info("[redstonecircuit] carrier {} turned {}: re-publishing host {} at {} so the world"
                        + " re-reads which way it emits",
                turned.carrier().shortId(), turned.describe(), turned.localPos().toShortString(),
                turned.worldPos().toShortString());
    }

    private static void broadcastCarrier(ServerLevel level, CarrierId carrier, @Nullable CarriedHostIndex index,
                                         @Nullable CarrierPose pose) {
        // Broadcasts with an empty removed-position list.
        broadcastCarrier(level, carrier, index, pose, List.of());
    }

    /**
     * Sends the carrier's hosts to the client. A carrier the index no longer
     * files is announced as removed instead.
     */
    private static void broadcastCarrier(ServerLevel level, CarrierId carrier, @Nullable CarriedHostIndex index,
                                         @Nullable CarrierPose pose, List<BlockPos> removed) {
        // A pose for a carrier the index no longer files would draw a structure with nothing on
        // it, so the removal path runs instead; a null pose passes straight through, and that
        // message is itself the removal.
        if (pose != null && !filesCarrier(index, carrier)) {
            forget(level, carrier,
                    "no record of it is left in the index, so the message it was about to be given may only say"
                            + " it is gone",
                    removed);
            return;
        }
        // The carrier is marked as mentioned before sending, so a later forget knows a removal
        // notice is owed.
        REMOVALS.mentioned(level.dimension().location().toString(), carrier);
        HostSync.broadcastCarrier(level, carrier, index, pose, removed);
        // The trace counts only carriers that are not provisional.
        CarrierTrace.noteServerCarriers(level.dimension(), settledCarriers(level));
        if (RCConfig.debugLog()) {
            RCConfig.LOGGER.info("[redstonecircuit]   poseInThisMessage={} lastPoseAge={}",
                    pose == null ? "absent (a carrier message with no pose IS the removal message)" : "present",
                    ageText(sentPoseAgeTicks(carrier, level.getGameTime())));
        }
    }

    public static void broadcastCarrierNow(ServerLevel level, CarrierId carrier) {
        broadcastCarrierNow(level, carrier, List.of());
    }

    public static void broadcastCarrierNow(ServerLevel level, CarrierId carrier, List<BlockPos> removed) {
        // Uses isActive() and the live pose; a null removed list is normalised to empty.
        if (level == null || carrier == null || !isActive()) return;
        broadcastCarrier(level, carrier, indexOf(level), poseOf(level, carrier),
                removed == null ? List.of() : removed);
    }

    public static void clearCarrierSelection(CarrierId carrier) {
        // Delegates to CarriedSelection.clearCarrier.
        CarriedSelection.clearCarrier(carrier);
    }

    private static String ageText(long age) {
        // Negative ages, the "never sent" marker from sentPoseAgeTicks, print as "never".
        return age < 0L ? "never" : age + "t";
    }

    private static void broadcastPose(ServerLevel level, CarrierId carrier, CarrierPose pose) {
        // By default a pose send counts as a change and is not a sample.
        broadcastPose(level, carrier, pose, true, false);
    }

    private static void broadcastPose(ServerLevel level, CarrierId carrier, CarrierPose pose, boolean countAsChange) {
        broadcastPose(level, carrier, pose, countAsChange, false);
    }

    /**
     * Sends a pose to the client and remembers it. Sample sends arriving in a
     * burst log only every {@link #SAMPLE_LOG_EVERY}th line.
     */
    private static void broadcastPose(ServerLevel level, CarrierId carrier, CarrierPose pose, boolean countAsChange,
                                      boolean sampleOnly) {
        // A pose send first cancels this carrier's deferred put-downs, since the structure is
        // evidently still being driven.
        notePoseArrived(level, carrier);
        REMOVALS.mentioned(level.dimension().location().toString(), carrier);
        // The network send runs inside the POSE guard; a failure does not stop the bookkeeping
        // below from recording the pose as sent.
        CarrierGuards.POSE.call(null, () -> {
            HostSync.broadcastPose(level, carrier, pose, countAsChange);
            return Boolean.TRUE;
        }, false);
        CarrierTrace.noteServerCarriers(level.dimension(), settledCarriers(level));
        long now = level.getGameTime();
        // The previous age is read before the timestamp is overwritten, so the log shows the gap
        // since the send before this one.
        long previousAge = sentPoseAgeTicks(carrier, now);
        SENT_POSE_TICKS.put(carrier.uuid(), now);
        SENT_POSES.put(carrier.uuid(), pose);
        if (!RCConfig.debugLog()) return;
        if (sampleOnly) {
            // A sample within carrierPoseSampleTicks of the last send is part of a burst and logs
            // only every SAMPLE_LOG_EVERY-th time; with sampling at 10, sends 10 ticks apart log
            // on the 20th, 40th and so on.
            if (previousAge >= 0L && previousAge <= RCConfig.carrierPoseSampleTicks()) {
                if (++sampleBurst % SAMPLE_LOG_EVERY != 0) return;
            } else {
                sampleBurst = 0;
            }
        } else {
            sampleBurst = 0;
        }
        RCConfig.LOGGER.info("[redstonecircuit] sent carrier {} pose={} why={} previousAge={}",
                carrier.shortId(), pose == null ? "none" : pose.describe(),
                sampleOnly ? "sample" : countAsChange ? "change" : "heartbeat",
                previousAge < 0L ? "never" : previousAge + "t");
    }

    /** How many carriers in the index are not provisional. */
    private static int settledCarriers(ServerLevel level) {
        // Provisional identities are left out of the count; an absent index counts 0.
        CarriedHostIndex index = indexOf(level);
        if (index == null) return 0;
        int total = 0;
        for (CarrierId carrier : index.carriers()) {
            if (!CarrierIdentity.isProvisional(carrier)) total++;
        }
        return total;
    }

    public static String describeRemovals(ServerLevel level) {
        // Per-dimension text from the removal-notice tracker.
        return REMOVALS.describe(level.dimension().location().toString());
    }

    public static String describeWorldHostTransfer(ServerLevel level) {
        CarrierTrace.Sync sync = CarrierTrace.syncIfAny(level.dimension());
        // Without a trace entry for the dimension, both counters read 0.
        long restored = sync == null ? 0L : sync.restored();
        long suppressed = sync == null ? 0L : sync.worldHostSuppressed();
        return "worldHostTransfer: restoredHosts=" + restored + " worldHostSuppressed=" + suppressed
                + " (restored = a structure put a host down and the client was told it is a world host again;"
                + " suppressed = a structure picked one up and the client was told to stop drawing it there)";
    }

    /**
     * Every carrier in a snapshot counts as mentioned, so each of them is later owed a removal
     * notice.
     */
    public static void noteSnapshotSent(ServerLevel level, List<CarrierId> carriers) {
        String dimension = level.dimension().location().toString();
        for (CarrierId carrier : carriers) {
            REMOVALS.mentioned(dimension, carrier);
        }
        CarrierTrace.noteServerCarriers(level.dimension(), settledCarriers(level));
    }

    /** A structure picked up the host at {@code worldPos}; files it under the entity or the provisional identity. */
    public static void startMoving(ServerLevel level, @Nullable UUID entityUuid, @Nullable CarrierId provisional,
                                   CarrierKind kind, BlockPos localPos, BlockPos worldPos) {
        // A claim needs an entity or a provisional identity; with neither it is logged and
        // dropped.
        if (entityUuid == null && provisional == null) {
            RCConfig.LOGGER.warn("[redstonecircuit] carrier claim at {} dropped: no entity and no provisional identity",
                    worldPos.toShortString());
            return;
        }
        CarrierIdentity.Identity identity = CarrierIdentity.claim(entityUuid, provisional, kind);
        // A provisional identity keeps the kind of the provisional id rather than the kind passed
        // in.
        CarrierKind finalKind = identity.isProvisional() ? provisional.kind() : kind;
        startMoving(level, identity, finalKind, localPos, worldPos);
    }

    public static void startMoving(ServerLevel level, UUID carrierUuid, CarrierKind kind, BlockPos localPos,
                                   BlockPos worldPos) {
        startMoving(level, CarrierIdentity.Identity.of(carrierUuid, kind), kind, localPos, worldPos);
    }

    private static void startMoving(ServerLevel level, CarrierIdentity.Identity identity, CarrierKind kind,
                                    BlockPos localPos, BlockPos worldPos) {
        CarrierId carrier = identity.carrier();
        CarriedHostIndex index = indexOf(level);
        if (index == null) return;
        // The claim moves the world entry at worldPos into the index under this carrier's local
        // position.
        CarriedHostIndex.ClaimOutcome outcome = index.claim(carrier, localPos, worldPos, CarriedHosts.slots(level));
        // The trace counts performed claims by identity kind, and a claim that claimed nothing as
        // an empty block.
        if (outcome.performed()) {
            if (identity.isProvisional()) {
                CarrierTrace.noteProvisionalClaim(level.dimension());
            } else {
                CarrierTrace.noteEntityClaim(level.dimension());
            }
        } else if (!outcome.claimed()) {
            CarrierTrace.noteEmptyBlock(level.dimension());
        }
        if (outcome.performed()) {
            CarriedHosts.get(level).setDirty();
        }
        // Performed claims always log; other outcomes log only with debug logging on.
        if (RCConfig.debugLog() || outcome.performed()) {
            RCConfig.LOGGER.info("[redstonecircuit] carrier claim {} world={} local={} type={} identity={} {}",
                    carrier.shortId(), outcome.origin().toShortString(),
                    outcome.localPos().toShortString(), outcome.slot() == null ? "-" : outcome.slot().type,
                    identity.describe(), index.summary(carrier));
        }
        // Only a performed claim suppresses the old world host and announces the carrier.
        if (outcome.performed()) {
            suppressWorldHost(level, outcome.origin());
            broadcastCarrier(level, carrier, index, poseOf(level, carrier));
        }
    }

    /** Tells the client a world host is back at {@code worldPos}, if the transfer rules say it was restored. */
    private static @Nullable Slot publishWorldHost(ServerLevel level, @Nullable BlockPos worldPos) {
        if (worldPos == null) return null;
        CarriedHostIndex.SlotWorld slots = CarriedHosts.slots(level);
        // The transfer rules decide whether the world store really holds a restored host here;
        // otherwise nothing is sent and null is returned.
        if (!WorldHostTransfer.restoresHost(slots, worldPos)) return null;
        Slot slot = slots.get(worldPos);
        HostSync.broadcast(level, worldPos, slot);
        CarrierTrace.noteHostRestored(level.dimension());
        if (RCConfig.debugLog()) {
            RCConfig.LOGGER.info("[redstonecircuit] restored host {} at {} (a structure put it down here) ->"
                            + " broadcast to the client so it is drawn on the world path again",
                    slot == null ? "-" : slot.type, worldPos.toShortString());
        }
        return slot;
    }

    /** Tells the client to stop drawing the world host at {@code worldPos}, if a structure picked it up. */
    private static boolean suppressWorldHost(ServerLevel level, @Nullable BlockPos worldPos) {
        // The transfer rules decide whether the world position should stop being drawn; otherwise
        // nothing is sent.
        if (!WorldHostTransfer.suppressesWorldHost(CarriedHosts.slots(level), worldPos)) return false;
        HostSync.broadcastRemoval(level, worldPos);
        CarrierTrace.noteWorldHostSuppressed(level.dimension());
        if (RCConfig.debugLog()) {
            RCConfig.LOGGER.info("[redstonecircuit] world host at {} suppressed (a structure picked it up) ->"
                            + " broadcast to the client so no ghost is drawn where it used to be",
                    worldPos.toShortString());
        }
        return true;
    }

    public static CarrierIdentity.Identity reconcile(ServerLevel level, CarrierId current, @Nullable UUID entityUuid) {
        // Without a phase, reconcile infers it from whether the current id is provisional.
        return reconcile(level, current, entityUuid, null);
    }

    /**
     * Moves the records filed under {@code current} onto the identity the
     * resolution names, when it asks for a re-key.
     */
    public static CarrierIdentity.Identity reconcile(ServerLevel level, CarrierId current, @Nullable UUID entityUuid,
                                                     @Nullable CarrierIdentity.Phase phase) {
        // Without a level or a current id, a provisional identity is returned and the index is not
        // touched.
        if (level == null || current == null) {
            return CarrierIdentity.Identity.ofProvisional(current == null ? new UUID(0L, 0L) : current.uuid());
        }
        CarrierIdentity.Phase effective = phase != null ? phase
                : CarrierIdentity.isProvisional(current) ? CarrierIdentity.Phase.PROVISIONAL
                : CarrierIdentity.Phase.ENTITY;
        CarriedHostIndex index = indexOf(level);
        CarrierIdentity.Identity claim = new CarrierIdentity.Identity(current, effective);
        // The claim counts as present only while the index holds hosts under the current id.
        CarrierIdentity.Identity present = index != null && !index.hostsOf(current).isEmpty() ? claim : null;
        CarrierIdentity.Resolution resolution = CarrierIdentity.resolve(claim, present, entityUuid);
        // Most calls end here: unless the resolution asks for a re-key, its claim is returned
        // unchanged.
        if (!resolution.rekeys()) return resolution.claim();
        try {
            // Moves the records from the present id to the claimed id; moved is how many records
            // changed key.
            int moved = index.rekey(resolution.present().carrier(), resolution.claim().carrier());
            CarrierTrace.noteReconcile(level.dimension(), moved > 0);
            CarriedHosts.get(level).setDirty();
            RCConfig.LOGGER.info("[redstonecircuit] carrier reconcile {} -> {} moved={} {}",
                    resolution.present().carrier().shortId(), resolution.claim().carrier().shortId(),
                    moved, index.summary(resolution.claim().carrier()));
            // The old id is broadcast with no pose, then the new id with its live pose, so the
            // client moves the hosts from one to the other.
            broadcastCarrier(level, resolution.present().carrier(), index, null);
            broadcastCarrier(level, resolution.claim().carrier(), index,
                    poseOf(level, resolution.claim().carrier()));
            // The old id is forgotten only once it holds no hosts, so a partial re-key keeps its
            // sent pose.
            if (index.hostsOf(resolution.present().carrier()).isEmpty()) {
                forget(level, resolution.present().carrier(),
                        "re-keyed onto " + resolution.claim().carrier().shortId());
            }
        } catch (RuntimeException failed) {
            CarrierTrace.noteReconcileFailure(level.dimension());
            RCConfig.LOGGER.warn("[redstonecircuit] carrier reconcile {} -> {} FAILED; the claim stays under the"
                            + " provisional id and the put-down path will match it",
                    resolution.present().carrier().shortId(), resolution.claim().carrier().shortId(), failed);
        }
        return resolution.claim();
    }

    /** A structure put the host at {@code localPos} down; tries the entity identity, then the fallback. */
    public static CarriedHostIndex.ReleaseOutcome stopMoving(ServerLevel level, @Nullable UUID entityUuid,
                                                             @Nullable CarrierId fallback, CarrierKind kind,
                                                             BlockPos localPos) {
        indexOf(level);
        // With neither identity the outcome is UNKNOWN_CARRIER with zero counts.
        if (entityUuid == null && fallback == null) {
            return new CarriedHostIndex.ReleaseOutcome(CarriedHostIndex.ReleaseStatus.UNKNOWN_CARRIER, null, localPos,
                    null, 0, 0, 0, 0);
        }
        CarriedHostIndex.ReleaseOutcome underEntity = null;
        if (entityUuid != null) {
            underEntity = release(level, new CarrierId(kind, entityUuid), localPos);
            // The entity id is tried first; any status other than UNKNOWN_CARRIER ends the search.
            if (underEntity.status() != CarriedHostIndex.ReleaseStatus.UNKNOWN_CARRIER) return underEntity;
        }
        if (fallback == null) return underEntity;
        // The fallback, usually the provisional id, is tried only when the entity id knew nothing.
        CarriedHostIndex.ReleaseOutcome underFallback = release(level, fallback, localPos);
        if (underFallback.status() != CarriedHostIndex.ReleaseStatus.UNKNOWN_CARRIER) {
            RCConfig.LOGGER.info("[redstonecircuit] carrier putdown matched the provisional identity {} (the entity {}"
                            + " had nothing); {}",
                    fallback.shortId(), entityUuid == null ? "absent" : entityUuid, underFallback.describe());
            return underFallback;
        }
        // When both are unknown, the entity's outcome is preferred.
        return underEntity != null ? underEntity : underFallback;
    }

    public static CarriedHostIndex.ReleaseOutcome stopMoving(ServerLevel level, UUID carrierUuid, CarrierKind kind,
                                                             BlockPos localPos) {
        // The direct form skips the fallback search.
        return release(level, new CarrierId(kind, carrierUuid), localPos);
    }

    /** Put-downs held back until the evidence says the structure really stopped, per dimension. */
    private static final Map<ResourceKey<Level>, PendingRelease.Book> DEFERRED = new HashMap<>();

    private static PendingRelease.Book deferred(ServerLevel level) {
        // The book for a dimension is created on first use.
        return DEFERRED.computeIfAbsent(level.dimension(), dimension -> new PendingRelease.Book());
    }

    public static int deferredCount(ServerLevel level) {
        PendingRelease.Book book = DEFERRED.get(level.dimension());
        return book == null ? 0 : book.size();
    }

    public static void forgetDeferred(ResourceKey<Level> dimension) {
        // Removes and clears the dimension's book; clear() does not do this.
        PendingRelease.Book book = DEFERRED.remove(dimension);
        if (book != null) book.clear();
    }

    /** Puts the host down now when the evidence allows it, otherwise defers the put-down. */
    public static CarriedHostIndex.ReleaseOutcome stopMovingOrDefer(ServerLevel level, @Nullable UUID entityUuid,
                                                                    @Nullable CarrierId fallback, CarrierKind kind,
                                                                    BlockPos localPos, BlockPos worldBlock) {
        // The entity id is preferred over the fallback for reading evidence.
        CarrierId carrier = entityUuid != null ? new CarrierId(kind, entityUuid) : fallback;
        if (carrier == null) {
            return new CarriedHostIndex.ReleaseOutcome(CarriedHostIndex.ReleaseStatus.UNKNOWN_CARRIER, null, localPos,
                    null, 0, 0, 0, 0);
        }
        // The first decision is made with zero ticks pending.
        PendingRelease.Evidence evidence = evidenceFor(level, carrier, worldBlock, 0L);
        PendingRelease.Action action = PendingRelease.decide(evidence);
        // A deferred put-down returns UNKNOWN_CARRIER, so callers see no release yet; the book
        // picks it up in tickDeferred.
        if (!action.releases()) {
            boolean fresh = deferred(level).defer(carrier, localPos, worldBlock, level.getGameTime());
            RCConfig.LOGGER.info("[redstonecircuit] {}", PendingRelease.describe(action, evidence, carrier.shortId()));
            // The deferral is counted only for a new entry, not for a repeat of one already held.
            if (fresh) CarrierTrace.noteDeferredRelease(level.dimension());
            return new CarriedHostIndex.ReleaseOutcome(CarriedHostIndex.ReleaseStatus.UNKNOWN_CARRIER, null, localPos,
                    null, 0, 0, 0, 0);
        }
        // Releasing now cancels any earlier deferral for this carrier, so it is not released again
        // later.
        deferred(level).cancel(carrier);
        return stopMoving(level, entityUuid, fallback, kind, localPos);
    }

    /** Re-decides every deferred put-down with fresh evidence. */
    private static void tickDeferred(ServerLevel level) {
        PendingRelease.Book book = DEFERRED.get(level.dimension());
        if (book == null || book.isEmpty()) return;
        for (PendingRelease.Book.Entry entry : book.entries()) {
            CarrierId carrier = entry.carrier();
            // The same evidence as evidenceFor, fed through entry.next, which also carries forward
            // the entry's own history.
            boolean blockBack = !level.getBlockState(entry.worldBlock()).isAir();
            boolean alive = structureIsAlive(carrier);
            boolean entityGone = entityAbsent(level, carrier);
            boolean poseSilent = poseOf(level, carrier) == null;
            // Gone needs all three: no entity, no pose and no live structure.
            boolean gone = entityGone && poseSilent && !alive;
            PendingRelease.Book.Entry next = entry.next(blockBack, gone, alive);
            PendingRelease.Evidence evidence = next.evidence();
            PendingRelease.Action action = PendingRelease.decide(evidence);
            // Still deferred: the updated entry replaces the old one.
            if (action == PendingRelease.Action.DEFER) {
                book.settle(entry, next);
                continue;
            }
            // Any other action removes the entry; only the actions that release put the host down.
            book.settle(entry, null);
            RCConfig.LOGGER.info("[redstonecircuit] {}", PendingRelease.describe(action, evidence, carrier.shortId()));
            if (action.releases()) {
                release(level, carrier, entry.localPos());
                // The last sent pose still lands the carrier's other hosts.
                CarriedHostIndex index = indexOf(level);
                // Sent poses are dropped only once no live host remains, since the last sent pose
                // still lands the others.
                if (index == null || index.liveHostsOf(carrier).isEmpty()) {
                    SENT_POSES.remove(carrier.uuid());
                    SENT_POSE_TICKS.remove(carrier.uuid());
                }
                CarrierTrace.noteDeferredReleaseSettled(level.dimension());
            }
        }
    }

    /** Whether a contraption's entity is gone from the level; sub-levels and failed lookups read as present. */
    private static boolean entityAbsent(ServerLevel level, CarrierId carrier) {
        // Sub-levels have no entity to check, and a failing lookup reads as present, so neither of
        // them counts as gone.
        if (carrier.isSubLevel()) return false;
        try {
            return level.getEntity(carrier.uuid()) == null;
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    private static PendingRelease.Evidence evidenceFor(ServerLevel level, CarrierId carrier, BlockPos worldBlock,
                                                       long ticksPending) {
        boolean blockBack = !level.getBlockState(worldBlock).isAir();
        boolean alive = structureIsAlive(carrier);
        boolean entityGone = entityAbsent(level, carrier);
        boolean poseSilent = poseOf(level, carrier) == null;
        boolean gone = entityGone && poseSilent && !alive;
        // The third field is whether a live pose exists, the opposite of poseSilent; the deferral
        // starts from the ticksPending given.
        return new PendingRelease.Evidence(blockBack, gone, !poseSilent, false, alive, ticksPending);
    }

    /** A pose arrived for {@code carrier}: its deferred put-downs are cancelled. */
    public static int notePoseArrived(ServerLevel level, CarrierId carrier) {
        PendingRelease.Book book = DEFERRED.get(level.dimension());
        if (book == null || book.isEmpty()) return 0;
        // Every deferred put-down of this carrier is cancelled; the count is returned and logged.
        int cancelled = book.cancel(carrier);
        if (cancelled > 0) {
            RCConfig.LOGGER.info("[redstonecircuit] carrier {}: a pose arrived after stopMoving - {} deferred"
                            + " release(s) CANCELLED, the structure is still being driven",
                    carrier.shortId(), cancelled);
            CarrierTrace.noteDeferredReleaseCancelled(level.dimension());
        }
        return cancelled;
    }

    /** The carrier's actor ticked: its deferred put-downs are told so. */
    public static int noteActorTicked(ServerLevel level, CarrierId carrier) {
        PendingRelease.Book book = DEFERRED.get(level.dimension());
        if (book == null || book.isEmpty()) return 0;
        // An actor tick after stopMoving is passed to the book; the touched count is logged as
        // cancellations.
        int touched = book.noteActorTick(carrier);
        if (touched > 0) {
            RCConfig.LOGGER.info("[redstonecircuit] carrier {}: the actor ticked after stopMoving - {} deferred"
                            + " release(s) CANCELLED, the structure is still moving",
                    carrier.shortId(), touched);
            CarrierTrace.noteDeferredReleaseCancelled(level.dimension());
        }
        return touched;
    }

    public static String deferredSummary(ServerLevel level) {
        PendingRelease.Book book = DEFERRED.get(level.dimension());
        // Reports zero when no book exists or it is empty.
        if (book == null || book.isEmpty()) return "deferredReleases=0";
        return "deferredReleases=" + book.size() + " carriers=" + book.carriers().size();
    }

    /** Puts one host down at the position the live (or last sent) pose gives it, and tells the client. */
    private static CarriedHostIndex.ReleaseOutcome release(ServerLevel level, CarrierId carrier, BlockPos localPos) {
        CarriedHostIndex index = indexOf(level);
        if (index == null) {
            return new CarriedHostIndex.ReleaseOutcome(CarriedHostIndex.ReleaseStatus.UNKNOWN_CARRIER, null, localPos,
                    null, 0, 0, 0, 0);
        }
        // The live pose is preferred; without one the last sent pose decides where the host lands.
        CarrierPose pose = landingPose(level, carrier);
        CarriedHostIndex.Landing landing = landingFor(pose);
        // The slot is read before the release, so it can still be announced if the transfer rules
        // do not publish one.
        Slot slot = index.slotAt(localPos, CarriedHosts.slots(level));
        CarriedHostIndex.ReleaseOutcome outcome = index.release(carrier, localPos, landing, CarriedHosts.slots(level));
        // Only a release that wrote something runs the broadcast plan from WorldHostTransfer.
        if (outcome.wrote()) {
            CarriedHosts.get(level).setDirty();
            List<WorldHostTransfer.Broadcast> plan = WorldHostTransfer.broadcastsFor(outcome.landing(),
                    outcome.origin(), CarriedHosts.slots(level));
            for (WorldHostTransfer.Broadcast step : plan) {
                switch (step) {
                    case RESTORE_WORLD_HOST -> {
                        Slot announced = publishWorldHost(level, outcome.landing());
                        // When the rules declined to restore but a landing exists, the slot
                        // captured earlier is broadcast at the landing directly.
                        if (announced == null && outcome.landing() != null) {
                            HostSync.broadcast(level, outcome.landing(), slot);
                        }
                    }
                    case DROP_OLD_WORLD_HOST -> HostSync.broadcastRemoval(level, outcome.origin());
                    case CARRIER -> broadcastCarrier(level, carrier, index, pose);
                    default -> {
                    }
                }
            }
            // A host that landed somewhere other than its origin has the origin's old world entry
            // removed on the client.
            if (outcome.landing() != null && !outcome.landing().equals(outcome.origin())) {
                HostSync.broadcastRemoval(level, outcome.origin());
            }
        } else if (outcome.status() != CarriedHostIndex.ReleaseStatus.UNKNOWN_CARRIER
                && outcome.status() != CarriedHostIndex.ReleaseStatus.NOT_CARRIED) {
            broadcastCarrier(level, carrier, index, pose);
        }
        // Every put-down logs, whatever its outcome.
        RCConfig.LOGGER.info("[redstonecircuit] carrier {} putdown {} {} lastPose={}",
                carrier.shortId(), carrier.isContraption() ? "contraption" : "sub-level",
                outcome.describe(), pose == null ? "none" : pose.describe());
        return outcome;
    }

    /** Forgets the carrier's sent pose and announces its removal to the client if one is owed. */
    public static int forget(ServerLevel level, CarrierId carrier, @Nullable String reason) {
        // Forgets with no removed positions listed.
        return forget(level, carrier, reason, List.of());
    }

    static int forget(ServerLevel level, CarrierId carrier, @Nullable String reason,
                      @Nullable List<BlockPos> removed) {
        if (level == null || carrier == null) return 0;
        // The sent pose and its tick are dropped before the notice, so a later send starts its age
        // over.
        SENT_POSES.remove(carrier.uuid());
        SENT_POSE_TICKS.remove(carrier.uuid());
        return announceRemoval(level, carrier, reason, removed);
    }

    /** Whether the index still holds any host under {@code carrier}. */
    private static boolean filesCarrier(@Nullable CarriedHostIndex index, CarrierId carrier) {
        // Any host, live or landed, counts as filed.
        return index != null && !index.hostsOf(carrier).isEmpty();
    }

    private static int announceRemoval(ServerLevel level, CarrierId carrier, @Nullable String reason,
                                       @Nullable List<BlockPos> removed) {
        String dimension = level.dimension().location().toString();
        // No notice is sent to a client that was never told about this carrier; the skipped notice
        // is counted instead.
        if (!REMOVALS.owesRemoval(dimension, carrier)) {
            REMOVALS.noteRemovalSuppressed();
            return 0;
        }
        // A carrier message with a null pose is the removal notice.
        HostSync.broadcastCarrier(level, carrier, indexOf(level), null, removed == null ? List.of() : removed);
        CarrierTrace.noteServerCarriers(level.dimension(), settledCarriers(level));
        REMOVALS.noteRemovalSent();
        if (reason != null && RCConfig.debugLog()) {
            RCConfig.LOGGER.info("[redstonecircuit] carrier {} removal announced to the client ({})",
                    carrier.shortId(), reason);
        }
        // Returns 1 when a notice was sent, 0 otherwise.
        return 1;
    }

    public static int releaseAll(ServerLevel level, CarrierId carrier, @Nullable String reason) {
        // No landing given, so the last sent pose is used.
        return releaseAll(level, carrier, reason, null);
    }

    /**
     * Puts every host of {@code carrier} down. Without a landing, the last
     * pose sent to the client is used.
     */
    public static int releaseAll(ServerLevel level, CarrierId carrier, @Nullable String reason,
                                 @Nullable CarriedHostIndex.Landing landing) {
        // Sync torches are handed back only when a source is installed; the landing falls back to
        // the last sent pose.
        if (active) {
            CarriedSyncTorches.handBack(level, carrier,
                    landing != null ? landing : landingOnRelease(null, lastSentPose(carrier)));
        }
        CarriedHostIndex index = indexOf(level);
        if (index == null) return 0;
        // A given landing is used as is; otherwise landingOnRelease with no live pose turns the
        // last sent pose into one.
        if (landing == null) {
            CarrierPose last = lastSentPose(carrier);
            landing = landingOnRelease(null, last);
            // A non-null landing here implies that a last pose was sent, so last is non-null in
            // the log call.
            if (landing != null) {
                RCConfig.LOGGER.info("[redstonecircuit] carrier {} has no live pose to land on; using the last pose"
                                + " the client was told ({}) so its hosts come down where the structure actually is",
                        carrier.shortId(), last.describe());
            }
        }
        CarriedHostIndex.ReleaseOutcome outcome = index.releaseAll(carrier, landing, CarriedHosts.slots(level));
        // Each landed host is published as a world host again, but only when the release moved
        // something.
        if (outcome.moved() > 0) {
            CarriedHosts.get(level).setDirty();
            for (CarriedHost host : index.hostsOf(carrier)) {
                if (host.landed()) publishWorldHost(level, host.at());
            }
        }
        // Forgetting after the release drops the sent pose and owes the client the removal
        // message.
        int announced = forget(level, carrier, reason);
        clearCarrierSelection(carrier);
        CarriedSelection.clearCarrier(carrier);
        RCConfig.LOGGER.info("[redstonecircuit] carrier {} released wholesale ({}) {} announced={}",
                carrier.shortId(), reason == null ? "no live structure" : reason, outcome.describe(), announced);
        // Returns how many hosts were moved; the announcement count only goes into the log.
        return outcome.moved();
    }

    /**
     * The per-level tick: reconciles provisional identities, rebuilds the
     * projection, self-heals, sends poses, settles deferred put-downs, sweeps
     * orphans, runs the solver and notifies projection changes.
     */
    public static void tick(ServerLevel level) {
        // Tests the raw flag, not isActive().
        if (!active) return;
        CarriedHostIndex index = indexOf(level);
        if (index == null || index.isEmpty()) {
            // An empty index clears this dimension's projection, so no stale carried hosts answer
            // world queries.
            PROJECTION.clear(level.dimension());
            return;
        }
        ResourceKey<Level> dimension = level.dimension();
        // With world I/O frozen, hosts are not projected and projection changes are not notified.
        boolean bridged = !RCConfig.carrierFreezeWorldIo();
        // Provisional ids are reconciled before the projection is rebuilt, so the rebuilt table
        // uses the re-keyed carriers.
        reconcileProvisional(level, index);
        // begin opens this tick's projection; the puts below fill it and forEachChange later
        // compares it.
        PROJECTION.begin(dimension, bridged);
        pollForDestroyedHosts(level);
        CarrierSource source = CarrierStore.source;
        if (source != null) {
            // With a heartbeat of 100, ticks divisible by 100 resend an unchanged pose; 0 turns
            // heartbeats off.
            boolean heartbeat = RCConfig.carrierPoseHeartbeatTicks() > 0
                    && level.getGameTime() % RCConfig.carrierPoseHeartbeatTicks() == 0L;
            int sampleInterval = RCConfig.carrierPoseSampleTicks();
            for (CarrierId carrier : index.carriers()) {
                List<CarriedHost> live = index.liveHostsOf(carrier);
                if (live.isEmpty()) continue;
                CarrierPose pose = source.poseOf(level, carrier);
                CarrierPose last = SENT_POSES.get(carrier.uuid());
                // Carriers with no pose are skipped for both sending and projection this tick;
                // sweepOrphans may release them later.
                if (pose == null) continue;
                // A pose close to the last one sent counts as unchanged; with nothing sent yet,
                // closeTo receives null.
                boolean changed = !pose.closeTo(last);
                boolean sample = sampleInterval > 0 && level.getGameTime() % sampleInterval == 0L;
                // The order decides the message: a change counts as a change, a heartbeat does
                // not, and a sample counts and is marked as a sample for log throttling.
                if (changed) {
                    broadcastPose(level, carrier, pose, true, false);
                    CarrierTrace.notePoseSent(dimension);
                } else if (heartbeat) {
                    broadcastPose(level, carrier, pose, false, false);
                } else if (sample) {
                    broadcastPose(level, carrier, pose, true, true);
                    CarrierTrace.notePoseSent(dimension);
                }
                if (bridged) project(dimension, carrier, pose, live);
            }
        }
        // Deferred put-downs are settled after the poses are sent, since a send cancels that
        // carrier's deferrals first.
        tickDeferred(level);
        // The orphan sweep and the forgetting of released carriers run only every SWEEP_INTERVAL
        // ticks (40).
        if (level.getGameTime() % SWEEP_INTERVAL == 0L) {
            sweepOrphans(level, index);
            if (index.releasedCarrierCount() > 0) {
                for (CarrierId finished : index.forgetReleased()) {
                    forget(level, finished, "released (nothing left riding it)");
                }
                CarriedHosts.get(level).setDirty();
            }
        }
        // The solver runs after the projection is complete and before projection changes are
        // notified.
        if (RCConfig.carrierSolveEnabled()) {
            CarrierNetworks.tick(contextOf(level, index), Clock.of(level));
        }
        if (bridged) notifyProjectionChanges(level, dimension);
    }

    /** Notifies the world of every projection change; on failure the bridge is closed until the next tick. */
    private static void notifyProjectionChanges(ServerLevel level, ResourceKey<Level> dimension) {
        // The set exists only with debug logging, so each carrier's structure-frame line is
        // written at most once per pass.
        Set<CarrierId> lineWritten = RCConfig.debugLog() ? new HashSet<>() : null;
        SolverNotifications.StructurePass structures = SolverNotifications.structurePass(level,
                pos -> notifyStructureNow(level, pos, lineWritten));
        List<BlockPos> left = new ArrayList<>();
        try {
            // Each change notifies the world position, optionally the structure's own coordinate,
            // logs turned hosts and collects positions the structure has left.
            PROJECTION.forEachChange(dimension, pos -> notifyWorld(level, pos),
                    structures == null ? null : host -> structures.notify(host.localPos()),
                    CarrierStore::noteTurned, left::add);
            withdrawLeftWorldEntries(level, left);
        } catch (RuntimeException | LinkageError failed) {
            RCConfig.LOGGER.warn("[redstonecircuit] carrier bridge notification failed; the outward half stays"
                    + " closed until the next tick", failed);
            // Re-opening the projection with bridging off closes the outward half until the next
            // tick's begin.
            PROJECTION.begin(dimension, false);
        }
    }

    /** Tells the client the positions a structure is no longer drawn at hold nothing. */
    private static void withdrawLeftWorldEntries(ServerLevel level, List<BlockPos> left) {
        // An empty list sends nothing.
        if (left.isEmpty()) return;
        HostSync.publishWorldEntries(level, left);
        if (RCConfig.debugLog()) {
            RCConfig.LOGGER.info("[redstonecircuit] {} position(s) a structure is no longer drawn at said to hold"
                            + " nothing: {}",
                    left.size(),
                    left.get(0).toShortString() + (left.size() > 1 ? " (+" + (left.size() - 1) + " more)" : ""));
        }
    }

    private static void notifyStructureNow(ServerLevel level, BlockPos structurePos,
                                           @Nullable Set<CarrierId> lineWritten) {
        // Only the structure that owns this plot coordinate is notified; a foreign host there is
        // ignored.
        CarrierProjection.ProjectedHost host = PROJECTION.atStructureOwnedBy(level.dimension(), structurePos,
                plotOwnerOf(level, structurePos));
        if (host == null) return;
        if (lineWritten != null && lineWritten.add(host.carrier())) {
            RCConfig.LOGGER.info("[redstonecircuit] carrier {} host local={} out={} emits {}: the structure's OWN"
                            + " coordinate is notified as well, so a device of the machine's own blocks there"
                            + " re-reads and acts",
                    host.carrier().shortId(), structurePos.toShortString(), host.power(),
                    describeEmission(host.slot()));
        }
        // The structure's own coordinate is notified as well, so blocks of the structure itself
        // react to the host.
        InnerRedstoneNetwork.notifyNeighboursNow(level, structurePos, host.slot());
    }

    private static String describeEmission(@Nullable Slot slot) {
        if (slot == null) return "nothing (the host is empty)";
        // A diode emits toward the opposite of its facing, e.g. facing NORTH gives "towards
        // south"; a torch emits on every side but its facing.
        if (slot.type.isDiode()) return "towards " + slot.facing.getOpposite().getName();
        return slot.type == ComponentType.TORCH ? "every side but " + slot.facing.getName() : "every side";
    }

    private static void project(ResourceKey<Level> dimension, CarrierId carrier, CarrierPose pose,
                                List<CarriedHost> live) {
        for (CarriedHost host : live) {
            Slot slot = host.slot();
            // An empty host is projected with power 0.
            PROJECTION.put(dimension, new CarrierProjection.ProjectedHost(carrier, host.localPos(),
                    CarrierProjection.project(pose, host.localPos()), pose, slot, slot == null ? 0 : slot.power));
        }
    }

    static TickContext contextOf(ServerLevel level, CarriedHostIndex index) {
        CarrierSource source = CarrierStore.source;
        CarrierAccess access = source == null ? null : source.access();
        // The world bridge exists only with a source and world I/O not frozen; a null bridge means
        // the world half is frozen.
        CarrierWorldBridge bridge = source != null && !RCConfig.carrierFreezeWorldIo()
                ? new CarrierWorldBridge(carrier -> poseOf(level, carrier), InnerRedstoneNetwork.worldSignals(level))
                : null;
        // The context's write-back is afterSolveWrote, so each carrier the solver writes is marked
        // dirty and rebroadcast.
        return new TickContext(Clock.of(level), index, CarriedHosts.slots(level), access,
                carrier -> afterSolveWrote(level, carrier), bridge, level);
    }

    /** Runs the solver on behalf of one carrier's actor tick. */
    public static void tickHost(ServerLevel level, CarrierId carrier) {
        if (!active || !RCConfig.carrierSolveEnabled() || level == null || carrier == null) return;
        // The actor tick is reported to the deferred book before solving, which cancels this
        // carrier's deferred put-downs.
        noteActorTicked(level, carrier);
        CarriedHostIndex index = indexOf(level);
        // The solve runs only when this carrier has live hosts, but the context covers the whole
        // index.
        if (index != null && !index.isEmpty() && !index.liveHostsOf(carrier).isEmpty()) {
            CarrierNetworks.tick(contextOf(level, index), Clock.of(level));
        }
    }

    public static void tickCarriers(ServerLevel level) {
        // Solves the whole index when it is non-empty.
        if (!active || !RCConfig.carrierSolveEnabled()) return;
        CarriedHostIndex index = indexOf(level);
        if (index != null && !index.isEmpty()) {
            CarrierNetworks.tick(contextOf(level, index), Clock.of(level));
        }
    }

    public static CarrierNetworks.TickSummary lastSolve(ServerLevel level) {
        return CarrierNetworks.lastTick(level);
    }

    private static void afterSolveWrote(ServerLevel level, CarrierId carrier) {
        // Dirty first, then the carrier is rebroadcast with its live pose.
        CarriedHosts.get(level).setDirty();
        CarriedHostIndex index = indexOf(level);
        if (index == null) return;
        broadcastCarrier(level, carrier, index, poseOf(level, carrier));
    }

    public static boolean writeBackCarriedSlot(ServerLevel level, CarrierId carrier, BlockPos localPos,
                                               @Nullable Slot slot) {
        if (!active || level == null || carrier == null || localPos == null) return false;
        CarriedHostIndex index = indexOf(level);
        if (index == null) return false;
        // A null update means no record was changed, and nothing is broadcast.
        CarriedHost updated = index.updateSlot(carrier, localPos, slot);
        if (updated == null) return false;
        afterSolveWrote(level, carrier);
        return true;
    }

    /** Releases the hosts of carriers with no pose whose structure is not known to be alive. */
    private static void sweepOrphans(ServerLevel level, CarriedHostIndex index) {
        CarrierSource source = CarrierStore.source;
        if (source == null) return;
        for (CarrierId carrier : index.carriers()) {
            // Only carriers with live hosts and no pose are considered.
            if (index.liveHostsOf(carrier).isEmpty() || source.poseOf(level, carrier) != null) continue;
            // A live sub-level without a pose is not an orphan and keeps its hosts.
            if (structureIsAlive(carrier)) {
                if (RCConfig.debugLog()) {
                    RCConfig.LOGGER.info("[redstonecircuit] carrier {} answered 'no pose' by the pose query but its"
                                    + " structure is still alive - NOT an orphan, holding {} host(s); the pose must"
                                    + " be asked of the peer that owns the structure (see CarrierKind: this is a {})",
                            carrier.shortId(), index.liveHostsOf(carrier).size(),
                            carrier.isSubLevel() ? "sable sub-level" : "create contraption");
                }
                continue;
            }
            // With no live pose, releaseAll lands the hosts at the last sent pose before that pose
            // is dropped.
            releaseAll(level, carrier, "structure is gone (orphan sweep)");
            SENT_POSES.remove(carrier.uuid());
            SENT_POSE_TICKS.remove(carrier.uuid());
        }
    }

    /** Re-keys provisional carriers whose entity has since been found. */
    private static void reconcileProvisional(ServerLevel level, CarriedHostIndex index) {
        ProvisionalClaims finder = provisionalClaims;
        // Without an installed finder, provisional carriers stay under their provisional ids.
        if (finder == null) return;
        for (CarrierId carrier : index.carriers()) {
            if (!CarrierIdentity.isProvisional(carrier)) continue;
            UUID entity;
            try {
                entity = finder.entityFor(carrier);
            } catch (RuntimeException | LinkageError failed) {
                // A failing lookup skips only that carrier; the rest are still reconciled.
                CarrierTrace.noteReconcileFailure(level.dimension());
                RCConfig.LOGGER.warn("[redstonecircuit] carrier reconcile lookup for {} failed: {}",
                        carrier.shortId(), failed.toString());
                continue;
            }
            if (entity != null) reconcile(level, carrier, entity);
        }
    }

    public static void clear(ServerLevel level) {
        // The index, removal notices, trace and projection are cleared for this level's dimension;
        // the sent poses, cursors, selections, signal trace and solver networks are cleared for
        // every level.
        CarriedHostIndex index = indexOf(level);
        if (index != null) index.clear();
        SENT_POSES.clear();
        SENT_POSE_TICKS.clear();
        SELF_HEAL.clear();
        CarriedSelection.clearAll();
        REMOVALS.clear(level.dimension().location().toString());
        CarrierTrace.clear(level.dimension());
        PROJECTION.clear(level.dimension());
        SignalReadTrace.reset();
        structureFrameDeclined = false;
        CarrierNetworks.clear();
        // Sync-torch rows are cleared only when a source is installed; DEFERRED is left for
        // forgetDeferred.
        if (active) CarriedSyncTorches.clear();
    }

    public static @Nullable CarrierPose poseOf(ServerLevel level, CarrierId carrier) {
        CarrierSource source = CarrierStore.source;
        // Not guarded: a throwing source propagates to the caller.
        return source == null ? null : source.poseOf(level, carrier);
    }

    public static @Nullable CarriedHostIndex.Landing landingFor(@Nullable CarrierPose pose) {
        if (pose == null) return null;
        // The landing projects each local position through the given pose; a null pose gives no
        // landing.
        return local -> CarrierProjection.project(pose, local);
    }

    /** The live pose, or the last one sent when there is none. */
    public static @Nullable CarrierPose landingPose(ServerLevel level, CarrierId carrier) {
        CarrierPose live = poseOf(level, carrier);
        // Used by release so a put-down after the structure stopped still lands at the last pose
        // the client saw.
        return live != null ? live : lastSentPose(carrier);
    }

    public static @Nullable CarriedHostIndex.Landing landingOnRelease(@Nullable CarrierPose live,
                                                                      @Nullable CarrierPose lastSent) {
        // The live pose wins; the last sent pose is the fallback.
        CarrierPose pose = live != null ? live : lastSent;
        return landingFor(pose);
    }

    public static @Nullable Vector3d structureCentre(ServerLevel level, CarrierId carrier) {
        CarrierSource source = CarrierStore.source;
        // A failing or absent source gives null.
        if (source == null || carrier == null) return null;
        try {
            return source.centreOf(level, carrier);
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /** Where the carrier's first live host is drawn, for diagnostics. */
    public static CarrierDrawCheck drawCheck(ServerLevel level, CarrierId carrier, @Nullable CarriedHostIndex index) {
        CarrierPose pose = poseOf(level, carrier);
        BlockPos local = null;
        if (index != null) {
            // Only the first live host in the index's order is used.
            for (CarriedHost host : index.liveHostsOf(carrier)) {
                local = host.localPos();
                break;
            }
        }
        // The block centre is computed only when both a pose and a live host exist; otherwise it
        // is null.
        if (pose != null && local != null) {
            return new CarrierDrawCheck(carrier, local, CarrierPose.blockCentreOf(pose, local),
                    structureCentre(level, carrier), sentPoseAgeTicks(carrier, level.getGameTime()));
        }
        return new CarrierDrawCheck(carrier, local, null, structureCentre(level, carrier),
                sentPoseAgeTicks(carrier, level.getGameTime()));
    }

    public static String describePoseSync(ServerLevel level, CarrierId carrier) {
        long age = sentPoseAgeTicks(carrier, level.getGameTime());
        String health;
        if (age < 0L) {
            health = "NEVER SENT - a client that has been told about this carrier has no pose for it";
        } else if (age > CarrierDrawCheck.POSE_AGE_WARN_TICKS) {
            health = "*** STALE: the client is drawing this structure where it was " + age
                    + " tick(s) ago - check the 'sent carrier ... why=' lines for whether the server is"
                    + " broadcasting at all ***";
        } else {
            health = "fresh";
        }
        return "poseSync: lastSentAge=" + ageText(age) + " heartbeat=" + RCConfig.carrierPoseHeartbeatTicks()
                + "t sampleEvery=" + RCConfig.carrierPoseSampleTicks() + "t " + health
                + "   (a client drawing an old angle and a client drawing a parked machine look identical on"
                + " screen; this is the number that tells them apart)";
    }

    public static String describe(ServerLevel level) {
        CarriedHostIndex index = indexOf(level);
        // An absent index and an empty index give different texts.
        if (index == null) return "carried: unavailable for this level";
        if (index.isEmpty()) return "carried: nothing in flight";
        return "carried: " + index.carrierCount() + " carrier(s), " + index.carriedCount() + " host(s) riding, "
                + index.releasedCarrierCount() + " put down";
    }

    public static List<CarrierId> carriersOf(ServerLevel level) {
        CarriedHostIndex index = indexOf(level);
        // An absent index gives an empty list.
        return index == null ? List.of() : index.carriers();
    }
}
