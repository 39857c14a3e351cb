package com.sellatra.redstonecircuit.compat.physics;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.carrier.CarriedHost;
import com.sellatra.redstonecircuit.carrier.CarriedHostIndex;
import com.sellatra.redstonecircuit.carrier.CarrierId;
import com.sellatra.redstonecircuit.carrier.CarrierPose;
import com.sellatra.redstonecircuit.carrier.CarrierStore;

import dev.ryanhcode.sable.api.event.SablePostPhysicsTickEvent;
import dev.ryanhcode.sable.api.event.SableSubLevelContainerReadyEvent;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelObserver;
import dev.ryanhcode.sable.platform.SableEventPlatform;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Reconciles the carried-host ledger against Sable's sub-level lifecycle: container readiness, sub-level addition and
 * removal, and the post-physics tick.
 *
 * <p>When a sub-level is removed, every host it carried is released through {@link CarrierStore#releaseAll}, at the
 * landing its pose names when one is known, otherwise where the hosts came from.
 */
final class SableSubLevelAccounting implements SubLevelObserver, SableSubLevelContainerReadyEvent {

  /**
   * How far a host's world centre, computed through the carrier pose, may sit from where its block was picked up and
   * still count as confirmed by {@link #reconcileAdded}.
   */
  private static final double MATCH_TOLERANCE = 0.5;

  /** Identities of the containers an observer has already been attached to. */
  private static final Set<UUID> REGISTERED = ConcurrentHashMap.newKeySet();

  /** The server level each observed container belongs to, keyed by the container's identity. */
  private static final Map<UUID, ServerLevel> LEVELS = new ConcurrentHashMap<>();

  private SableSubLevelAccounting() {
  }

  @Override
  public void onSubLevelContainerReady(Level level, SubLevelContainer container) {
    // An attach failure is logged here rather than thrown out of the container-ready listener.
    try {
      register(level, container);
    } catch (RuntimeException | LinkageError failed) {
      RCConfig.LOGGER.warn("[redstonecircuit] sable accounting could not attach: {}", failed.toString());
    }
  }

  /**
   * Attaches an observer to one container and reconciles and claims the sub-levels it already holds. Idempotent per
   * container: a second call for the same container does nothing.
   *
   * @return the number of carried hosts confirmed or claimed across the sub-levels already in the container
   */
  static int register(Level level, SubLevelContainer container) {
    if (container == null) {
      return 0;
    }
    // Keyed by reference, so one container instance always gets the same id. The synchronized
    // wrapper makes computeIfAbsent atomic, so two racing callers cannot mint two ids for it.
    UUID containerId = CONTAINER_IDS.computeIfAbsent(container, ignored -> UUID.randomUUID());
    // A second observer on the same container would see every add and removal twice, so a repeat
    // call stops here and returns 0.
    if (!REGISTERED.add(containerId)) {
      return 0;
    }
    container.addObserver(new SableSubLevelAccounting());
    // A non-server level is not stored in LEVELS, and reconcileAdded returns 0 for it.
    ServerLevel serverLevel = level instanceof ServerLevel server ? server : null;
    if (serverLevel != null) {
      LEVELS.put(containerId, serverLevel);
    }
    // Sums hosts confirmed against the pose and hosts claimed, for each sub-level already present.
    int existing = 0;
    for (SubLevel subLevel : container.getAllSubLevels()) {
      existing += reconcileAdded(serverLevel, subLevel, "already in the container at attach time");
      existing += SableCarrierClaim.claimFrom(serverLevel, subLevel, "already in the container");
    }
    RCConfig.LOGGER.info("[redstonecircuit] sable accounting attached to {} ({} sub-level(s) already there,"
            + " {} host(s) confirmed)",
        serverLevel == null ? String.valueOf(level) : serverLevel.dimension().location(),
        container.getAllSubLevels().size(), existing);
    return existing;
  }

  /** A generated identity per container instance, compared by reference, so one container is registered only once. */
  private static final Map<SubLevelContainer, UUID> CONTAINER_IDS = Collections.synchronizedMap(new IdentityHashMap<>());

  /** The containers and levels go with the server that owned them. */
  private static void forgetAll() {
    // Run on server stop, so a stopped server's levels are not held or reported by a later one.
    CONTAINER_IDS.clear();
    REGISTERED.clear();
    LEVELS.clear();
  }

  @Override
  public void onSubLevelAdded(SubLevel subLevel) {
    try {
      // The claim runs before the reconcile. The reconcile's count is not used here; it only logs.
      SableCarrierClaim.onSubLevelAdded(levelOf(subLevel), subLevel);
      reconcileAdded(levelOf(subLevel), subLevel, "sub-level added");
    } catch (RuntimeException | LinkageError failed) {
      RCConfig.LOGGER.warn("[redstonecircuit] sable sub-level add accounting failed: {}", failed.toString());
    }
  }

  /** Runs the carrier claim sweep for the container's level while the carrier store is active. */
  public void tick(SubLevelContainer container) {
    try {
      // While the carrier store is inactive, no sweep runs at all.
      if (container == null || !CarrierStore.isActive()) {
        return;
      }
      Level level = container.getLevel();
      if (level instanceof ServerLevel server) {
        SableCarrierClaim.sweep(server);
      }
    } catch (RuntimeException | LinkageError failed) {
      RCConfig.LOGGER.warn("[redstonecircuit] sable claim tick failed: {}", failed.toString());
    }
  }

  @Override
  public void onSubLevelRemoved(SubLevel subLevel, SubLevelRemovalReason reason) {
    try {
      if (subLevel == null) {
        return;
      }
      ServerLevel level = levelOf(subLevel);
      if (level == null) {
        return;
      }
      CarrierId carrier = CarrierId.subLevel(subLevel.getUniqueId());
      // The landing may be null. The class contract then puts hosts back where they came from.
      CarriedHostIndex.Landing landing = SableCarrierClaim.landingFor(subLevel);
      int moved = CarrierStore.releaseAll(level, carrier, "sable sub-level removed (" + reason + ")", landing);
      // Logged only when at least one host was released, so removals of sub-levels that carried
      // nothing stay quiet.
      if (moved > 0) {
        RCConfig.LOGGER.info("[redstonecircuit] sable accounting: sub-level {} went away ({}); {} host(s) put back{}",
            subLevel.getUniqueId(), reason, moved, landing != null
            ? " at the position the structure's own pose names"
            : " where they came from - either the structure never reported a pose, or the last one it broadcast was"
              + " used (see the carrier's 'landing=' field on the release line)");
      }
    } catch (RuntimeException | LinkageError failed) {
      RCConfig.LOGGER.warn("[redstonecircuit] sable sub-level removal accounting failed: {}", failed.toString());
    }
  }

  /** Runs the claim sweep and the carrier solve after Sable's physics step. */
  static void onPhysicsTick(SubLevelPhysicsSystem system, double timeStep) {
    try {
      // A missing system, an inactive store or a missing level skips both the sweep and the solve.
      if (system == null || !CarrierStore.isActive()) {
        return;
      }
      ServerLevel level = system.getLevel();
      if (level == null) {
        return;
      }
      // The sweep runs before the carrier solve within each physics step.
      SableCarrierClaim.sweep(level);
      CarrierStore.tickCarriers(level);
    } catch (RuntimeException | LinkageError failed) {
      RCConfig.LOGGER.warn("[redstonecircuit] sable physics-tick solve failed: {}", failed.toString());
    }
  }

  /**
   * Checks the not-yet-landed hosts carried by {@code subLevel} against the carrier pose. Returns the number of hosts
   * whose local coordinate maps back to where their block was picked up; the rest are only reported.
   */
  static int reconcileAdded(@Nullable ServerLevel serverLevel, SubLevel subLevel, String why) {
    // A null level, as registration passes for non-server levels, confirms nothing.
    if (subLevel == null || serverLevel == null) {
      return 0;
    }
    // A null index means there is no ledger for this level, so nothing can be confirmed against it.
    CarriedHostIndex index = CarrierStore.indexOf(serverLevel);
    if (index == null) {
      return 0;
    }
    CarrierId carrier = CarrierId.subLevel(subLevel.getUniqueId());
    List<CarriedHost> hosts = index.hostsOf(carrier);
    if (hosts.isEmpty()) {
      return 0;
    }
    CarrierPose pose = CarrierStore.poseOf(serverLevel, carrier);
    int confirmed = 0;
    int unconfirmed = 0;
    for (CarriedHost host : hosts) {
      // Landed hosts count as neither confirmed nor unconfirmed.
      if (host.landed()) {
        continue;
      }
      // With no pose there is nothing to check against, so every unlanded host counts as
      // unconfirmed.
      if (pose == null || !matches(pose, host)) {
        unconfirmed++;
        continue;
      }
      confirmed++;
    }
    // Unconfirmed hosts are only warned about. Nothing is released here.
    if (unconfirmed > 0) {
      RCConfig.LOGGER.warn("[redstonecircuit] sable accounting: sub-level {} ({}) has {} carried host(s)"
              + " whose local coordinate does not land where the block was picked up (pose={});"
              + " leaving them alone - the orphan sweep will release them if the structure really is gone",
          subLevel.getUniqueId(), why, unconfirmed, pose == null ? "none" : pose.describe());
    }
    // Logged at info only when tracing is on or at least one host was confirmed.
    if (RCConfig.traceCarrier() || confirmed > 0) {
      RCConfig.LOGGER.info("[redstonecircuit] sable accounting: sub-level {} ({}) "
              + "reconciled: {} host(s) confirmed, {} unconfirmed, pose={}",
          subLevel.getUniqueId(), why, confirmed, unconfirmed,
          pose == null ? "none" : pose.describe());
    }
    return confirmed;
  }

  /**
   * Whether the pose places the centre of the host's local block within {@link #MATCH_TOLERANCE} of the centre of the
   * block it was picked up from.
   */
  private static boolean matches(CarrierPose pose, CarriedHost host) {
    // The local block position goes in by its integer corner. For example an origin of (10,64,5)
    // is compared at (10.5,64.5,5.5), and a distance of exactly 0.5 still matches.
    Vector3d localBlock = new Vector3d(host.localPos().getX(), host.localPos().getY(), host.localPos().getZ());
    Vector3d world = pose.blockCentre(localBlock, new Vector3d());
    return world.distance(host.origin().getX() + 0.5, host.origin().getY() + 0.5, host.origin().getZ() + 0.5)
        <= MATCH_TOLERANCE;
  }

  @Nullable
  private static ServerLevel levelOf(SubLevel subLevel) {
    try {
      // A level that cannot be read, or is not a server level, yields null. Every caller then
      // skips the sub-level.
      Level level = subLevel.getLevel();
      return level instanceof ServerLevel server ? server : null;
    } catch (RuntimeException | LinkageError absent) {
      return null;
    }
  }

  /** Registers the container-ready and post-physics-tick listeners on Sable's event platform. */
  static boolean install() {
    try {
      SableEventPlatform platform = SableEventPlatform.INSTANCE;
      // Without the event platform no hook is installed, and install reports false.
      if (platform == null) {
        RCConfig.LOGGER.info("[redstonecircuit] sable accounting: no event platform; the orphan sweep stays the only release path for sub-levels");
        return false;
      }
      // This instance only receives container-ready events. Each container gets its own observer
      // from register.
      SableSubLevelAccounting accounting = new SableSubLevelAccounting();
      platform.onSubLevelContainerReady(accounting);
      platform.onPostPhysicsTick(physicsAdapter());
      // The stop listener is added only when the Sable hooks installed, so the maps are cleared
      // only in that case.
      NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, stopped -> forgetAll());
      RCConfig.LOGGER.info("[redstonecircuit] sable accounting installed: sub-level add/remove, "
          + "container-ready and post-physics-tick hooks are live");
      return true;
    } catch (RuntimeException | LinkageError failed) {
      RCConfig.LOGGER.warn("[redstonecircuit] sable accounting could not install: {}", failed.toString());
      return false;
    }
  }

  private static SablePostPhysicsTickEvent physicsAdapter() {
    return (system, timeStep) -> onPhysicsTick(system, timeStep);
  }

  /** How many containers an observer has been attached to. */
  static int observedContainerCount() {
    // Counts containers attached since the last server stop.
    return REGISTERED.size();
  }

  /** The dimensions of the observed containers' server levels. */
  static List<String> describedLevels() {
    List<String> out = new ArrayList<>();
    // Only containers of server levels are in LEVELS, so this list can be shorter than
    // observedContainerCount.
    for (ServerLevel level : LEVELS.values()) {
      out.add(level.dimension().location().toString());
    }
    return out;
  }
}
