package com.sellatra.redstonecircuit.carrier;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.data.Slot;
import com.sellatra.redstonecircuit.logic.PowerSolver;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Position;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Per-dimension table of the carrier hosts projected into the world for the
 * current tick, keyed by world position and, for sublevel carriers, also by
 * structure position. A lookup is a single hash probe.
 *
 * <p>The previous tick's table is kept so that {@link #forEachChange} can
 * report positions whose answer may have changed. The class also keeps the
 * read counters shown by {@link #describe}.
 */
public final class CarrierProjection {

    /**
     * One carrier host sitting in the world, already resolved to a component.
     *
     * @param localPos the host in structure coordinates
     * @param worldPos the host in world coordinates
     * @param slot     the component record, may be {@code null}
     */
    public record ProjectedHost(CarrierId carrier, BlockPos localPos, BlockPos worldPos,
                                CarrierPose pose, @Nullable Slot slot, int power) {

        /**
         * One line, for the debug surfaces. What the host emits toward a
         * neighbour depends on the direction asked and is not part of this
         * line; compute it with {@link #emittedToward}.
         */
        public String describe() {
            return localPos.toShortString() + "->" + worldPos.toShortString()
                    + " (" + carrier.shortId() + " "
                    + (slot == null ? "-" : slot.type)
                    + " out=" + power + ")";
        }
    }

    /**
     * What {@code host} emits towards the block that asked from
     * {@code worldDirection}. The direction is turned into the carrier's local
     * frame through its pose and answered by {@link PowerSolver#signalAnswer}.
     * Returns 0 without a host, a direction or a slot.
     */
    public static int emittedToward(@Nullable ProjectedHost host, @Nullable Direction worldDirection,
                                    boolean strong, boolean neighbourHoldsComponent) {
        // Null direction, host or slot gives 0 before any pose work, so an empty or unresolved
        // host never reaches the solver.
        if (host == null || worldDirection == null || host.slot() == null) return 0;
        // The asking direction points at the host, so it is flipped to the side the host emits
        // from, then rotated into the carrier's local frame.
        Direction emitted = CarrierDirections.localDirection(host.pose(), worldDirection.getOpposite());
        return PowerSolver.signalAnswer(host.slot(), emitted, strong, neighbourHoldsComponent,
                RCConfig.hostConductsStrongPower());
    }

    /**
     * The structure-coordinate twin of {@link #emittedToward}: the query
     * direction is already in the structure frame, so it is only flipped, not
     * rotated through the pose.
     */
    public static int emittedTowardInStructureFrame(@Nullable ProjectedHost host,
                                                    @Nullable Direction queryDirection,
                                                    boolean strong, boolean neighbourHoldsComponent) {
        if (host == null || queryDirection == null || host.slot() == null) return 0;
        // No pose rotation here: the direction is flipped only, since it is already in the
        // structure frame.
        return PowerSolver.signalAnswer(host.slot(), queryDirection.getOpposite(),
                strong, neighbourHoldsComponent, RCConfig.hostConductsStrongPower());
    }

    /**
     * A carrier whose orientation changed between two published tables.
     */
    public record TurnedHost(CarrierId carrier, BlockPos localPos, BlockPos worldPos,
                             CarrierPose before, CarrierPose after) {
        public double deltaDegrees() { return before.orientationDeltaDegrees(after); }
        public String describe() {
            return "rot " + degrees(before) + "deg -> " + degrees(after) + "deg (delta="
                    + String.format(java.util.Locale.ROOT, "%.3f", deltaDegrees()) + "deg)";
        }
        private static String degrees(CarrierPose p) {
            return String.format(java.util.Locale.ROOT, "%.3f", p.rotationDegrees());
        }
    }

    /**
     * One dimension's projection for one tick. Both maps are keyed by
     * {@code BlockPos.asLong()}; {@code byStructurePos} only holds sublevel
     * hosts.
     */
    private record Table(boolean bridged, Long2ObjectMap<ProjectedHost> byWorldPos,
                         Long2ObjectMap<ProjectedHost> byStructurePos) {}

    private final Map<ResourceKey<Level>, Table> tables = new HashMap<>();
    /**
     * Last tick's table, kept to notice which positions were left or changed.
     */
    private final Map<ResourceKey<Level>, Table> previous = new HashMap<>();
    /** Cumulative projected-query count. */
    private long queries;
    private long queriesAtLastBegin;
    /** Queries counted during the tick before the latest {@link #begin}. */
    private int queriesThisTick;
    @Nullable private BlockPos lastQueryPos;
    private int lastQueryPower;

    /** Structure-frame hits, counted apart from the world projection above. */
    private long structureQueries;

    // Refused cross-structure reads, plus which read path answered last and
    // which carrier was refused last.
    private long structureDeclines;
    private ReadMode readMode = ReadMode.WORLD_PROJECTION;
    @Nullable private CarrierId lastDeclinedCarrier;

    /** Hosts republished because their carrier turned. */
    private long turnRepublish;

    /** The world block a structure position is drawn in under {@code pose}. */
    public static BlockPos project(CarrierPose pose, BlockPos localPos) {
        // The local block's integer coordinates go to the pose, and the result lands in a fresh
        // vector, so the pose's output is not shared with the caller.
        return project(pose.blockCentre(new Vector3d(localPos.getX(), localPos.getY(), localPos.getZ()), new Vector3d()));
    }

    /** The world block containing {@code point}. */
    public static BlockPos project(Vector3dc point) {
        // The point is copied before wrapping, so later changes to the caller's vector cannot
        // alter the adapter.
        return BlockPos.containing(new WorldPoint(new Vector3d(point)));
    }

    /** Like {@link #project(CarrierPose, BlockPos)}, but {@code null} for missing input or a non-finite centre. */
    @Nullable
    public static BlockPos drawnBlockOf(@Nullable CarrierPose pose, @Nullable BlockPos localPos) {
        if (pose == null || localPos == null) return null;
        Vector3d centre = pose.blockCentre(new Vector3d(localPos.getX(), localPos.getY(), localPos.getZ()),
                new Vector3d());
        // Unlike project, a NaN or infinite centre yields null instead of being passed to
        // BlockPos.containing.
        return centre.isFinite() ? project(centre) : null;
    }

    /**
     * The structure position drawn in {@code worldPos}, or {@code null}.
     * The world block centre is taken back into the structure frame, and the
     * cell it falls in and its lower neighbours on each axis are tried until
     * one projects onto {@code worldPos}.
     */
    @Nullable
    public static BlockPos localBlockOf(@Nullable CarrierPose pose, @Nullable BlockPos worldPos) {
        if (pose == null || worldPos == null) return null;
        Vector3d centre = pose.transformPositionInverse(new Vector3d(worldPos.getX() + 0.5, worldPos.getY() + 0.5,
                worldPos.getZ() + 0.5), new Vector3d());
        // A non-finite inverse transform gives no structure position at all.
        if (!centre.isFinite()) return null;
        int baseX = (int) Math.floor(centre.x);
        int baseY = (int) Math.floor(centre.y);
        int baseZ = (int) Math.floor(centre.z);
        // Eight candidates are tried, the floored cell first and then its lower neighbours; the
        // first that projects back onto worldPos wins, and null means none of the eight did.
        for (int dx = 0; dx >= -1; dx--) {
            for (int dy = 0; dy >= -1; dy--) {
                for (int dz = 0; dz >= -1; dz--) {
                    BlockPos candidate = new BlockPos(baseX + dx, baseY + dy, baseZ + dz);
                    if (worldPos.equals(project(pose, candidate))) return candidate;
                }
            }
        }
        return null;
    }

    /** Adapts a vector to {@link Position} for {@code BlockPos.containing}. */
    private record WorldPoint(Vector3d point) implements Position {
        public double x() { return point.x; }
        public double y() { return point.y; }
        public double z() { return point.z; }
    }

    /** Which read path last resolved a query. */
    public enum ReadMode { WORLD_PROJECTION, STRUCTURE_FRAME, CROSS_STRUCTURE_DECLINED }

    /**
     * Does a read through {@code found} stay inside the frame of {@code plotOwner}?
     * False when either is {@code null} or the host belongs to another carrier.
     */
    public static boolean withinStructureFrame(@Nullable ProjectedHost found, @Nullable CarrierId plotOwner) {
        // True only when both are present and the host's carrier is the owner.
        return found != null && plotOwner != null && plotOwner.equals(found.carrier());
    }

    /**
     * Three-way classification of a single plot-block read: the owner's own
     * structure, another structure, or no host or no owner at all.
     */
    public enum StructureRead { OWN_STRUCTURE, OTHER_STRUCTURE, NOT_A_STRUCTURE }
    public static StructureRead structureRead(@Nullable ProjectedHost found, @Nullable CarrierId plotOwner) {
        if (found == null || plotOwner == null) return StructureRead.NOT_A_STRUCTURE;
        return plotOwner.equals(found.carrier())
                ? StructureRead.OWN_STRUCTURE : StructureRead.OTHER_STRUCTURE;
    }

    /**
     * Start this tick's table. The old table is kept as the previous one if
     * it held any hosts.
     *
     * @param bridged whether the carrier bridge is open. When it is closed
     *                {@link #put} ignores hosts and {@link #at} answers nothing.
     */
    public void begin(ResourceKey<Level> dimension, boolean bridged) {
        Table old = tables.get(dimension);
        // An absent or empty old table clears previous, so the next forEachChange reports every
        // current host as new and nothing as left.
        if (old != null && !old.byWorldPos().isEmpty()) previous.put(dimension, old); else previous.remove(dimension);
        // This is the count since the last begin of any dimension, clamped before the int cast.
        // Example: queries=100 and queriesAtLastBegin=60 give 40.
        queriesThisTick = (int) Math.min(Integer.MAX_VALUE, queries - queriesAtLastBegin);
        queriesAtLastBegin = queries;
        Long2ObjectMap<ProjectedHost> byWorld = new Long2ObjectOpenHashMap<>();
        Long2ObjectMap<ProjectedHost> byStructure = new Long2ObjectOpenHashMap<>();
        // A closed table is still stored: isBridged and at see it as closed rather than missing,
        // and describe reports the closed bridge.
        tables.put(dimension, new Table(bridged, byWorld, byStructure));
    }

    /** Add one host for the current {@link #begin}; ignored when closed. */
    public void put(ResourceKey<Level> dimension, ProjectedHost host) {
        Table t = tables.get(dimension);
        // A host put before any begin for this dimension, or while closed, is dropped.
        if (t == null || !t.bridged()) return;
        // A second host at the same world position replaces the first; the structure map below
        // behaves the same per local position.
        t.byWorldPos().put(host.worldPos().asLong(), host);
        // Only a real sublevel answers a structure-frame read.
        if (host.carrier().isSubLevel()) {
            t.byStructurePos().put(host.localPos().asLong(), host);
        }
    }

    /** The host at a world position, or {@code null}. */
    @Nullable
    public ProjectedHost at(ResourceKey<Level> dimension, BlockPos worldPos) {
        Table t = tables.get(dimension);
        return t == null || !t.bridged() ? null : t.byWorldPos().get(worldPos.asLong());
    }

    /**
     * Whether this dimension has an open, possibly empty, table.
     */
    public boolean isBridged(ResourceKey<Level> dimension) {
        Table t = tables.get(dimension);
        return t != null && t.bridged();
    }

    // ------------------------------------------------------------------
    //  Structure-frame guard
    // ------------------------------------------------------------------

    /** Whether a read through {@code found} is allowed for {@code reader},
     *  the carrier whose frame the read is performed in ({@code null} is the
     *  world). Refused when there is no host, and when the host belongs to
     *  the reader's own carrier. */
    public static boolean readableBy(@Nullable ProjectedHost found, @Nullable CarrierId reader) {
        if (found == null) return false;
        // This is the opposite sense to withinStructureFrame. A null reader (the world) may read
        // any host, and a reader may not read through its own carrier.
        return reader == null || !reader.equals(found.carrier());
    }

    /**
     * Look up by <em>structure</em> coordinates, without an owner check.
     */
    @Nullable
    public ProjectedHost atStructure(ResourceKey<Level> dimension, BlockPos structurePos) {
        return atStructureOwnedBy(dimension, structurePos, null);
    }

    /**
     * Same lookup, but refusing with {@code null} a host that does not belong
     * to {@code owner}; a {@code null} owner skips that check.
     */
    @Nullable
    public ProjectedHost atStructureOwnedBy(ResourceKey<Level> dimension, BlockPos structurePos,
                                            @Nullable CarrierId owner) {
        Table t = tables.get(dimension);
        if (t == null || !t.bridged() || structurePos == null) return null;
        // No structure entries at all: answer before hashing the position.
        if (t.byStructurePos().isEmpty()) return null;
        ProjectedHost h = t.byStructurePos().get(structurePos.asLong());
        if (h == null) return null;
        // With an owner given, a host of another carrier is answered as absent.
        return owner != null && !withinStructureFrame(h, owner) ? null : h;
    }

    /** Structure-frame host count for a dimension, for the diagnostics line. */
    public int structureSize(ResourceKey<Level> dimension) {
        Table t = tables.get(dimension);
        return t == null ? 0 : t.byStructurePos().size();
    }

    /**
     * The one dimension whose table holds hosts, or {@code null} when none
     * or more than one does.
     */
    @Nullable
    public ResourceKey<Level> onlyDimension() {
        ResourceKey<Level> found = null;
        for (Map.Entry<ResourceKey<Level>, Table> e : tables.entrySet()) {
            if (e.getValue().byWorldPos().isEmpty()) continue;
            if (found != null) return null; // two populated dimensions: not unambiguous
            found = e.getKey();
        }
        return found;
    }

    /** Host count for a dimension's current table. */
    public int size(ResourceKey<Level> dimension) {
        Table t = tables.get(dimension);
        return t == null ? 0 : t.byWorldPos().size();
    }

    /** The current table's hosts; empty when there is none. Order is unspecified. */
    public List<ProjectedHost> hosts(ResourceKey<Level> dimension) {
        Table t = tables.get(dimension);
        // A copy is returned, so the caller may keep it across a later begin or change it.
        return t == null ? List.of() : new ArrayList<>(t.byWorldPos().values());
    }

    /**
     * Report every world position whose answer may have changed since the
     * previous table: where a host was and is no longer, and where a host now
     * is that is new or changed power, local position, carrier or orientation.
     */
    public void forEachChange(ResourceKey<Level> dimension, Consumer<BlockPos> action) {
        forEachChange(dimension, action, null, null);
    }

    /**
     * Also hands sublevel hosts whose structure-frame output changed to
     * {@code structureAction}, and turned carriers to {@code onTurn}.
     */
    public void forEachChange(ResourceKey<Level> dimension, Consumer<BlockPos> action,
                              @Nullable Consumer<ProjectedHost> structureAction,
                              @Nullable Consumer<TurnedHost> onTurn) {
        forEachChange(dimension, action, structureAction, onTurn, null);
    }

    /**
     * The widest form: {@code onLeft} additionally receives every world
     * position the previous table held and the current one does not.
     */
    public void forEachChange(ResourceKey<Level> dimension, Consumer<BlockPos> action,
                              @Nullable Consumer<ProjectedHost> structureAction,
                              @Nullable Consumer<TurnedHost> onTurn,
                              @Nullable Consumer<BlockPos> onLeft) {
        Table now = tables.get(dimension);
        Table before = previous.get(dimension);
        if (before != null) {
            for (ProjectedHost old : before.byWorldPos().values()) {
                // A closed current table counts every previous host as gone.
                boolean stillThere = now != null && now.bridged()
                        && now.byWorldPos().containsKey(old.worldPos().asLong());
                if (!stillThere) {
                    // A host left this position; report it so its old answer
                    // gets refreshed.
                    if (onLeft != null) onLeft.accept(old.worldPos());
                    action.accept(old.worldPos());
                }
            }
        }
        // With no open current table, only departures are reported.
        if (now == null || !now.bridged()) return;
        // At most one TurnedHost per carrier: a turn moves all its hosts alike.
        Set<CarrierId> reported = null;
        for (ProjectedHost h : now.byWorldPos().values()) {
            ProjectedHost old = before == null ? null
                    : before.byWorldPos().get(h.worldPos().asLong());
            // A turn is noticed only when a host stays at the same world position, and only when
            // both poses are present.
            boolean turned = old != null && turnedSince(old.pose(), h.pose());
            // The recorded power of the old host is compared with the new host's live slot power.
            // A null slot counts as 0.
            if (old == null || old.power() != livePowerOf(h)
                    || !old.localPos().equals(h.localPos())
                    || !old.carrier().equals(h.carrier())
                    || turned) {
                action.accept(h.worldPos());
            }
            // The structure-frame write fires only when the host's output
            // changed, never merely because the host is still there.
            if (structureAction != null && h.carrier().isSubLevel()
                    && !h.localPos().equals(h.worldPos())
                    && structureOutputChanged(before, h)) {
                structureAction.accept(h);
            }
            // Count every turned host, report each turned carrier once.
            if (turned) {
                // The counter grows once per turned host, while onTurn fires once per carrier with
                // the first host met. That host depends on map order.
                turnRepublish++;
                if (onTurn != null) {
                    if (reported == null) reported = new java.util.HashSet<>();
                    if (reported.add(h.carrier())) {
                        onTurn.accept(new TurnedHost(h.carrier(), h.localPos(),
                                h.worldPos(), old.pose(), h.pose()));
                    }
                }
            }
        }
    }

    public void forEachChange(ResourceKey<Level> dimension, Consumer<BlockPos> action,
                              @Nullable Consumer<TurnedHost> onTurn) {
        forEachChange(dimension, action, null, onTurn);
    }

    /**
     * Whether this host's structure-frame output differs from what the
     * previous table held at its local position.
     */
    private static boolean structureOutputChanged(@Nullable Table before, ProjectedHost h) {
        // A closed previous table is treated the same as none.
        if (before == null || !before.bridged()) {
            // No previous table: a host is only announced if it is powered.
            return livePowerOf(h) != 0;
        }
        // The lookup is by local position, so prev may belong to another carrier that used the
        // same local cell.
        ProjectedHost prev = before.byStructurePos().get(h.localPos().asLong());
        if (prev == null) {
            return livePowerOf(h) != 0;
        }
        // A different carrier at the same local cell also counts as a change.
        return !prev.carrier().equals(h.carrier()) || prev.power() != livePowerOf(h);
    }

    private static boolean turnedSince(@Nullable CarrierPose before, @Nullable CarrierPose now) {
        if (before == null || now == null) return false;
        // The orientation is compared through the pose only; a change of position alone is not a
        // turn.
        return !before.sameOrientation(now);
    }

    private static int livePowerOf(ProjectedHost h) {
        return h.slot() == null ? 0 : h.slot().power;
    }

    /** Record a projected query that found a host; {@code null} is ignored. */
    public void noteQuery(@Nullable ProjectedHost h) {
        if (h == null) return;
        // Misses are not counted. The last query keeps the host's recorded power, not its slot
        // power.
        queries++;
        lastQueryPos = h.worldPos();
        lastQueryPower = h.power();
    }

    public long queries() { return queries; }
    public int queriesThisTick() { return queriesThisTick; }

    /** Record a structure-frame read. */
    public void noteStructureQuery(@Nullable ProjectedHost h) {
        if (h == null) return;
        structureQueries++;
        readMode = ReadMode.STRUCTURE_FRAME;
    }

    /**
     * Record that a read was about to cross a structure boundary and was
     * refused.
     */
    public void noteStructureFrameDeclined(@Nullable ProjectedHost h) {
        // A null host is still counted, but it leaves lastDeclinedCarrier at the earlier value.
        structureDeclines++;
        if (h != null) lastDeclinedCarrier = h.carrier();
        readMode = ReadMode.CROSS_STRUCTURE_DECLINED;
        // Each decline is also passed to the read trace.
        com.sellatra.redstonecircuit.logic.SignalReadTrace.declined();
    }

    public ReadMode readMode() { return readMode; }
    public long structureDeclines() { return structureDeclines; }
    @Nullable public CarrierId lastDeclinedCarrier() { return lastDeclinedCarrier; }
    public long structureQueries() { return structureQueries; }

    /** One line for the diagnostics command. */
    public String describe(ResourceKey<Level> dimension) {
        Table t = tables.get(dimension);
        if (t == null) return "projected=0 (no pass has run in this dimension yet)";
        // A closed table reports zero here, whatever hosts it might otherwise hold.
        if (!t.bridged()) return "projected=0 (bridge closed: carrierFreezeWorldIo=true, neither direction is open)";
        return "projected=" + t.byWorldPos().size()
                + " host(s) worldQueries=" + queries + " (thisTick=" + queriesThisTick + ")"
                + " structureFrames=" + t.byStructurePos().size()
                + " structureQueries=" + structureQueries + " via=structure-frame"
                + " structureDeclines=" + structureDeclines + " via=world-projection"
                + " lastRead=" + readMode.name().toLowerCase(java.util.Locale.ROOT)
                + " turnRepublish=" + turnRepublish
                + (lastQueryPos == null ? "" : " last=" + lastQueryPos.toShortString() + " out=" + lastQueryPower);
    }

    /**
     * Drop a dimension's current and previous tables.
     */
    public void clear(ResourceKey<Level> dimension) {
        // Only tables are dropped; the query, decline and turn counters are kept across clear and
        // clearAll.
        tables.remove(dimension);
        previous.remove(dimension);
    }

    /** Drop every dimension's tables. */
    public void clearAll() { tables.clear(); previous.clear(); }
}
