package com.sellatra.redstonecircuit.compat.physics;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.carrier.CarrierAccess;
import com.sellatra.redstonecircuit.carrier.CarrierId;
import com.sellatra.redstonecircuit.carrier.CarrierIdentity;
import com.sellatra.redstonecircuit.carrier.CarrierStore;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * The {@link CarrierStore.CarrierSource} installed only when Create or Sable is present
 * (see {@link #install}).
 *
 * <p>Answers two questions per {@link CarrierId}: where a carrier's cells are read from, and
 * where it is in the world. Both return {@code null} rather than guess when the world cannot
 * answer.
 *
 * <p>Create mechanisms live on an {@link AbstractContraptionEntity}, so a contraption carrier
 * is reached by uuid through the level's entity map. Contraption world-orientation is sampled
 * with {@code partialTicks = 0.0F}. Sable's client-only smooth render pose uses
 * {@code renderPose(partialTick)} in {@link #renderPoseOf}; the server pose of a sub-level
 * comes from its logical pose.
 */
final class CarrierResolver implements CarrierStore.CarrierSource {

    /** {@code null} until first asked for; created lazily. */
    @Nullable
    private CarrierStructureAccess structureAccess;

    /** Installs this resolver and its hooks into the store when Create or Sable is loaded. */
    static void install() {
        // With neither mod loaded nothing is installed, so the store keeps running without a
        // carrier source. When one is loaded, the resolver and both hooks are installed together.
        boolean sable = PhysicsCompat.sableLoaded();
        boolean create = PhysicsCompat.createLoaded();
        if (!sable && !create) return;
        CarrierResolver resolver = new CarrierResolver();
        CarrierStore.install(resolver);
        CarrierStore.installProvisionalClaims(CarrierResolver::entityFor);
        CarrierStore.installSubLevelLiveness(CarrierResolver::subLevelAlive);
        RCConfig.LOGGER.info("[redstonecircuit] carrier resolver installed: create={} sable={}",
                Boolean.valueOf(create), Boolean.valueOf(sable));
    }

    @Override
    public CarrierAccess access() {
        return structure();
    }

    @Override
    public boolean setCarriedBlock(CarrierId carrier, BlockPos local, BlockState state) {
        return structure().setBlock(carrier, local, state);
    }

    /**
     * Created on first use and reused afterwards, so access() and setCarriedBlock() always work
     * through the same instance.
     */
    private CarrierStructureAccess structure() {
        if (structureAccess == null) structureAccess = new CarrierStructureAccess(this);
        return structureAccess;
    }

    @Override
    public String describe() {
        return "create=" + PhysicsCompat.createLoaded() + ", sable=" + PhysicsCompat.sableLoaded();
    }

    @Override
    @Nullable
    public Vector3d centreOf(ServerLevel level, CarrierId carrier) {
        // Contraption ids are resolved through Create only, and every other id is treated as a
        // sub-level. Missing or changed mod classes surface as RuntimeException or LinkageError,
        // and both are logged here and answered with null rather than crashing the caller.
        try {
            if (carrier.isContraption()) {
                if (!PhysicsCompat.createLoaded()) return null;
                Entity entity = level.getEntity(carrier.uuid());
                if (!(entity instanceof AbstractContraptionEntity contraption)) return null;
                AABB bb = contraption.getBoundingBox();
                // The centre is the box midpoint on each axis. For example, minX 10 and maxX 13
                // give x = 11.5.
                return bb == null ? null : new Vector3d(
                        (bb.minX + bb.maxX) / 2.0, (bb.minY + bb.maxY) / 2.0, (bb.minZ + bb.maxZ) / 2.0);
            }
            if (!PhysicsCompat.sableLoaded()) return null;
            SubLevel subLevel = subLevelOf(level, carrier);
            if (subLevel == null) return null;
            BoundingBox3dc bb = subLevel.boundingBox();
            return bb == null ? null : new Vector3d(
                    (bb.minX() + bb.maxX()) / 2.0, (bb.minY() + bb.maxY()) / 2.0, (bb.minZ() + bb.maxZ()) / 2.0);
        } catch (RuntimeException | LinkageError linkError) {
            RCConfig.LOGGER.warn("[redstonecircuit] carrier {} bounds query failed: {}",
                    carrier.shortId(), linkError.toString());
        }
        return null;
    }

    @Override
    @Nullable
    public com.sellatra.redstonecircuit.carrier.CarrierPose poseOf(ServerLevel level, CarrierId carrier) {
        // Any failure in either branch is logged and answers null, so the caller can't tell a
        // failed lookup from an absent carrier.
        try {
            if (carrier.isContraption()) return contraptionPose(level, carrier);
            return subLevelPose(level, carrier);
        } catch (RuntimeException | LinkageError linkError) {
            RCConfig.LOGGER.warn("[redstonecircuit] carrier {} pose query failed: {}",
                    carrier.shortId(), linkError.toString());
            return null;
        }
    }

    /**
     * Pose of a Create contraption carrier. The pose is origin plus rotated basis vectors,
     * never a yaw scalar, so arbitrary orientations are kept.
     */
    @Nullable
    private com.sellatra.redstonecircuit.carrier.CarrierPose contraptionPose(
            ServerLevel level, CarrierId carrier) {
        if (!PhysicsCompat.createLoaded()) return null;
        Entity entity = level.getEntity(carrier.uuid());
        if (!(entity instanceof AbstractContraptionEntity contraption)) return null;
        return poseOf(contraption);
    }

    @Nullable
    static com.sellatra.redstonecircuit.carrier.CarrierPose poseOf(AbstractContraptionEntity contraption) {
        // Each unit axis is rotated with partialTicks 0, so the basis reflects the tick's
        // orientation, not a render-interpolated one. A null anchor yields no pose.
        Vec3 anchor = contraption.getAnchorVec();
        if (anchor == null) return null;
        Vec3 x = contraption.applyRotation(new Vec3(1.0, 0.0, 0.0), 0.0F);
        Vec3 y = contraption.applyRotation(new Vec3(0.0, 1.0, 0.0), 0.0F);
        Vec3 z = contraption.applyRotation(new Vec3(0.0, 0.0, 1.0), 0.0F);
        return com.sellatra.redstonecircuit.carrier.CarrierPose.fromContraptionBasis(
                new Vector3d(anchor.x, anchor.y, anchor.z),
                new Vector3d(x.x, x.y, x.z), new Vector3d(y.x, y.y, y.z), new Vector3d(z.x, z.y, z.z));
    }

    /** The sub-level's logical pose (position, orientation, pivot, scale) as a carrier pose. */
    @Nullable
    private com.sellatra.redstonecircuit.carrier.CarrierPose subLevelPose(ServerLevel level, CarrierId carrier) {
        SubLevel subLevel = subLevelOf(level, carrier);
        return subLevel == null ? null : fromPose3d(subLevel.logicalPose());
    }

    /**
     * Client-render Sable pose for the renderer only, interpolated with
     * {@code renderPose(partialTick)}. Contraptions and non-client levels answer null.
     */
    @Nullable
    public static com.sellatra.redstonecircuit.carrier.CarrierPose renderPoseOf(
            Level level, CarrierId carrier, float partialTick) {
        // Only a sub-level in a ClientLevel can answer. Null carriers, contraptions and server
        // levels answer null.
        if (carrier == null || !carrier.isSubLevel() || !(level instanceof ClientLevel clientLevel)) return null;
        ClientSubLevelContainer container = SubLevelContainer.getContainer(clientLevel);
        SubLevel subLevel = container == null ? null : container.getSubLevel(carrier.uuid());
        return subLevel instanceof ClientSubLevel client ? fromPose3d(client.renderPose(partialTick)) : null;
    }

    @Nullable
    private static com.sellatra.redstonecircuit.carrier.CarrierPose fromPose3d(@Nullable Pose3dc pose) {
        // A pose without a position or an orientation yields null. A missing pivot defaults to
        // (0.5, 0.5, 0.5), and a missing scale defaults to 1.
        if (pose == null || pose.position() == null || pose.orientation() == null) return null;
        Vector3d pivot = pose.rotationPoint() == null
                ? new Vector3d(0.5, 0.5, 0.5) : new Vector3d(pose.rotationPoint());
        // Only the x component of the scale is used, so the carrier pose holds a single uniform
        // scale.
        double scale = pose.scale() == null ? 1.0 : pose.scale().x();
        Quaterniond rotation = new Quaterniond(pose.orientation());
        // A near-zero quaternion can't be normalized meaningfully. A squared length below 1e-9
        // means a length below about 3.2e-5, and such poses are rejected along with non-finite
        // ones.
        if (!rotation.isFinite() || rotation.lengthSquared() < 1.0e-9) return null;
        Vector3d position = new Vector3d(pose.position());
        // A zero scale is replaced by 1. The rotation is normalized here, so the pose always
        // carries a unit quaternion.
        return position.isFinite() && pivot.isFinite()
                ? new com.sellatra.redstonecircuit.carrier.CarrierPose(
                        position, rotation.normalize(), pivot, scale == 0.0 ? 1.0 : scale)
                : null;
    }

    // --- Sable ----------------------------------------------------------------------------

    /** The live sub-level for {@code carrier} in {@code level}'s container, or null. */
    @Nullable
    SubLevel subLevelOf(ServerLevel level, CarrierId carrier) {
        if (!PhysicsCompat.sableLoaded()) return null;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return null;
        SubLevel subLevel = container.getSubLevel(carrier.uuid());
        // A sub-level marked removed counts as absent, even while the container still returns it.
        return subLevel == null || subLevel.isRemoved() ? null : subLevel;
    }

    /**
     * Whether {@code carrier} (a sub-level identity) is present and not marked removed in any
     * loaded server level. Anything that is not a sub-level, or a lookup error, answers false.
     */
    static boolean subLevelAlive(CarrierId carrier) {
        // Unlike the other queries, a lookup failure here is not logged. It simply answers false.
        if (carrier == null || !carrier.isSubLevel() || !PhysicsCompat.sableLoaded()) return false;
        try {
            for (ServerLevel level : levels()) {
                ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
                if (container == null) continue;
                SubLevel subLevel = container.getSubLevel(carrier.uuid());
                if (subLevel != null && !subLevel.isRemoved()) return true;
            }
            return false;
        } catch (RuntimeException | LinkageError failed) {
            return false;
        }
    }

    /**
     * Whether a Create carrier is backed by a live Sable sub-level with the same uuid
     * ({@code entityUuid} is the Create entity id). Needs both Sable and Create loaded.
     */
    static boolean isSubLevelBacked(@Nullable UUID entityUuid) {
        // The Create entity uuid is reused as a sub-level id. A live sub-level with that uuid
        // means the contraption is backed by one.
        if (entityUuid == null || !PhysicsCompat.sableLoaded() || !PhysicsCompat.createLoaded()) return false;
        return subLevelAlive(CarrierId.subLevel(entityUuid));
    }

    /** The live sub-level for {@code carrier} in any loaded server level, or null. */
    @Nullable
    SubLevel subLevelOf(CarrierId carrier) {
        // Levels are searched in server order, and the first live match wins.
        for (ServerLevel level : levels()) {
            SubLevel subLevel = subLevelOf(level, carrier);
            if (subLevel != null) return subLevel;
        }
        return null;
    }

    /**
     * The live contraption entity for {@code carrier} (the uuid is the entity id) in any loaded
     * server level, or null.
     */
    @Nullable
    AbstractContraptionEntity contraptionEntityOf(CarrierId carrier) {
        if (!PhysicsCompat.createLoaded()) return null;
        for (ServerLevel level : levels()) {
            Entity entity = level.getEntity(carrier.uuid());
            if (entity instanceof AbstractContraptionEntity contraption) return contraption;
        }
        return null;
    }

    private static Iterable<ServerLevel> levels() {
        // With no running server, an empty list is returned, so every level scan finds nothing.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? List.of() : server.getAllLevels();
    }

    // --- Placement -------------------------------------------------------------------------

    @Override
    @Nullable
    public CarrierId carrierAt(ServerLevel level, BlockPos worldPos) {
        // The sub-level's world bounding box is tested at the block centre. For example, block (4,
        // 64, -2) is tested at (4.5, 64.5, -1.5). With overlapping boxes, the first sub-level in
        // container order wins. Sub-levels without a plot are skipped.
        if (!PhysicsCompat.sableLoaded()) return null; // no moving sub-level in a vanilla world
        try {
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null) return null;
            for (SubLevel subLevel : container.getAllSubLevels()) {
                if (subLevel.isRemoved() || subLevel.boundingBox() == null || subLevel.getPlot() == null) continue;
                if (subLevel.boundingBox().contains(worldPos.getX() + 0.5, worldPos.getY() + 0.5, worldPos.getZ() + 0.5)) {
                    return CarrierId.subLevel(subLevel.getUniqueId());
                }
            }
        } catch (RuntimeException | LinkageError linkError) {
            // Sable internals missing or changed: no carrier, never a crash.
            RCConfig.LOGGER.warn("[redstonecircuit] carrier lookup at {} failed: {}",
                    worldPos.toShortString(), linkError.toString());
        }
        return null;
    }

    @Override
    public java.util.List<CarrierId> carriersAt(ServerLevel level, BlockPos worldPos) {
        // This returns every overlapping sub-level, not just the first. Null inputs and failures
        // both answer an empty list, never null.
        if (!PhysicsCompat.sableLoaded() || level == null || worldPos == null) return java.util.List.of();
        try {
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null) return java.util.List.of();
            java.util.List<CarrierId> out = new java.util.ArrayList<>(2);
            for (SubLevel sub : container.getAllSubLevels()) {
                if (sub == null || sub.isRemoved() || sub.boundingBox() == null || sub.getPlot() == null) continue;
                if (sub.boundingBox().contains(worldPos.getX() + 0.5, worldPos.getY() + 0.5, worldPos.getZ() + 0.5)) {
                    out.add(CarrierId.subLevel(sub.getUniqueId()));
                }
            }
            return out;
        } catch (RuntimeException | LinkageError linkError) {
            RCConfig.LOGGER.warn("[redstonecircuit] carrier list at {} failed: {}",
                    worldPos.toShortString(), linkError.toString());
            return java.util.List.of();
        }
    }

    @Override
    @Nullable
    public CarrierId plotOwnerAt(ServerLevel level, BlockPos levelPos) {
        // Unlike carrierAt, the integer position is tested against the plot's own bounds rather
        // than the sub-level's world bounding box. The first matching sub-level wins.
        if (!PhysicsCompat.sableLoaded() || level == null || levelPos == null) return null;
        try {
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null) return null;
            for (SubLevel sub : container.getAllSubLevels()) {
                if (sub == null || sub.isRemoved()) continue;
                LevelPlot plot = sub.getPlot();
                BoundingBox3ic bounds = plot == null ? null : plot.getBoundingBox();
                if (bounds != null && bounds.contains(levelPos.getX(), levelPos.getY(), levelPos.getZ())) {
                    return CarrierId.subLevel(sub.getUniqueId());
                }
            }
        } catch (RuntimeException | LinkageError linkError) {
            RCConfig.LOGGER.warn("[redstonecircuit] plot owner lookup at {} failed: {}",
                    levelPos.toShortString(), linkError.toString());
        }
        return null;
    }

    // --- The provisional Create identity --------------------------------

    private static final class Provisional {
        /**
         * The id, anchor and block count are fixed when the record is made. The entity is
         * overwritten on every lookup through recordOf.
         */
        private final CarrierId id;
        private final BlockPos anchor;
        private final int blockCount;
        @Nullable private volatile AbstractContraptionEntity entity;

        Provisional(CarrierId id, @Nullable BlockPos anchor, int blockCount,
                    @Nullable AbstractContraptionEntity entity) {
            this.id = id; this.anchor = anchor; this.blockCount = blockCount; this.entity = entity;
        }
    }

    /** Provisional records keyed by contraption identity; cleared once the limit is reached. */
    private static final Map<Contraption, Provisional> PROVISIONALS = new IdentityHashMap<>();
    /**
     * This counter is never reset, not even by clear, so every new record gets a fresh serial. Two
     * contraptions with the same identity hash and anchor therefore still differ in the first
     * input.
     */
    private static long provisionalSerial;
    /**
     * Once this many records exist, all of them are dropped at once. Ids handed out earlier then
     * stop resolving, and entityFor answers null for them.
     */
    private static final int PROVISIONAL_LIMIT = 64;

    /** The entity {@code contraption} is attached to, or null. */
    @Nullable
    static AbstractContraptionEntity entityOf(Contraption contraption) {
        return contraption == null ? null : contraption.entity;
    }

    /**
     * The provisional carrier for {@code contraption}; the same instance always yields the same
     * id while its record is held. The id is derived from a running serial, the identity hash
     * and the anchor.
     */
    static CarrierId provisionalFor(Contraption contraption) {
        // Keys compare by reference, so two distinct but equal contraptions get separate ids.
        // After a clear or forget, the same contraption gets a new id.
        Provisional existing = PROVISIONALS.get(contraption);
        if (existing != null) return existing.id;
        // The map is cleared before the insert, so it never holds more than the limit.
        if (PROVISIONALS.size() >= PROVISIONAL_LIMIT) PROVISIONALS.clear();
        BlockPos anchor = contraption.anchor;
        // A contraption with a null block map is recorded with a block count of 0.
        int blockCount = contraption.getBlocks() == null ? 0 : contraption.getBlocks().size();
        UUID uuid = CarrierIdentity.provisional(
                ++provisionalSerial,
                System.identityHashCode(contraption),
                anchor == null ? 0 : anchor.getX(),
                anchor == null ? 0 : anchor.getY(),
                anchor == null ? 0 : anchor.getZ());
        CarrierId id = CarrierId.contraption(uuid);
        // The entity may still be null here if the contraption isn't attached yet. recordOf
        // refreshes it later.
        Provisional record = new Provisional(id, anchor, blockCount, contraption.entity);
        PROVISIONALS.put(contraption, record);
        return id;
    }

    /** The entity uuid a provisional carrier resolves to, or null. */
    @Nullable
    static UUID entityFor(CarrierId provisional) {
        Provisional record = recordOf(provisional);
        if (record == null) return null;
        return record.entity == null ? null : record.entity.getUUID();
    }

    /** Drops the provisional record for {@code provisional}. */
    static void forgetProvisional(CarrierId provisional) {
        if (provisional == null) return;
        // The map is keyed by contraption, not id, so every record is scanned.
        PROVISIONALS.values().removeIf(record -> record.id.equals(provisional));
    }

    static boolean hasProvisional(Contraption contraption) {
        return contraption != null && PROVISIONALS.containsKey(contraption);
    }

    /** Drops every provisional record. */
    static void clearProvisional() {
        PROVISIONALS.clear();
    }

    static int provisionalCount() {
        return PROVISIONALS.size();
    }

    static String describeProvisional(CarrierId provisional) {
        Provisional record = recordOf(provisional);
        if (record == null) return "(unknown provisional identity)";
        return "anchor=" + (record.anchor == null ? "?" : record.anchor.toShortString())
                + " blocks=" + record.blockCount
                + " entity=" + (record.entity == null ? "absent" : record.entity.getUUID());
    }

    /** Finds the record for a provisional id by scanning the records. */
    @Nullable
    private static Provisional recordOf(CarrierId provisional) {
        // This is a linear scan over at most 64 records. Each hit re-reads the contraption's
        // entity, so the answer follows later attachment or detachment.
        if (provisional == null) return null;
        for (java.util.Map.Entry<Contraption, Provisional> entry : PROVISIONALS.entrySet()) {
            if (entry.getValue().id.equals(provisional)) {
                Provisional record = entry.getValue();
                record.entity = entry.getKey().entity; // refresh from the contraption
                return record;
            }
        }
        return null;
    }

    // --- Positions ------------------------------------------------------------------------

    /** The live world position of local cell {@code localPos} on this (running) assembly, or null. */
    @Nullable
    static Vec3 worldOf(AbstractContraptionEntity entity, BlockPos localPos) {
        // The cell centre is transformed at partialTicks 0. For example, local (1, 2, 3) is
        // transformed from (1.5, 2.5, 3.5).
        return (entity == null || localPos == null) ? null
                : entity.toGlobalVector(Vec3.atCenterOf(localPos), 0f);
    }

}
