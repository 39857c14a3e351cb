package com.sellatra.redstonecircuit.compat.physics;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.block.SyncTorchBlock;
import com.sellatra.redstonecircuit.carrier.CarriedHostIndex;
import com.sellatra.redstonecircuit.carrier.CarrierId;
import com.sellatra.redstonecircuit.carrier.CarrierKind;
import com.sellatra.redstonecircuit.carrier.CarrierPose;
import com.sellatra.redstonecircuit.carrier.CarrierProjection;
import com.sellatra.redstonecircuit.carrier.CarrierStore;
import com.sellatra.redstonecircuit.carrier.SubLevelSpace;
import com.sellatra.redstonecircuit.data.InnerRedstoneNode;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Finds the hosts a Sable sub-level has taken out of the world and files them into its
 * {@link CarrierStore} record. Runs as a periodic sweep over every live sub-level and once when a
 * sub-level is added; the sweep also drives {@link SableComponentAdoption} on its own cadence.
 */
final class SableCarrierClaim {
    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private SableCarrierClaim() {
    }

    /** How many ticks apart claim attempts on one sub-level are spaced. */
    private static final int RETRY_INTERVAL = 10;

    /**
     * How many claim passes a sub-level gets before it is no longer asked. Finite so a sub-level that
     * keeps growing still gets further chances, but not forever.
     */
    private static final int MAX_ATTEMPTS = 40;

    /**
     * The most hosts claimed in one pass, bounded so a malformed sub-level cannot stall a single tick.
     */
    private static final int MAX_CLAIMS_PER_PASS = 496;

    /**
     * Every sub-level seen so far, with its claim and adoption bookkeeping. Entries are dropped when the
     * container stops listing the sub-level.
     */
    private static final Map<UUID, Watched> WATCHED = new ConcurrentHashMap<>();

    private static final class Watched {
        /** Claim passes attempted. */
        private int attempts;
        /** The number of hosts claimed across every one of them. */
        private int claimed;

        /** Adoption passes spent on this sub-level, bounded like {@link #attempts}. */
        private int adoptionPasses;
        /** The server tick of the last adoption pass. */
        private long lastAdoptionTick = Long.MIN_VALUE;

        boolean retryable() {
            return this.attempts < MAX_ATTEMPTS;
        }

        boolean adoptionRetryable() {
            return this.adoptionPasses < SableComponentAdoption.MAX_PASSES;
        }

        /**
         * Whether an adoption pass is due, spread across the interval by the sub-level's id so that
         * sub-levels do not all take their pass on the same tick.
         */
        boolean adoptionDue(long now, UUID uuid) {
            if (!adoptionRetryable()) {
                return false;
            }
            // The Long.MIN_VALUE check is needed: for a never-run pass, now - Long.MIN_VALUE
            // overflows to a negative number, which would read as too soon and block adoption for
            // good.
            if (this.lastAdoptionTick != Long.MIN_VALUE
                    && now - this.lastAdoptionTick < SableComponentAdoption.ADOPT_INTERVAL) {
                return false;
            }
            // floorMod keeps the offset in [0, ADOPT_INTERVAL) even for a negative hash. With an
            // interval of 20 and an offset of 7, the pass falls on ticks where now % 20 == 13.
            return (now + java.lang.Math.floorMod(uuid.hashCode(),
                    SableComponentAdoption.ADOPT_INTERVAL)) % SableComponentAdoption.ADOPT_INTERVAL == 0L;
        }

        void noteAdoption(long now) {
            this.adoptionPasses++;
            this.lastAdoptionTick = now;
        }
    }

    /** Run one pass over every sub-level of the level. */
    static void sweep(ServerLevel level) {
        if (level == null || !CarrierStore.isActive()) {
            return;
        }
        try {
            sweepAll(level);
        } catch (RuntimeException | LinkageError failed) {
            // A pass that throws must not stop the next one, and certainly must not stop the tick.
            RCConfig.LOGGER.warn("[redstonecircuit] sable claim sweep failed: {}", failed.toString());
        }
    }

    /**
     * File a sub-level's hosts as soon as it is added, rather than waiting for the next sweep.
     *
     * @return how many hosts were filed.
     */
    static int onSubLevelAdded(@Nullable ServerLevel level, SubLevel subLevel) {
        if (level == null || subLevel == null || !CarrierStore.isActive()) {
            return 0;
        }
        try {
            return claimFrom(level, subLevel, "sub-level added");
        } catch (RuntimeException | LinkageError failed) {
            RCConfig.LOGGER.warn("[redstonecircuit] sable claim on sub-level add failed: {}",
                    failed.toString());
            return 0;
        }
    }

    /** Forget every watched sub-level. */
    static void forgetAll() {
        WATCHED.clear();
    }

    static int watchedCount() {
        return WATCHED.size();
    }

    /**
     * Counts only sweep claims; claims made by onSubLevelAdded are not added to any entry.
     */
    static int claimedTotal() {
        int total = 0;
        for (Watched watched : WATCHED.values()) {
            total += watched.claimed;
        }
        return total;
    }

    private static void sweepAll(ServerLevel level) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return;
        }

        List<? extends SubLevel> subLevels = container.getAllSubLevels();
        // No sub-levels means no entry can be live, so everything is dropped at once instead of
        // through removeIf.
        if (subLevels.isEmpty()) {
            if (!WATCHED.isEmpty()) {
                WATCHED.clear();
            }
            return;
        }

        Set<UUID> live = new HashSet<>();
        long now = level.getGameTime();
        for (SubLevel subLevel : subLevels) {
            // Removed or id-less sub-levels are left out of live, so their entries are pruned
            // below.
            if (subLevel == null || subLevel.isRemoved()) {
                continue;
            }
            UUID uuid = subLevel.getUniqueId();
            if (uuid == null) {
                continue;
            }
            live.add(uuid);

            // A sub-level seen for the first time starts with no attempts and no adoption passes.
            Watched watched = WATCHED.computeIfAbsent(uuid, ignored -> new Watched());

            // Adoption runs on its own cadence, independently of whether claiming is still retried.
            if (watched.adoptionDue(now, uuid)) {
                // The pass is counted before it runs, so a pass that finds no space or does
                // nothing still uses up budget. Adoption therefore stops after 300 passes, about
                // 6000 ticks at 20 apart.
                watched.noteAdoption(now);
                SubLevelSpace adoptionSpace = describe(subLevel);
                if (adoptionSpace != null) {
                    SableComponentAdoption.adopt(level, subLevel, adoptionSpace, true);
                }
            }

            if (!watched.retryable()) {
                continue;
            }
            // Same staggering as adoption. With RETRY_INTERVAL 10 and 40 attempts, claiming covers
            // roughly 400 ticks after a sub-level is first seen.
            if ((now + java.lang.Math.floorMod(uuid.hashCode(), RETRY_INTERVAL)) % RETRY_INTERVAL != 0L) {
                continue;
            }

            // The attempt is counted before claimFrom runs, so a sub-level whose claim keeps
            // throwing still runs out of attempts. A throw here also skips pruning for this tick.
            watched.attempts++;
            watched.claimed += claimFrom(level, subLevel, "sweep #" + watched.attempts);
        }

        // Runs only after every sub-level was visited, so entries are pruned against the full live
        // set.
        WATCHED.keySet().removeIf(uuid -> !live.contains(uuid));
    }

    /**
     * File the recorded hosts whose world position lies inside a sub-level and whose block has left the
     * world. Called from the sweep and when a sub-level is added.
     *
     * @return how many hosts were filed.
     */
    static int claimFrom(ServerLevel level, SubLevel subLevel, String why) {
        // The space is built fresh on each call, so each claim uses the current pose.
        SubLevelSpace space = describe(subLevel);
        if (space == null || !space.hasPose()) {
            // Without a pose there is no world position the sub-level occupies, so nothing can be claimed.
            return 0;
        }

        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        if (store == null || store.isEmpty()) {
            return 0;
        }

        // Already capped at MAX_CLAIMS_PER_PASS, so at most 496 positions are examined.
        List<BlockPos> candidates = candidates(level, space, store);
        if (candidates.isEmpty()) {
            return 0;
        }

        int claimed = 0;
        int refused = 0;
        for (BlockPos origin : candidates) {
            if (claimed >= MAX_CLAIMS_PER_PASS) {
                break;
            }

            // Only file a host whose block has actually left the world; an intact block keeps its data
            // in the world store.
            if (!blockHasLeftTheWorld(level, origin)) {
                continue;
            }

            // A null projection and a failed round trip are both counted as refused; they feed the
            // warning below.
            BlockPos local = CarrierProjection.localBlockOf(space.pose(), origin);
            if (local == null) {
                refused++;
                continue;
            }
            // Refuse a block whose local cell does not map back inside the sub-level: the pose does not
            // round-trip, so filing it would place the component somewhere it is not. It stays in the
            // world store instead.
            if (!blockIsInsideTheStructure(space, local)) {
                refused++;
                continue;
            }

            // Sync torches are filed through their own record and never reach startMoving.
            if (claimSyncTorch(level, space, store, local, origin)) {
                claimed++;
                continue;
            }

            CarrierPose pose = space.pose();
            CarrierStore.startMoving(level, space.uuid(), CarrierKind.SUB_LEVEL, local, origin);
            claimed++;

            if (RCConfig.traceCarrier()) {
                RCConfig.LOGGER.info(
                        "[redstonecircuit] sable claim {} local={} origin={} why={}",
                        space.carrier().shortId(),
                        local.toShortString(),
                        origin.toShortString(),
                        why);
            }
            if (pose != null) {
                RCConfig.LOGGER.info(
                        "[redstonecircuit] sable claim pose {} local={} computedWorld={} origin={}",
                        space.carrier().shortId(),
                        local.toShortString(),
                        format(space.worldFor(local)),
                        origin.toShortString());
            }
        }

        if (claimed > 0) {
            RCConfig.LOGGER.info(
                    "[redstonecircuit] sable claim: {} host(s) taken into sub-level {} ({}), {} candidate(s) examined, {} refused (pose did not round-trip)",
                    claimed,
                    space.uuid(),
                    why,
                    candidates.size(),
                    refused);
        } else if (refused > 0) {
            RCConfig.LOGGER.warn(
                    "[redstonecircuit] sable claim: sub-level {} has {} candidate component(s) but none could be filed - the pose does not round-trip through it. Nothing was moved; they stay in the world store, which is the safe half of the two states",
                    space.uuid(),
                    refused);
        }
        return claimed;
    }

    private static List<BlockPos> candidates(ServerLevel level, SubLevelSpace space, InnerRedstoneStore store) {
        List<BlockPos> out = new ArrayList<>();
        // The cap is shared across all three sources in this order, so recorded nodes can crowd
        // out sync torches.
        for (BlockPos worldPos : store.positions()) {
            if (out.size() >= MAX_CLAIMS_PER_PASS) {
                break;
            }
            // Nodes are filtered on their world position, before projection; empty nodes are
            // skipped.
            if (!space.containsWorld(worldPos)) {
                continue;
            }
            InnerRedstoneNode node = store.get(worldPos);
            if (node == null || node.isEmpty()) {
                continue;
            }
            out.add(worldPos);
        }
        for (BlockPos worldPos : store.syncTorchPositions()) {
            if (out.size() >= MAX_CLAIMS_PER_PASS) {
                break;
            }
            // The contains check stops a position that is both a node and a torch from being
            // claimed twice.
            if (space.containsWorld(worldPos) && !out.contains(worldPos)) {
                out.add(worldPos);
            }
        }
        for (BlockPos worldPos : com.sellatra.redstonecircuit.carrier.CarriedSyncTorches
                .pending(level)) {
            if (out.size() >= MAX_CLAIMS_PER_PASS) {
                break;
            }
            if (space.containsWorld(worldPos) && !out.contains(worldPos)) {
                out.add(worldPos);
            }
        }
        return out;
    }

    private static boolean claimSyncTorch(
            ServerLevel level,
            SubLevelSpace space,
            InnerRedstoneStore store,
            BlockPos local,
            BlockPos origin) {
        // Reads the level at the local cell, where the sub-level's plot holds the block. If no
        // sync torch stands there, the caller files the host as an ordinary component.
        var here = level.getBlockState(local);
        if (!(here.getBlock() instanceof SyncTorchBlock)) {
            return false;
        }

        // Torch data is taken from the pending lifted torches first, then from the world store,
        // else it falls back to channel 0 with no inputs.
        var lifted = com.sellatra.redstonecircuit.carrier.CarriedSyncTorches.take(level, origin);
        final int channel;
        final byte inputs;
        if (lifted != null) {
            channel = lifted.channel();
            inputs = lifted.inputs();
        } else if (store.hasSyncTorch(origin)) {
            channel = store.syncTorchChannelAt(origin);
            inputs = store.syncTorchInputsAt(origin);
        } else {
            channel = 0;
            inputs = 0;
        }

        com.sellatra.redstonecircuit.carrier.CarriedSyncTorches.capture(
                space.carrier(),
                local,
                origin,
                channel,
                inputs,
                here.getValue(SyncTorchBlock.LIT));
        store.removeSyncTorch(origin);
        // Any stale entry at the local cell is removed before the inputs are written there.
        // Reversing these steps would erase the new inputs.
        store.removeSyncTorch(local);
        store.putSyncTorchInputs(local, inputs);
        // Sent after the store changes, so clients receive the updated groups.
        com.sellatra.redstonecircuit.network.HostSync.broadcastSyncGroups(level);

        if (RCConfig.traceCarrier()) {
            RCConfig.LOGGER.info(
                    "[redstonecircuit] sable claim {} sync torch local={} origin={} channel={}",
                    space.carrier().shortId(),
                    local.toShortString(),
                    origin.toShortString(),
                    channel);
        }
        return true;
    }

    /**
     * Whether a local cell, projected back into the world through the pose, lands inside the
     * sub-level's world bounds.
     */
    private static boolean blockIsInsideTheStructure(SubLevelSpace space, BlockPos local) {
        // A cell passes only if projecting it back gives a position inside the world bounds.
        BlockPos drawn = CarrierProjection.drawnBlockOf(space.pose(), local);
        return drawn != null && space.containsWorld(drawn);
    }

    private static boolean blockHasLeftTheWorld(ServerLevel level, BlockPos origin) {
        try {
            BlockState state = level.getBlockState(origin);
            return state.isAir();
        } catch (RuntimeException failed) {
            // If the read fails, do not claim: leave the block in the world store.
            return false;
        }
    }

    /**
     * Build a {@link SubLevelSpace} from a sub-level's plot bounds, world bounds and pose, or
     * {@code null} when the sub-level is removed or either bound is unavailable.
     */
    @Nullable
    static SubLevelSpace describe(SubLevel subLevel) {
        if (subLevel == null || subLevel.isRemoved()) {
            return null;
        }
        LevelPlot plot = subLevel.getPlot();
        BoundingBox3ic local = plot == null ? null : plot.getBoundingBox();
        BoundingBox3dc world = subLevel.boundingBox();
        if (local == null || world == null) {
            return null;
        }
        // Plot bounds are integer local cells; world bounds are doubles in world space.
        return new SubLevelSpace(
                subLevel.getUniqueId(),
                local.minX(), local.minY(), local.minZ(),
                local.maxX(), local.maxY(), local.maxZ(),
                world.minX(), world.minY(), world.minZ(),
                world.maxX(), world.maxY(), world.maxZ(),
                poseOf(subLevel));
    }

    /**
     * A copy of the sub-level's logical pose, or {@code null} when it is missing or not finite.
     */
    @Nullable
    static CarrierPose poseOf(SubLevel subLevel) {
        Pose3dc pose = subLevel.logicalPose();
        if (pose == null || pose.position() == null || pose.orientation() == null) {
            return null;
        }
        // With no rotation point, the pivot defaults to the block centre (0.5, 0.5, 0.5).
        Vector3d pivot = pose.rotationPoint() == null
                ? new Vector3d(0.5D, 0.5D, 0.5D)
                : new Vector3d(pose.rotationPoint());
        // Only the x component is read, so scale is treated as uniform.
        double scale = pose.scale() == null ? 1.0D : pose.scale().x();
        // A zero or non-finite scale would break every transform through the pose; fall back to 1.
        if (!Double.isFinite(scale) || scale == 0.0D) {
            scale = 1.0D;
        }
        // These JOML constructors copy, so later changes to Sable's pose do not alter the
        // CarrierPose.
        Quaterniond orientation = new Quaterniond(pose.orientation());
        // A quaternion this short cannot be normalised reliably. A squared length below 1e-9 means
        // a length below about 3.2e-5.
        if (!orientation.isFinite() || orientation.lengthSquared() < 1.0E-9D) {
            return null;
        }
        Vector3d position = new Vector3d(pose.position());
        if (!position.isFinite() || !pivot.isFinite()) {
            return null;
        }
        // Normalised so that the pose applies a pure rotation with no stretching.
        return new CarrierPose(position, orientation.normalize(), pivot, scale);
    }

    /**
     * Resolve a sub-level's current landing, or {@code null} when it is removed or has no usable pose.
     */
    @Nullable
    static CarriedHostIndex.Landing landingFor(@Nullable SubLevel subLevel) {
        if (subLevel == null || subLevel.isRemoved()) {
            return null;
        }
        CarrierPose pose = poseOf(subLevel);
        return pose == null ? null : CarrierStore.landingFor(pose);
    }

    @Nullable
    static CarrierId carrierOf(@Nullable SubLevel subLevel) {
        return subLevel == null || subLevel.getUniqueId() == null
                ? null
                : CarrierId.subLevel(subLevel.getUniqueId());
    }

    private static String format(@Nullable Vector3d v) {
        // Locale.ROOT keeps a decimal point in the log whatever the server locale.
        return v == null ? "-" : String.format(java.util.Locale.ROOT, "(%.3f, %.3f, %.3f)", v.x, v.y, v.z);
    }
}
