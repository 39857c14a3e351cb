package com.sellatra.redstonecircuit.compat.physics;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.block.SyncTorchBlock;
import com.sellatra.redstonecircuit.carrier.CarriedHostIndex;
import com.sellatra.redstonecircuit.carrier.CarriedSyncTorches;
import com.sellatra.redstonecircuit.carrier.CarrierId;
import com.sellatra.redstonecircuit.carrier.CarrierIdentity;
import com.sellatra.redstonecircuit.carrier.CarrierKind;
import com.sellatra.redstonecircuit.carrier.CarrierPose;
import com.sellatra.redstonecircuit.carrier.CarrierStore;
import com.sellatra.redstonecircuit.carrier.CarrierTrace;
import com.sellatra.redstonecircuit.data.InnerRedstoneNode;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.network.HostSync;
import com.simibubi.create.api.behaviour.movement.MovementBehaviour;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Lets a redstonecircuit carrier take a host's inner components along with a
 * <b>Create contraption</b>.
 *
 * <ul>
 *   <li>{@code startMoving}: the host's components are claimed by a carrier;</li>
 *   <li>{@code tick}: the carrier's solve runs while the host is part of the
 *       contraption;</li>
 *   <li>{@code stopMoving}: the components are released where the host lands.</li>
 * </ul>
 *
 * <p>A standing 同步火把 is not a component: its channel number travels in
 * {@link CarriedSyncTorches} instead. A contraption that the Sable backend owns
 * as a sub-level is left to that path entirely.</p>
 *
 * <h2>Registration, without overwriting another mod</h2>
 *
 * <p>{@code MovementBehaviour.REGISTRY} lets whoever registers last for a block
 * overwrite the behaviour. We therefore register only when no behaviour is
 * there yet.</p>
 *
 * <p>The body of every callback runs in a {@code try/catch} that logs and
 * returns, so a carrier fault never breaks Create's movement.</p>
 */
final class MovementHostHook {

    /**
     * All three callbacks delegate to methods with their own try/catch, so no fault reaches
     * Create's movement code.
     */
    private static final MovementBehaviour HOOK = new MovementBehaviour() {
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
    };

    /** Blocks already offered to the hook; removed again only when registration throws. */
    private static final Set<Block> REGISTERED = new HashSet<>();

    /**
     * Whether each contraption had an entity when the identity dump first saw it.
     * Held by reference in an {@link IdentityHashMap}, so this is a map of
     * contraption objects, not of equal ones.
     */
    private static final Map<Contraption, Boolean> ENTITY_SEEN = new IdentityHashMap<>();

    private MovementHostHook() {}

    /**
     * Register the carrier movement hook for {@code block} — <b>only</b> when no
     * behaviour is already registered for it, so another mod's is never
     * overwritten. Each block is offered once; a registration that throws can be
     * retried.
     */
    static void register(Block block) {
        // A block offered before, whether hooked or refused, is never checked again. Only a
        // registration that threw is removed below, so it can be retried.
        if (block == null || !REGISTERED.add(block)) return;
        try {
            MovementBehaviour existing = MovementBehaviour.REGISTRY.get(block.defaultBlockState());
            if (existing != null) {
                // Unlike the tool hook, a refusal here is only logged and not recorded in a
                // ledger.
                RCConfig.LOGGER.info("[redstonecircuit] not hooking {}: another MovementBehaviour is already "
                        + "registered for it, so components inside it will not travel",
                        block.builtInRegistryHolder().key().location());
                return;
            }
            MovementBehaviour.REGISTRY.register(block, HOOK);
            RCConfig.LOGGER.info("[redstonecircuit] registered MovementBehaviour for {} (first block of this "
                    + "type to hold a component)",
                    block.builtInRegistryHolder().key().location());
        } catch (RuntimeException | LinkageError t) {
            REGISTERED.remove(block);
            RCConfig.LOGGER.warn("[redstonecircuit] could not register MovementBehaviour for {}: {}",
                    block, t.toString());
        }
    }

    /** Blocks offered to the hook so far, hooked or refused. */
    static int registeredCount() { return REGISTERED.size(); }

    /** The host is being assembled: move its components under the carrier. */
    private static void onStartMoving(MovementContext context) {
        try {
            // With the carrier store inactive nothing is touched, not even the identity dump,
            // since this check comes first.
            if (!CarrierStore.isActive()) return;
            ServerLevel world = serverLevel(context);
            Contraption contraption = context.contraption;
            AbstractContraptionEntity entity = CarrierResolver.entityOf(contraption);

            // Runs before any early return, so the first callback to see a contraption describes
            // it even when nothing is carried.
            oneShotContext("startMoving", context, entity);

            // A standing 同步火把 is not a component: its channel number is filed in
            // the carrier layer instead (see CarriedSyncTorches). The check is made
            // on the block, because a torch never holds a component.
            BlockPos worldPos = statePos(context);
            // This test must come before the emptiness check. A torch never holds a component, so
            // otherwise it would return there as an empty block and its channel would never be
            // filed.
            if (isSyncTorch(context)) {
                claimSyncTorch(world, context, entity, worldPos);
                return;
            }

            // A host with nothing in it is only counted, not carried.
            InnerRedstoneNode here = world == null || worldPos == null
                    ? null : InnerRedstoneStore.get(world).get(worldPos);
            boolean anything = here != null && !here.isEmpty();
            if (!anything) {
                if (world != null) CarrierTrace.noteEmptyBlock(world.dimension());
                // Only traced with both debug logging and carrier tracing on.
                if (RCConfig.debugLog() && RCConfig.traceCarrier())
                    diag("startMoving", context, "no component inside; nothing to carry");
                return;
            }

            if (world == null) { diag("startMoving", context, "component found but the context has no server level"); return; }
            if (contraption == null) { diag("startMoving", context, "component found but the context has no contraption"); return; }
            if (worldPos == null) { diag("startMoving", context, "component found but there is no anchor to work the original position out from"); return; }

            // Sable owns a contraption it backs as a sub-level under the same UUID;
            // claiming it here too would make two claims for one host.
            if (defersToSable("startMoving", context, entity)) return;

            // Without an entity yet, the claim is filed under a provisional id.
            CarrierId provisional = entity == null ? CarrierResolver.provisionalFor(contraption) : null;
            // Exactly one of the entity UUID and the provisional id is passed: the UUID when the
            // entity exists, the provisional id otherwise.
            CarrierStore.startMoving(world, entity == null ? null : entity.getUUID(),
                    provisional, CarrierKind.CONTRAPTION, context.localPos, worldPos);
            // With no entity, the pose can only come from what the store holds under the
            // provisional id.
            CarrierPose pose = entity == null ? CarrierStore.poseOf(world, provisional) : CarrierResolver.poseOf(entity);
            RCConfig.LOGGER.info("[redstonecircuit] carrier pickup contraption local={} statePos={} anchor={} worldState={} entity={} identity={} pose={}",
                    context.localPos.toShortString(),
                    worldPos.toShortString(),
                    anchor(context) == null ? "?" : anchor(context).toShortString(),
                    worldState(context, worldPos),
                    entity == null ? "absent (provisional claim)" : entity.getUUID().toString(),
                    entity == null ? "provisional" : "entity",
                    pose == null ? "?" : pose.describe());
        } catch (RuntimeException | LinkageError t) {
            diag("startMoving", context, "failed: " + t);
        }
    }

    /** The host is being laid back down: commit its components at the landing spot. */
    private static void onStopMoving(MovementContext context) {
        try {
            if (!CarrierStore.isActive()) return;
            ServerLevel world = serverLevel(context);
            Contraption contraption = context.contraption;
            AbstractContraptionEntity entity = CarrierResolver.entityOf(contraption);

            oneShotContext("stopMoving", context, entity);

            // The release is keyed by the local position, so without it there is nothing to
            // release.
            if (context.localPos == null) { diag("stopMoving", context, "no local position"); return; }
            if (world == null) { diag("stopMoving", context, "no server level"); return; }
            // Same stand-down as on pickup: the Sable path releases this host.
            if (defersToSable("stopMoving", context, entity)) return;
            UUID entityUuid = entity == null ? null : entity.getUUID();
            // Hand a provisional claim over to the entity's real id before releasing it.
            CarrierId provisional = contraption == null ? null
                    : CarrierResolver.hasProvisional(contraption) ? CarrierResolver.provisionalFor(contraption)
                    : (entityUuid == null ? CarrierResolver.provisionalFor(contraption) : null);
            // The hand-over needs both ids. With only a provisional id, the release below runs
            // under that id.
            if (provisional != null && entityUuid != null) {
                CarrierStore.reconcile(world, provisional, entityUuid, CarrierIdentity.Phase.PROVISIONAL);
                // Sync torch channels filed under the provisional id follow the claim.
                CarriedSyncTorches.rekey(provisional, CarrierId.contraption(entityUuid));
            }

            // A 同步火把 lands by putting its channel back, not by releasing a component.
            if (isSyncTorch(context)) {
                // Runs after the rekey above, so when an entity exists its channels are looked up
                // under the entity's id.
                handBackSyncTorch(world, context, entity, entityUuid, provisional);
                return;
            }

            // The components go back where the host's block stands, or to the local
            // position when that cannot be worked out.
            BlockPos worldBlock = statePos(context);
            CarriedHostIndex.ReleaseOutcome outcome = CarrierStore.stopMovingOrDefer(
                    world, entityUuid, provisional, CarrierKind.CONTRAPTION, context.localPos,
                    worldBlock == null ? context.localPos : worldBlock);
            // UNKNOWN_CARRIER means the store deferred the release instead of committing it.
            boolean deferred = outcome.status() == CarriedHostIndex.ReleaseStatus.UNKNOWN_CARRIER;
            // A deferred release keeps its provisional id registered. The id is forgotten only
            // once the store has dealt with the claim.
            if (provisional != null && outcome.status() != CarriedHostIndex.ReleaseStatus.UNKNOWN_CARRIER) {
                CarrierResolver.forgetProvisional(provisional);
            }
            RCConfig.LOGGER.info("[redstonecircuit] carrier stopMoving contraption local={} statePos={} anchor={} "
                    + "worldState={} entity={} provisional={} deferred={} outcome={}",
                    context.localPos.toShortString(),
                    statePos(context) == null ? "?" : statePos(context).toShortString(),
                    anchor(context) == null ? "?" : anchor(context).toShortString(),
                    statePos(context) == null ? "?" : worldState(context, statePos(context)),
                    entityUuid == null ? "absent" : entityUuid.toString(),
                    provisional == null ? "-" : provisional.shortId(),
                    deferred, outcome.describe());
        } catch (RuntimeException | LinkageError t) {
            diag("stopMoving", context, "failed: " + t);
        }
    }

    /**
     * The contraptions already logged as deferring to a sub-level, by
     * reference, so the notice appears once per contraption.
     */
    private static final Set<Contraption> DEFERRED =
            Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Whether the Sable backend owns this host as a sub-level under the same
     * UUID, in which case this callback stands down for it entirely: no claim,
     * no solve, no release. Logged once per contraption.
     */
    private static boolean defersToSable(String event, MovementContext context,
            @Nullable AbstractContraptionEntity entity) {
        // Only a contraption with an entity can be sub-level backed here, so a claim under a
        // provisional id never defers.
        if (entity == null || !CarrierResolver.isSubLevelBacked(entity.getUUID())) return false;
        Contraption contraption = context.contraption;
        // With no contraption nothing is logged, yet the callback still stands down.
        if (contraption != null && DEFERRED.add(contraption))
            RCConfig.LOGGER.info("[redstonecircuit] carrier {} contraption local={}: this contraption entity {} is "
                    + "a SABLE SUB-LEVEL under the same UUID, so the Create path stands down (no "
                    + "claim, no solve, no release) and the Sable path owns the structure. Two claims "
                    + "for one host is what made the component stay behind",
                    event,
                    context.localPos == null ? "?" : context.localPos.toShortString(), entity.getUUID());
        return true;
    }

    /** Is this block one of our 同步火把? Decided by the block, because a torch is never a component. */
    private static boolean isSyncTorch(MovementContext context) {
        BlockState state = context.state;
        return state != null && state.getBlock() instanceof SyncTorchBlock;
    }

    /**
     * Pick a standing 同步火把 up: take its channel out of the level and file it in
     * the carrier layer under the carrier that now owns it.
     */
    private static void claimSyncTorch(@Nullable ServerLevel world, MovementContext context,
            @Nullable AbstractContraptionEntity entity, @Nullable BlockPos worldPos) {
        // Same stand-down as the component path.
        if (defersToSable("startMoving", context, entity)) return;
        // capture below records both the local and the world position, so all four values are
        // required.
        if (world == null || context.contraption == null || context.localPos == null || worldPos == null) {
            diag("startMoving", context, "a 同步火把 is riding but this callback cannot name"
                    + " its two coordinates (level=" + (world != null)
                    + " contraption=" + (context.contraption != null) + " localPos="
                    + (context.localPos != null) + " statePos=" + (worldPos != null) + ")");
            return;
        }
        // Without an entity, the torch is filed under a provisional id.
        CarrierId carrier = entity != null ? CarrierId.contraption(entity.getUUID())
                : CarrierResolver.provisionalFor(context.contraption);
        // This return comes before anything is taken, so the torch's channel stays where it was in
        // the level store.
        if (carrier == null) {
            diag("startMoving", context, "a 同步火把 is riding but no carrier identity can be had for it");
            return;
        }
        // The channel comes from the carrier layer if it already holds it, else
        // from the level store, else it is channel 0.
        InnerRedstoneStore store = InnerRedstoneStore.get(world);
        CarriedSyncTorches.Capture lifted = CarriedSyncTorches.take(world, worldPos);
        int channel; byte inputs;
        if (lifted != null) { channel = lifted.channel(); inputs = lifted.inputs(); }
        else if (store.hasSyncTorch(worldPos)) { channel = store.syncTorchChannelAt(worldPos); inputs = store.syncTorchInputsAt(worldPos); }
        else { channel = 0; inputs = 0; }
        // The instanceof check limits getValue to states that have LIT; getValue throws for a
        // state without the property.
        boolean lit = context.state != null && context.state.getBlock() instanceof SyncTorchBlock
                && context.state.getValue(SyncTorchBlock.LIT);
        // Captured before removal from the level store, so the channel is already filed when it
        // leaves the store.
        CarriedSyncTorches.capture(carrier, context.localPos, worldPos, channel, inputs, lit);
        // The torch leaves the level store; clients get the changed sync groups.
        store.removeSyncTorch(worldPos);
        // Broadcast after the removal, so clients receive the groups without this torch.
        HostSync.broadcastSyncGroups(world);
        RCConfig.LOGGER.info("[redstonecircuit] carrier pickup contraption local={} statePos={} channel={} - a "
                + "STANDING 同步火把 is riding (no slot, so its number is filed in the carrier layer under {})",
                context.localPos.toShortString(), worldPos.toShortString(),
                channel, carrier.shortId());
    }

    /**
     * The 同步火把 came down: put its channel back at the landing position that
     * {@link CarrierStore#landingFor} gives for the entity's pose.
     */
    private static void handBackSyncTorch(ServerLevel world, MovementContext context,
            @Nullable AbstractContraptionEntity entity, @Nullable UUID entityUuid,
            @Nullable CarrierId provisional) {
        // The entity's id if there is one, else the provisional one.
        CarrierId carrier = entityUuid != null ? CarrierId.contraption(entityUuid) : provisional;
        // Without either id there is nowhere to look the channels up, so nothing is handed back.
        if (carrier == null) {
            diag("stopMoving", context, "a 同步火把 came down with no identity to hand it back under");
            return;
        }
        CarrierPose pose = entity == null ? null : CarrierResolver.poseOf(entity);
        int handed = CarriedSyncTorches.handBack(world, carrier, CarrierStore.landingFor(pose));
        // The provisional id is forgotten whatever handBack returned, including zero torches
        // handed back.
        if (provisional != null) CarrierResolver.forgetProvisional(provisional);
        RCConfig.LOGGER.info("[redstonecircuit] carrier landing contraption local={} statePos={} syncTorches={} "
                + "(channel written back at the landing position, {} )",
                context.localPos == null ? "?" : context.localPos.toShortString(),
                statePos(context) == null ? "?" : statePos(context).toShortString(),
                handed, carrier.shortId());
    }

    /**
     * A movement step passed with the host still assembled: settle the carrier's
     * identity and run its solve.
     */
    private static void onTick(MovementContext context) {
        try {
            if (!CarrierStore.isActive()) return;
            ServerLevel world = serverLevel(context);
            Contraption contraption = context.contraption;
            AbstractContraptionEntity entity = CarrierResolver.entityOf(contraption);

            oneShotContext("tick", context, entity);

            // Without a server level or a contraption there is no carrier to solve. This returns
            // without logging, unlike the other two callbacks.
            if (world == null || contraption == null) return;
            // The sub-level owns this host: solving it here as well would run it twice.
            if (defersToSable("tick", context, entity)) return;

            CarrierId carrier;
            if (entity != null) {
                // A provisional id can only be superseded once the entity exists.
                if (CarrierResolver.hasProvisional(contraption)) {
                    CarrierId provisional = CarrierResolver.provisionalFor(contraption);
                    // Reconciled before the solve below, so tickHost runs under the entity's id on
                    // the same tick the entity appears.
                    CarrierStore.reconcile(world, provisional, entity.getUUID(), CarrierIdentity.Phase.PROVISIONAL);
                    // Sync torch channels follow the claim to the real id.
                    CarriedSyncTorches.rekey(provisional, CarrierId.contraption(entity.getUUID()));
                }
                carrier = CarrierId.contraption(entity.getUUID());
            } else {
                // Until the entity exists, the solve runs under the provisional id.
                carrier = CarrierResolver.provisionalFor(contraption);
            }

            // Carrier solving can be switched off in the config.
            if (!RCConfig.carrierSolveEnabled()) return;
            // The identity hand-over above still runs with solving switched off, because the
            // config check comes after it.
            CarrierStore.tickHost(world, carrier);
        } catch (RuntimeException | LinkageError t) {
            // A fault in the carried path must not flood the log at the per-tick rate.
            if (RCConfig.debugLog()) diag("tick", context, "failed: " + t);
        }
    }

    /** The server level the event runs in, or null when it is not a server level. */
    static ServerLevel serverLevel(MovementContext context) {
        Level w = context.world;
        // A client-side context yields null, and the callbacks then skip the claim, solve and
        // release for it.
        return w instanceof ServerLevel sl ? sl : null;
    }

    /**
     * Where the host's block stands in the level: its anchor plus its
     * contraption-local offset, or null when either is missing.
     */
    static BlockPos statePos(MovementContext context) {
        Contraption contraption = context.contraption;
        // Before the anchor is set this is null, and callers either fall back to the local
        // position or skip.
        if (contraption == null || contraption.anchor == null || context.localPos == null) {
            return null;
        }
        // Local offsets are added to the anchor: anchor (10, 64, -3) with local (1, 0, 2) gives
        // (11, 64, -1).
        return contraption.anchor.offset(context.localPos);
    }

    /** The contraption's assembly anchor, or null before it exists. */
    private static BlockPos anchor(MovementContext context) {
        Contraption contraption = context.contraption;
        return contraption == null ? null : contraption.anchor;
    }

    /** What the level itself holds at {@code pos}, for the log. */
    private static String worldState(MovementContext context, BlockPos pos) {
        Level world = context.world;
        if (world == null || pos == null) return "unknown";
        try {
            BlockState state = world.getBlockState(pos);
            // AIR shows the block has already left the level at this point. Anything else means it
            // is still standing there.
            return state + (state.isAir() ? " (AIR)" : " (still there)");
        } catch (RuntimeException t) {
            return "unreadable: " + t;
        }
    }

    /** Where the contraption entity places this local position in the world, formatted. */
    private static String contraptionSays(AbstractContraptionEntity entity, BlockPos localPos) {
        Vec3 at = CarrierResolver.worldOf(entity, localPos);
        return at == null ? "?"
                : String.format(Locale.ROOT, "(%.3f, %.3f, %.3f)", at.x, at.y, at.z);
    }

    /** Logs why a callback skipped this host. Never throws outward. */
    private static void diag(String event, MovementContext context, String reason) {
        // diag is called from catch blocks, so a failure here is swallowed instead of being thrown
        // back into Create's callback.
        try {
            RCConfig.LOGGER.info("[redstonecircuit] carrier {} contraption local={} skipped: {} (contraptionSays={} entity={})",
                    event,
                    context.localPos == null ? "?" : context.localPos.toShortString(),
                    reason,
                    CarrierResolver.worldOf(CarrierResolver.entityOf(context.contraption), context.localPos),
                    CarrierResolver.entityOf(context.contraption) == null ? "absent" : "present");
        } catch (RuntimeException | LinkageError ignored) {
            // logging must not fail the callback
        }
    }

    /**
     * Contraptions already described by the identity dump, identity-compared:
     * {@link Contraption} has no value equality, so this is a set of objects.
     * A {@code null} entry stands for contexts without a contraption.
     */
    private static final Set<Contraption> DIAGNOSED = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * One line describing the identity facts available at {@code event}, emitted
     * the first time any callback sees this contraption — whichever it is.
     */
    private static void oneShotContext(String event, MovementContext context,
            @Nullable AbstractContraptionEntity entity) {
        try {
            Contraption contraption = context.contraption;
            if (contraption == null) {
                // Contexts without a contraption are described once in total.
                if (DIAGNOSED.add(contraption))
                    RCConfig.LOGGER.info("[redstonecircuit] carrier identity {}: contraption=null world={} localPos={} state={}",
                            event,
                            context.world != null,
                            context.localPos == null ? "null" : context.localPos.toShortString(),
                            context.state);
                return;
            }
            // Whichever callback first meets this contraption prints the dump; every later
            // callback returns here.
            boolean first = DIAGNOSED.add(contraption);
            if (!first) return;
            Boolean seenBefore = ENTITY_SEEN.put(contraption, entity != null);
            AABB bounds = contraption.bounds;
            Map<BlockPos, ?> blocks = contraption.getBlocks();
            RCConfig.LOGGER.info("[redstonecircuit] carrier identity at {}: contraption={} (identityHash={} entity={} "
                            + "entitySeenBefore={}) localPos={} statePos={} anchor={} bounds={} blocks={} actors={} "
                            + "world={} state={} provisionalNeeded={}",
                    event,
                    contraption.getClass().getSimpleName(),
                    System.identityHashCode(contraption),
                    entity == null ? "null" : entity.getUUID() + " class=" + entity.getClass().getSimpleName(),
                    seenBefore,
                    context.localPos == null ? "null" : context.localPos.toShortString(),
                    statePos(context) == null ? "?" : statePos(context).toShortString(),
                    contraption.anchor == null ? "null" : contraption.anchor.toShortString(),
                    bounds == null ? "null" : String.format(Locale.ROOT,
                            "[%.2f %.2f %.2f .. %.2f %.2f %.2f]",
                            bounds.minX, bounds.minY, bounds.minZ, bounds.maxX, bounds.maxY, bounds.maxZ),
                    blocks == null ? "null" : Integer.toString(blocks.size()),
                    contraption.getActors() == null ? "null" : Integer.toString(contraption.getActors().size()),
                    context.world == null ? "null" : context.world.dimension().location(),
                    context.state,
                    entity == null ? "YES - claimed under a provisional id" : "no");
        } catch (RuntimeException | LinkageError t) {
            // Diagnostics are debug output, never a fault.
            try {
                // The warning is itself guarded, so the dump can never throw out of a movement
                // callback.
                RCConfig.LOGGER.warn("[redstonecircuit] carrier identity dump at {} failed: {}",
                        event, t.toString());
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
    }
}
