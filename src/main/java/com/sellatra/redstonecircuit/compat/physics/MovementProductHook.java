/*
 * Makes a placed structure block movable on Create contraptions and attaches a movement behaviour
 * that follows the block's plot while it travels. install registers both parts once. When the
 * contraption starts moving, the start hook marks the plot as travelling in the pocket dimension's
 * space. Each tick, the tick hook rebuilds the block entity from the captured data and runs a
 * carried tick, using a frame that reads signals from the other captured blocks. When the
 * contraption stops, the stop hook drops the per-contraption caches and points the plot at the
 * landing position. Per-contraption state lives in identity-keyed maps and sets shared by these
 * hooks, and their failures are caught and logged rather than thrown.
 */
package com.sellatra.redstonecircuit.compat.physics;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.RCRegistry;
import com.sellatra.redstonecircuit.block.StructureBlockEntity;
import com.sellatra.redstonecircuit.carrier.CarrierPose;
import com.sellatra.redstonecircuit.carrier.CarrierStore;
import com.sellatra.redstonecircuit.carrier.ProductFrame;
import com.sellatra.redstonecircuit.structure.pocket.PocketDimension;
import com.sellatra.redstonecircuit.structure.pocket.PocketSpace;
import com.simibubi.create.api.behaviour.movement.MovementBehaviour;
import com.simibubi.create.api.contraption.ContraptionMovementSetting;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;
import com.simibubi.create.content.contraptions.render.ContraptionMatrices;
import com.simibubi.create.foundation.virtualWorld.VirtualRenderWorld;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.jetbrains.annotations.Nullable;

/** Registers the carrier-side behaviour of a PLACED structure block when it rides a Create contraption. */
final class MovementProductHook {

    /**
     * The class holds only static state and is never instantiated.
     */
    private MovementProductHook() {}

    /** Idempotent. */
    static void install() {
        // installed is set before either registration runs, so a failed registration is not tried
        // again on a later call.
        if (installed) {
            return;
        }
        installed = true;
        try {
            // 1. Movable, so a contraption can carry the block.
            ContraptionMovementSetting.REGISTRY.register(
                    RCRegistry.STRUCTURE.get(),
                    (Supplier<ContraptionMovementSetting>) () -> ContraptionMovementSetting.MOVABLE);
            // 2. Behaviour, so the carried block is ticked and its plot is tracked while it travels.
            MovementBehaviour.REGISTRY.register(RCRegistry.STRUCTURE.get(), HOOK);
            // usable becomes true only after both registrations return. If the first succeeds and
            // the second throws, the block stays registered as movable but installed() reports
            // false.
            usable = true;
            RCConfig.LOGGER.info("[redstonecircuit] placed structure blocks are movable on contraptions "
                    + "(ContraptionMovementSetting=MOVABLE) and their plots are protected while they travel");
        } catch (RuntimeException | LinkageError failed) {
            RCConfig.LOGGER.warn("[redstonecircuit] a placed structure block cannot ride a contraption: {}",
                    failed.toString());
        }
    }

    /**
     * Reports whether registration succeeded, not whether install was called, because it reads
     * usable rather than the field named installed.
     */
    static boolean installed() {
        return usable;
    }

    /**
     * Set on the first install call, whatever the outcome.
     */
    private static boolean installed;
    /**
     * True only once both registry calls have completed without throwing.
     */
    private static boolean usable;

    /** Carrier behaviour for a PLACED, carried structure block. */
    private static final MovementBehaviour HOOK = new MovementBehaviour() {
        // Each hook forwards to a static method so that all three share the static caches and log
        // sets below.
        @Override
        public void startMoving(MovementContext context) {
            onStartMoving(context);
        }

        @Override
        public void stopMoving(MovementContext context) {
            onStopMoving(context);
        }

        @Override
        public void tick(MovementContext context) {
            onTick(context);
        }

        // Nothing extra is drawn for the carried block.
        @Override
        public void renderInContraption(MovementContext context, VirtualRenderWorld renderWorld,
                ContraptionMatrices matrices, MultiBufferSource buffer) {}
    };

    /**
     * Runs at pickup. It reads the block entity the level holds at the captured world position,
     * and a block that is not a product returns early without touching the pocket dimension.
     */
    private static void onStartMoving(MovementContext context) {
        try {
            ServerLevel level = MovementHostHook.serverLevel(context);
            BlockPos worldPos = MovementHostHook.statePos(context);
            if (level == null || worldPos == null) {
                return;
            }
            ProductPlot found = productAt(level, worldPos);
            if (found == null) {
                return;
            }
            ServerLevel pocket = PocketDimension.of(level.getServer());
            if (pocket == null) {
                return;
            }
            // The travelling note is keyed by source dimension, world position and the current
            // game time; its boolean result is only logged.
            boolean marked = PocketSpace.of(pocket).noteTravelling(
                    level.dimension(), worldPos, level.getGameTime());
            RCConfig.LOGGER.info("[redstonecircuit] carrier pickup product local={} worldPos={} plot={} protected={} - "
                    + "a contraption is carrying a placed structure",
                    context.localPos == null ? "?" : context.localPos.toShortString(),
                    worldPos.toShortString(), found.plot, marked);
        } catch (RuntimeException | LinkageError failed) {
            // Any failure is reported through diag and never escapes into Create's movement code.
            diag("startMoving", context, failed);
        }
    }

    private static void onStopMoving(MovementContext context) {
        try {
            // The contraption is done moving, so its rebuilt instance and its log state are dropped.
            CARRIED.remove(context.contraption);
            TICKED.remove(context.contraption);
            // The caches are cleared before these checks, so they are dropped even when the
            // landing position holds no product.
            ServerLevel level = MovementHostHook.serverLevel(context);
            BlockPos worldPos = MovementHostHook.statePos(context);
            if (level == null || worldPos == null) {
                return;
            }
            // The plot index and structure id are read again, this time at the landing position,
            // and then handed to reown.
            ProductPlot found = productAt(level, worldPos);
            if (found == null) {
                return;
            }
            ServerLevel pocket = PocketDimension.of(level.getServer());
            if (pocket == null) {
                return;
            }
            // Points the plot at the block's new world position.
            boolean moved = PocketSpace.of(pocket).reown(found.plot, level.dimension(), worldPos, found.structure);
            RCConfig.LOGGER.info("[redstonecircuit] carrier landing product local={} worldPos={} plot={} reowned={}",
                    context.localPos == null ? "?" : context.localPos.toShortString(),
                    worldPos.toShortString(), found.plot, moved);
        } catch (RuntimeException | LinkageError failed) {
            diag("stopMoving", context, failed);
        }
    }

    /** One rebuilt block entity per carried block, grouped by contraption identity. */
    private static final Map<Contraption, Map<BlockPos, Carried>> CARRIED = new IdentityHashMap<>();

    /** The local position and data hash an instance was rebuilt from, and the instance itself. */
    private record Carried(BlockPos localPos, int dataStamp, StructureBlockEntity product) {}

    /**
     * Checks run in a fixed order. Except for the inactive store and the sub-level case, each
     * failed check logs its reason through note, once per contraption.
     */
    private static void onTick(MovementContext context) {
        try {
            // Nothing to do while the carrier store is inactive.
            if (!CarrierStore.isActive()) {
                return;
            }
            ServerLevel level = MovementHostHook.serverLevel(context);
            Contraption contraption = context.contraption;
            AbstractContraptionEntity entity = CarrierResolver.entityOf(contraption);
            if (level == null || contraption == null || entity == null || context.localPos == null) {
                note(context, "no level, no contraption, no entity or no local coordinate "
                        + "(level=" + (level != null) + " contraption=" + (contraption != null)
                        + " entity=" + (entity != null) + ")");
                return;
            }
            // Sub-level backed contraptions are not ticked by this path.
            if (CarrierResolver.isSubLevelBacked(entity.getUUID())) {
                return;
            }
            ServerLevel pocket = PocketDimension.of(level.getServer());
            if (pocket == null) {
                note(context, "the pocket dimension is not loaded, so there is no plot to inject into");
                return;
            }
            // On most ticks this returns a cached instance; it rebuilds only when the captured
            // data's hash changes.
            StructureBlockEntity product = productOf(contraption, context, level);
            if (product == null) {
                note(context, "its captured block entity data could not be read "
                        + "(present=" + (context.blockEntityData != null) + ")");
                return;
            }
            CarrierPose pose = CarrierResolver.poseOf(entity);
            if (pose == null) {
                note(context, "the contraption's pose could not be read, so the structure's faces cannot be "
                        + "asked where it is drawn");
                return;
            }
            // noteTicked runs only after every check has passed, so TICKED holds only contraptions
            // that reached a carried tick.
            noteTicked(contraption, entity, context);
            // The signal lookup closes over the contraption and the level, so a neighbour is
            // resolved among the contraption's captured blocks by local position, not among world
            // blocks.
            ProductFrame frame =
                    ProductFrame.of(pose, (neighbour, side) -> carriedSignal(contraption, level, neighbour, side));
            // The tick is given the contraption-local position, not a world position; the frame
            // supplies the pose.
            StructureBlockEntity.carriedTick(level, pocket, product, frame, context.localPos);
        } catch (RuntimeException | LinkageError failed) {
            // Failures while ticking are only reported with debug logging on.
            if (RCConfig.debugLog()) {
                diag("tick", context, failed);
            }
        }
    }

    /**
     * The signal a block captured in the contraption offers at a contraption-local position. A position with no
     * captured block, or one whose signal cannot be read, gives 0.
     */
    private static int carriedSignal(Contraption contraption, ServerLevel level, BlockPos localNeighbour,
                                     Direction localFace) {
        // Example: a captured state that reports a weak signal of 0 and a direct signal of 15 on
        // that face yields 15.
        try {
            Map<BlockPos, StructureTemplate.StructureBlockInfo> blocks = contraption.getBlocks();
            // A missing block map is treated the same as a missing entry and gives 0.
            StructureTemplate.StructureBlockInfo info = blocks == null ? null : blocks.get(localNeighbour);
            if (info == null) {
                return 0;
            }
            BlockState state = info.state();
            // Both views, the stronger wins.
            return Math.max(state.getSignal(level, localNeighbour, localFace),
                    state.getDirectSignal(level, localNeighbour, localFace));
        } catch (RuntimeException | LinkageError unreadable) {
            // Any failure while reading a state's signal counts as no signal.
            return 0;
        }
    }

    /** Logs once per contraption why a carried structure is NOT ticked. */
    private static void note(MovementContext context, String reason) {
        // Nothing is logged without a server level. Because NOTED.add fails after the first call,
        // later reasons for the same contraption are dropped even when they differ.
        Contraption contraption = context.contraption;
        if (MovementHostHook.serverLevel(context) == null) {
            return;
        }
        if (contraption != null && NOTED.add(contraption)) {
            RCConfig.LOGGER.info(
                    "[redstonecircuit] carried structure at contraption local={} is NOT ticked: {}",
                    context.localPos == null ? "?" : context.localPos.toShortString(), reason);
        }
    }

    /**
     * Compares contraptions by identity, not equals, so each contraption instance is logged once.
     */
    private static final Set<Contraption> NOTED = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Logs once per contraption that a carried structure is ticked by this path. */
    private static void noteTicked(Contraption contraption, AbstractContraptionEntity entity, MovementContext context) {
        // add returns false for a contraption already logged, which keeps this to one line per
        // contraption until onStopMoving clears it.
        if (!TICKED.add(contraption)) {
            return;
        }
        RCConfig.LOGGER.info(
                "[redstonecircuit] carried structure local={} is ticked by the CREATE path "
                        + "(carrier uuid={} subLevelBacked={} sableLoaded={})",
                context.localPos == null ? "?" : context.localPos.toShortString(),
                entity.getUUID(), CarrierResolver.isSubLevelBacked(entity.getUUID()), PhysicsCompat.sableLoaded());
    }

    /**
     * Entries are removed in onStopMoving, so a contraption that moves again is logged again.
     */
    private static final Set<Contraption> TICKED = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * The block entity rebuilt from the contraption's captured data. The cached instance is reused while the
     * local position and the data hash stay the same; {@code null} when there is no data or it cannot be loaded.
     */
    @Nullable
    private static StructureBlockEntity productOf(Contraption contraption, MovementContext context, ServerLevel level) {
        // Example: the first tick at local (0,1,0) builds an instance and caches it with hash h.
        // Later ticks whose data still hashes to h reuse it, and a different hash builds a new
        // instance that replaces the entry.
        CompoundTag data = context.blockEntityData;
        if (data == null) {
            return null;
        }
        int stamp = data.hashCode();
        // The per-contraption map is created even when the load below then fails.
        Map<BlockPos, Carried> byPos = CARRIED.computeIfAbsent(contraption, c -> new HashMap<>());
        Carried cached = byPos.get(context.localPos);
        if (cached != null && cached.dataStamp() == stamp) {
            return cached.product();
        }
        try {
            // The instance is built at the contraption-local position, bound to the server level,
            // then filled from the captured tag using the level's registries.
            StructureBlockEntity product = new StructureBlockEntity(context.localPos, context.state);
            product.setLevel(level);
            product.loadWithComponents(data, level.registryAccess());
            byPos.put(context.localPos, new Carried(context.localPos, stamp, product));
            return product;
        } catch (RuntimeException | LinkageError unreadable) {
            // A failed load is not cached, so it is tried again on the next tick.
            return null;
        }
    }

    /** Which plot a placed block works over, or {@code null} if it is no product. */
    @Nullable
    private static ProductPlot productAt(ServerLevel level, BlockPos pos) {
        // A plot index below zero marks a structure block that has no plot, and such a block is
        // not treated as a product.
        if (level.getBlockEntity(pos) instanceof StructureBlockEntity product && product.plotIndex() >= 0) {
            return new ProductPlot(product.plotIndex(), product.structureId());
        }
        return null;
    }

    /**
     * Carries the plot index and structure id that reown needs at landing.
     */
    private record ProductPlot(int plot, UUID structure) {}

    /**
     * Logged at warn level. The tick path reaches this only when debug logging is on.
     */
    private static void diag(String event, MovementContext context, Throwable failed) {
        RCConfig.LOGGER.warn("[redstonecircuit] product carrier {} at {} failed: {}",
                event, context.localPos == null ? "?" : context.localPos.toShortString(), failed.toString());
    }
}
