package com.sellatra.redstonecircuit.compat.physics;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.carrier.CarriedHost;
import com.sellatra.redstonecircuit.carrier.CarriedHostIndex;
import com.sellatra.redstonecircuit.carrier.CarriedHosts;
import com.sellatra.redstonecircuit.carrier.CarrierId;
import com.sellatra.redstonecircuit.carrier.CarrierIdentity;
import com.sellatra.redstonecircuit.carrier.CarrierNetworks;
import com.sellatra.redstonecircuit.carrier.CarrierPose;
import com.sellatra.redstonecircuit.carrier.CarrierProjection;
import com.sellatra.redstonecircuit.carrier.CarrierStore;
import com.sellatra.redstonecircuit.carrier.CarrierTrace;
import com.sellatra.redstonecircuit.carrier.SolveFailureLedger;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.data.Slot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * The "what does the carrier store believe" report: configuration switches, the last solve, the
 * three trace stages, and per-carrier and per-position details.
 *
 * <p>Kept apart from {@link PhysicsCompat}: this class only reads the store and formats lines.
 */
final class CarrierDiagnostics {

  /** Carriers printed individually; the rest are summarised. */
  private static final int CARRIER_LIMIT = 8;
  /** Hosts per carrier shown by local position before the list is cut. */
  private static final int LOCAL_LIMIT = 12;

  /**
   * Only static helpers; never instantiated.
   */
  private CarrierDiagnostics() {
  }

  /**
   * Everything the carrier store believes for this level, optionally followed by the details of
   * one focused world position.
   */
  static List<String> describe(ServerLevel level, @Nullable BlockPos focus) {
    List<String> out = new ArrayList<>();
    out.add("carrierStore=" + (CarrierStore.isActive() ? "on" : "off")
        + " (carrierEnabled=" + RCConfig.carrierEnabled()
        + ", freezeWorldIo=" + RCConfig.carrierFreezeWorldIo()
        + ", traceCarrier=" + RCConfig.traceCarrier() + ")");
    // The in-carrier solve's switch and its latest outcome.
    out.add("carrierSolve=" + (RCConfig.carrierSolveEnabled() ? "on" : "off")
        + " (maxComponentsPerTick=" + RCConfig.carrierSolveMaxComponentsPerTick()
        + ", maxSeedsPerCarrier=" + RCConfig.carrierSolveMaxNodesPerCarrier()
        + ", traceCarrierSolve=" + RCConfig.traceCarrierSolve() + ")");
    out.add("  " + CarrierStore.lastSolve(level).describe()
        + "   (carriers>0 = a structure was solved on the last tick)");
    out.add("  " + CarrierStore.describeBridge(level));
    out.add(CarrierStore.describe(level));

    // Split the indexed carriers by identity kind: provisional versus named after the entity.
    CarriedHostIndex index = CarrierStore.indexOf(level);
    // These counts are taken before the trace lines so the "carriers now" line can report them.
    // They remain zero when the level has no index.
    int provisional = 0;
    int entityNamed = 0;
    if (index != null) {
      for (CarrierId carrier : index.carriers()) {
        if (CarrierIdentity.isProvisional(carrier)) provisional++;
        else entityNamed++;
      }
    }

    // The three stages (claim -> sync -> render) and the client's latest render report.
    out.add("  --- three stages (claim -> sync -> render) ---");
    out.addAll(CarrierTrace.describe(level.dimension()));
    CarrierTrace.Render render = CarrierTrace.renderIfAny(level.dimension());
    // Each of the three render lines falls back on its own text when the client has sent no frame
    // report yet.
    out.add("  " + (render == null
        ? "drawCheck: the client has not reported a frame yet (single-player: same game)"
        : render.drawCheckSummary(level.dimension())));
    out.add("  " + (render == null
        ? "geometry: the client has not reported a frame yet"
        : render.geometrySummary()));
    out.add("  " + (render == null
        ? "geometry host: -"
        : render.geometryExample()));
    out.add("  carriers now: entityNamed=" + entityNamed + " provisional=" + provisional
        + (provisional > 0
        ? "   (provisional = claimed before the contraption entity existed; the next tick "
            + "reconciles it - look for a 'carrier reconcile' log line)"
        : ""));
    out.add("  stage 1 is filled by CarrierStore.startMoving, stage 2 by HostSync.broadcastCarrier/broadcastPose, "
        + "stage 3 by ClientHostCache + HostRenderPass");
    // The put-down/release facts and the world host transfers.
    out.add("  " + CarrierStore.describeRemovals(level));
    out.add("  " + CarrierStore.describeWorldHostTransfer(level));
    // Every line from here on needs the index. Without it the store-wide lines above are still
    // returned, and both identity counts stay at zero.
    if (index == null) {
      out.add("  (no carrier store for this level: it only exists on the server)");
      return out;
    }
    out.add("  displaced world positions=" + index.displacedWorldPositions().size()
        + "  carriers=" + index.carrierCount()
        + "  riding=" + index.carriedCount()
        + "  putDown=" + index.releasedCarrierCount());
    if (index.isEmpty()) {
      out.add("  (nothing has been picked up in this dimension since the world loaded)");
    }
    int shown = 0;
    for (CarrierId carrier : index.carriers()) {
      // The post-increment lets exactly CARRIER_LIMIT carriers through and stops at the next one.
      // With 11 carriers, 8 are described and the summary reads "... and 3 more carrier(s)".
      if (shown++ >= CARRIER_LIMIT) {
        out.add("  ... and " + (index.carrierCount() - CARRIER_LIMIT) + " more carrier(s)");
        break;
      }
      out.addAll(describeCarrier(level, index, carrier));
    }
    if (focus != null) {
      out.addAll(describeTarget(level, index, focus));
    }
    return out;
  }

  /** Carrier identity, poses, hosts, their projection and the draw check for one carrier. */
  static List<String> describeCarrier(ServerLevel level, CarriedHostIndex index, CarrierId carrier) {
    List<String> out = new ArrayList<>();
    List<CarriedHost> hosts = index.hostsOf(carrier);
    int riding = 0;
    // A host counts as riding exactly when it has not landed. This count also gates the projected
    // line below.
    for (CarriedHost host : hosts) if (!host.landed()) riding++;
    out.add("  carrier " + carrier.shortId()
        + " [" + (carrier.isContraption() ? "create contraption" : "sable sub-level") + "]"
        + " hosts=" + hosts.size() + " riding=" + riding
        + " uuid=" + carrier.uuid());
    CarrierPose pose = CarrierStore.poseOf(level, carrier);
    out.add("      pose=" + (pose == null
        ? "NONE (the structure is not in this level any more - the sweep will put its hosts back)"
        : pose.describe()));

    // The pose last sent for this carrier.
    CarrierPose last = CarrierStore.lastSentPose(carrier);
    out.add("      lastPose=" + (last == null
        ? "none sent yet (a release with no pose left will put the hosts back where they came from)"
        : last.describe()));

    // How the last-sent pose compares with the live store.
    out.add("      " + CarrierStore.describePoseSync(level, carrier));

    // Provisional carriers get an extra identity line so they can be matched with the later
    // reconcile log entry.
    if (CarrierIdentity.isProvisional(carrier)) {
      out.add("      identity=PROVISIONAL (" + PhysicsCompat.provisionalDescription(carrier)
          + ") - claimed before the contraption entity existed; the level tick reconciles it onto "
          + "the entity's UUID (watch for a 'carrier reconcile' line)");
    }
    // First few hosts by LOCAL position; landed ones also show where they landed.
    StringBuilder locals = new StringBuilder("      local=[");
    // At most LOCAL_LIMIT hosts are listed. With 20 hosts, 12 are shown and the list ends with "
    // ...+8".
    int limit = Math.min(hosts.size(), LOCAL_LIMIT);
    for (int i = 0; i < limit; i++) {
      CarriedHost host = hosts.get(i);
      // Hosts are space-separated, with no separator before the first.
      if (i > 0) locals.append(' ');
      locals.append(host.localPos().toShortString());
      // Only landed hosts have a landing position, so only they get the "->" target and any
      // conflict marker.
      if (host.landed()) {
        locals.append("->").append(host.at().toShortString());
        if (host.conflict()) locals.append("(conflict)");
      }
    }
    if (hosts.size() > limit) locals.append(" ...+").append(hosts.size() - limit);
    out.add(locals.append(']').toString());

    // Where each riding host would be projected with the current pose.
    if (pose != null && riding > 0) {
      out.add("      projected=" + projected(pose, hosts));
    }
    out.add("      " + CarrierStore.drawCheck(level, carrier, index).describe());
    // The component networks of this carrier.
    out.addAll(CarrierNetworks.describe(carrier, index));
    return out;
  }

  /**
   * The in-carrier solve failures recorded by {@link SolveFailureLedger}, under a header line.
   * Empty when nothing has been recorded.
   */
  static List<String> solveFailures() {
    List<String> out = new ArrayList<>();
    List<String> ledger = SolveFailureLedger.report();
    // With nothing recorded, the result is empty and has no header line. Callers can append it
    // unconditionally.
    if (ledger.isEmpty()) return out;
    out.add("      --- in-carrier solve failures (each kind warns once; the count is here) ---");
    out.addAll(ledger);
    return out;
  }

  /** The riding hosts' projected world positions with what they would carry, bounded. */
  private static String projected(CarrierPose pose, List<CarriedHost> hosts) {
    StringBuilder sb = new StringBuilder("[");
    int shown = 0;
    for (CarriedHost host : hosts) {
      if (host.landed()) continue;
      // Only riding hosts advance this counter, because landed ones were skipped above. The cut
      // therefore falls on the thirteenth riding host.
      if (shown++ >= LOCAL_LIMIT) {
        sb.append(" ...+").append(hosts.size() - LOCAL_LIMIT);
        break;
      }
      // The counter has already been incremented for this host, so a value above 1 means an
      // earlier entry was written. That entry needs a separating space.
      if (shown > 1) sb.append(' ');
      sb.append(host.localPos().toShortString())
          .append("->").append(CarrierProjection.project(pose, host.localPos()).toShortString())
          .append(' ').append(host.slot() == null ? "empty" : host.slot().type + " out=" + host.slot().power);
    }
    return sb.append(']').toString();
  }

  /** What the carrier store thinks one world position means. */
  static List<String> describeTarget(ServerLevel level, CarriedHostIndex index, BlockPos pos) {
    List<String> out = new ArrayList<>();
    out.add("  --- target " + pos.toShortString() + " (what the carrier store thinks) ---");
    InnerRedstoneStore store = InnerRedstoneStore.get(level);
    // This checks the world store directly, separate from the carrier index. A position can have a
    // world entry and also be displaced or carried.
    boolean worldEntry = store.slotAt(pos) != null;
    out.add("      world store entry: " + (worldEntry ? "yes" : "no"));
    out.add("      carried right now : " + index.isCarried(pos)
        + "   (true = its data is inside a moving structure)");
    out.add("      displaced here    : " + index.isDisplaced(pos)
        + "   (true = this position is one the carrier store answers for)");
    // Projection is looked up through the store rather than the index. A moving host can appear
    // here even when the position holds no world entry.
    CarrierProjection.ProjectedHost projected = CarrierStore.projectedHostAt(level, pos);
    out.add("      projected here    : " + (projected != null)
        + "   (true = a carried component is virtually at this world position)");
    if (projected != null) {
      out.add("      projected host    : " + projected.carrier().shortId()
          + " local=" + projected.localPos().toShortString() + " "
          + (projected.slot() == null
          ? "empty (the structure carries the block and it holds no component)"
          : projected.slot().describe()));
    }
    CarrierId holder = index.carrierHolding(pos);
    // Pose lines are added only when some carrier holds this position.
    if (holder != null) {
      out.add("      carrier           : " + holder.shortId());
      CarrierPose pose = CarrierStore.poseOf(level, holder);
      out.add("      carrier pose      : " + (pose == null ? "none" : pose.describe()));
    }
    // The index resolves the slot together with the carried slots of the level. The result is
    // whichever of them answers for this position.
    Slot slot = index.slotAt(pos, CarriedHosts.slots(level));
    out.add("      contents (union)  : " + (slot == null ? "nothing" : slot.describe()));
    return out;
  }

  /** The carrier store's summary line for this level. */
  static String headline(ServerLevel level) {
    // This is the same summary line that describe adds after the bridge line.
    return CarrierStore.describe(level);
  }
}
