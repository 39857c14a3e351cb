package com.sellatra.redstonecircuit.compat.physics;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Text reports about Sable's sub-levels and containers, built as lists of lines for diagnostic output.
 */
final class SableReport {
  /** How many characters of a pose a report prints, so one long description cannot scroll the useful part away. */
  private static final int POSE_TEXT_LIMIT = 240;

  private SableReport() {
  }

  // --- the two containers, asked the same question -----------------------------------------------

  /** What {@code getContaining} says about {@code worldPos}. */
  static SubLevelAccess containing(Level level, BlockPos worldPos) {
    return SableCompanionAccess.getContaining(level, worldPos);
  }

  /** Whether {@code containing} is trapping a block that is still a block, as opposed to air sitting under a plot. */
  static boolean looksLikeGround(Level level, BlockPos worldPos, SubLevelAccess containing) {
    // A null answer means no plot claims the chunk, so there is nothing to judge. A non-air block
    // under a non-null answer is the case the verdict below reports as ground.
    return containing != null && !level.getBlockState(worldPos).isAir();
  }

  /**
   * Every sub-level whose bounding box really holds {@code worldPos} - the broad phase the container hands back, then
   * narrowed to the point.
   */
  static List<SubLevel> intersecting(Level level, BlockPos worldPos) {
    List<SubLevel> found = new ArrayList<>();
    // The query takes a box, so the point becomes a one-block cube. A sub-level whose box only
    // overlaps that cube is dropped by the block-centre test that follows. Results that are not
    // SubLevel instances are also skipped.
    for (SubLevelAccess access : SableCompanionAccess.getAllIntersecting(level, boxAround(worldPos))) {
      if (access instanceof SubLevel subLevel && contains(subLevel, worldPos)) {
        found.add(subLevel);
      }
    }
    return found;
  }

  // --- the probes --------------------------------------------------------------------------------

  /** Both containment queries for one block, with a verdict on what {@code getContaining} answered. */
  static List<String> describeContaining(Level level, BlockPos worldPos) {
    List<String> out = new ArrayList<>();
    SubLevelAccess containing = containing(level, worldPos);
    // Read before the branch so the world state is printed whether or not a plot claims the chunk.
    BlockState worldState = level.getBlockState(worldPos);
    if (containing == null) {
      out.add("getContaining -> null   (query = which chunk does a sub-level plot own; null means none does)");
    } else {
      out.add("getContaining -> " + nameOf(containing) + "  uuid=" + containing.getUniqueId());
      out.add("  contains(target)= " + contains(containing, worldPos)
          + "   (false means the chunk is covered but this point is not inside the structure)");
      // The verdict rests only on air versus non-air at this position, not on contains(target)
      // above.
      boolean ground = looksLikeGround(level, worldPos, containing);
      out.add("  VERDICT: " + (ground
          ? "GROUND BLOCK STILL IN THE WORLD -> getContaining returned non-null for a block that is NOT in a moving"
              + " structure. It is a plot-grid query, NOT an 'am I inside a structure' predicate."
          : "the block here is air -> this position really is inside a moving structure;"
              + " getContaining is usable HERE."));
    }
    out.add("worldState = " + worldState
        + (worldState.isAir() ? "   (air: the block has been taken)" : "   (still a real block)"));
    return out;
  }

  /** Everything the container reports about each sub-level, including bounds, pose and a transform round trip. */
  static List<String> describeSubLevels(ServerLevel level, BlockPos worldPos) {
    List<String> out = new ArrayList<>();
    List<? extends SubLevel> all = subLevels(level);
    out.add("allSubLevels = " + all.size() + " in " + level.dimension().location());
    if (all.isEmpty()) {
      out.add("  (none loaded - assemble something first, or nothing in this world uses a sub-level)");
    }
    // The index is bumped before printing, so entries are numbered from [1].
    int index = 0;
    for (SubLevel subLevel : all) {
      index++;
      LevelPlot plot = subLevel.getPlot();
      // A sub-level without a plot prints "?" for every plot field rather than being skipped.
      BoundingBox3ic localBounds = plot == null ? null : plot.getBoundingBox();
      BoundingBox3dc worldBounds = subLevel.boundingBox();
      out.add("  [" + index + "] uuid=" + subLevel.getUniqueId() + " name=" + subLevel.getName()
          + " removed=" + subLevel.isRemoved());
      out.add("      plotPos=" + (plot == null ? "?" : plot.plotPos)
          + " centerBlock=" + (plot == null ? "?" : plot.getCenterBlock())
          + " localBounds=" + (localBounds == null ? "?" : bounds(localBounds)));
      out.add("      worldBounds=" + (worldBounds == null ? "?" : bounds(worldBounds))
          + " containsTarget=" + contains(subLevel, worldPos));
      out.add("      logicalPose=" + pose(subLevel.logicalPose()));
      out.add("      contraptions=" + contraptionCount(plot));
      out.add("      roundTrip: " + roundTrip(subLevel));
      out.add("      blocksAtTargetChunk=" + blocksAt(level, subLevel, worldPos));
    }
    return out;
  }

  /**
   * Sends the centre of the plot's storage bounds through the logical pose and back through its inverse, and reports
   * the position error together with the rotation the pose carries.
   */
  static String roundTrip(SubLevel subLevel) {
    LevelPlot plot = subLevel.getPlot();
    Pose3dc pose = subLevel.logicalPose();
    if (plot == null || pose == null) {
      return "unavailable (plot=" + (plot != null) + ", pose=" + (pose != null) + ")";
    }
    BoundingBox3ic local = plot.getBoundingBox();
    // Divides by 2.0 so the half is kept, then adds 0.5 per axis. For example minX 0 and maxX 15
    // give 7.5 + 0.5 = 8.0; integer division would give 7.
    Vector3d localPoint = new Vector3d(
        (local.minX() + local.maxX()) / 2.0 + 0.5,
        (local.minY() + local.maxY()) / 2.0 + 0.5,
        (local.minZ() + local.maxZ()) / 2.0 + 0.5);
    Vector3d world = pose.transformPosition(localPoint, new Vector3d());
    Vector3d back = pose.transformPositionInverse(world, new Vector3d());
    // Measured in local space. Anything at or above 1e-6 is reported as not the identity.
    double positionError = localPoint.distance(back);
    double angleDegrees = quaternionAngleDegrees(pose);
    return "local " + vector(localPoint) + " -> world " + vector(world) + " -> local " + vector(back)
        + "  |err|=" + fmt(positionError)
        + (positionError < 1e-6 ? " PERFECT" : " !! round trip is not the identity")
        + ", rotation = " + fmt(angleDegrees) + "deg"
        + (angleDegrees < 0.01
            ? " (no rotation right now)"
            : " (non-zero: the pose really is carrying a rotation)");
  }

  /** What the plot's embedded accessor reads at the target position, next to what the world holds there. */
  static String blocksAt(ServerLevel level, SubLevel subLevel, BlockPos worldPos) {
    LevelPlot plot = subLevel.getPlot();
    if (plot == null) {
      return "no plot";
    }
    // The accessor is asked with the world position, not a plot-local one. Any runtime failure
    // becomes the report line, so the remaining sub-levels are still described.
    try {
      BlockState viaPlot = plot.getEmbeddedLevelAccessor().getBlockState(worldPos);
      BlockState inWorld = level.getBlockState(worldPos);
      return "viaPlotAccessor(worldPos)=" + viaPlot + " vs world=" + inWorld;
    } catch (RuntimeException failed) {
      return "failed: " + failed;
    }
  }

  /** The durable-state store's entry count and its first keys. */
  static List<String> describeStore(ServerLevel level) {
    List<String> out = new ArrayList<>();
    InnerRedstoneStore store = InnerRedstoneStore.get(level);
    if (store == null) {
      out.add("store: unavailable for this level");
      return out;
    }
    List<BlockPos> positions = store.positions();
    out.add("store entries=" + positions.size());
    if (positions.isEmpty()) {
      return out;
    }
    // Prints at most 24 keys. For example 30 entries print 24 keys, then ", ... +6 more]".
    int limit = Math.min(positions.size(), 24);
    StringBuilder keys = new StringBuilder("store keys=[");
    for (int i = 0; i < limit; i++) {
      if (i > 0) {
        keys.append(", ");
      }
      keys.append(positions.get(i).toShortString());
    }
    keys.append(positions.size() > limit
        ? ", ... +" + (positions.size() - limit) + " more]"
        : "]");
    out.add(keys.toString());
    out.add("  (these are WORLD BlockPos keys; P1 replaces them with structure id + local coordinates)");
    return out;
  }

  /** A one-line summary: how many sub-levels exist and how many contain the target. */
  static String summary(ServerLevel level, BlockPos worldPos) {
    List<SubLevel> hits = intersecting(level, worldPos);
    return "target " + worldPos.toShortString() + ": " + subLevels(level).size() + " sub-level(s), "
        + hits.size() + " containing this point";
  }

  // --- helpers -----------------------------------------------------------------------------------

  /** Every sub-level the container is tracking, or none when the level has no container. */
  static List<? extends SubLevel> subLevels(Level level) {
    SubLevelContainer container = SubLevelContainer.getContainer(level);
    // A level without a container gives an empty list, so callers can size and iterate it without
    // a null check.
    return container == null ? List.of() : container.getAllSubLevels();
  }

  /** The plot's contraption count, or 0 when the plot is not a server plot. */
  static int contraptionCount(LevelPlot plot) {
    if (plot instanceof ServerLevelPlot serverPlot) {
      return serverPlot.getContraptions().size();
    }
    return 0;
  }

  static String nameOf(SubLevelAccess access) {
    String name = access.getName();
    // Null and empty names both print as "(unnamed)".
    return name == null || name.isEmpty() ? "(unnamed)" : name;
  }

  private static boolean contains(SubLevelAccess access, BlockPos pos) {
    BoundingBox3dc box = access.boundingBox();
    // Tests the block's centre, not its corner. A sub-level with no bounding box never contains
    // anything.
    return box != null && box.contains(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
  }

  /** The one-cube box the container's broad-phase query wants, for a point instead of a box. */
  private static BoundingBox3dc boxAround(BlockPos pos) {
    // Spans from the block's minimum corner to one block further on each axis. For example
    // (3,64,-2) gives (3,64,-2)..(4,65,-1).
    return new BoundingBox3d(
        pos.getX(), pos.getY(), pos.getZ(),
        pos.getX() + 1.0, pos.getY() + 1.0, pos.getZ() + 1.0);
  }

  private static String bounds(BoundingBox3ic box) {
    return "[" + box.minX() + "," + box.minY() + "," + box.minZ()
        + " .. " + box.maxX() + "," + box.maxY() + "," + box.maxZ() + "]";
  }

  private static String bounds(BoundingBox3dc box) {
    return "[" + fmt(box.minX()) + "," + fmt(box.minY()) + "," + fmt(box.minZ())
        + " .. " + fmt(box.maxX()) + "," + fmt(box.maxY()) + "," + fmt(box.maxZ()) + "]";
  }

  /** A pose's position, rotation point, scale and orientation in one line, cut at {@link #POSE_TEXT_LIMIT}. */
  private static String pose(Pose3dc pose) {
    if (pose == null) {
      return "null";
    }
    String text = "position=" + vector(pose.position())
        + " rotationPoint=" + vector(pose.rotationPoint())
        + " scale=" + vector(pose.scale())
        + " orientation=" + pose.orientation();
    // Text of exactly 240 characters is kept whole. Longer text keeps its first 240 characters
    // followed by "...".
    return text.length() <= POSE_TEXT_LIMIT
        ? text
        : text.substring(0, POSE_TEXT_LIMIT) + "...";
  }

  private static String vector(Vector3dc vector) {
    if (vector == null) {
      return "null";
    }
    return "(" + fmt(vector.x()) + ", " + fmt(vector.y()) + ", " + fmt(vector.z()) + ")";
  }

  /** The rotation angle a unit quaternion encodes; 0 for the identity. */
  private static double quaternionAngleDegrees(Pose3dc pose) {
    Quaterniondc orientation = pose.orientation();
    if (orientation == null) {
      return 0.0;
    }
    // q and -q are the same rotation, so the absolute value gives both the same angle. The clamp
    // keeps rounding above 1 from sending acos to NaN. For example w = 0.7071 gives 2 * 45 = 90
    // degrees, and results stay within 0..180.
    double w = Math.min(1.0, Math.abs(orientation.w()));
    return Math.toDegrees(2.0 * Math.acos(w));
  }

  private static String fmt(double value) {
    // Locale.ROOT keeps the decimal separator a '.' whatever the default locale is.
    return String.format(Locale.ROOT, "%.3f", value);
  }

  /** The report's own log line, in the mod's usual prefix. */
  static void log(String line) {
    RCConfig.LOGGER.info("[redstonecircuit] physics {}", line);
  }
}
