/*
 * Keeps slots that were lifted out of the world while a moving carrier holds them, so they can be
 * written back when it stops. Each captured slot becomes a CarriedHost filed twice: under its
 * carrier's UUID and local position, and under the world position it answers at (its at()). Each
 * method that replaces a record re-binds it in the world-position map so lookups there stay
 * current. Claims copy a slot from a SlotWorld and clear it there; releases write the snapshot
 * back at a landing or at the origin and keep the record as landed until forgetReleased or
 * forgetCarrier drops it. saveInto and load carry the index across reloads, and load rebuilds the
 * world-position map from the filed hosts.
 */
package com.sellatra.redstonecircuit.carrier;

import com.sellatra.redstonecircuit.data.Slot;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

public final class CarriedHostIndex {
    /**
     * Access to the live slot grid: the index reads and clears slots through it and writes copies
     * back on release; set with null empties a position.
     */
    public interface SlotWorld {
        @Nullable
        Slot get(BlockPos pos);

        void set(BlockPos pos, @Nullable Slot slot);
    }

    /**
     * HELD means nothing was written because both the preferred landing and the origin were
     * occupied; UNKNOWN_CARRIER means nothing is filed under the carrier, and NOT_CARRIED means
     * the carrier has no host at that local position.
     */
    public enum ReleaseStatus {
        LANDED,
        LANDED_AT_ORIGIN,
        ALREADY_RELEASED,
        UNKNOWN_CARRIER,
        NOT_CARRIED,
        HELD
    }

    /**
     * For release the positions describe the one host; for releaseAll they describe the first live
     * host, while the counts tally every live host.
     */
    public record ReleaseOutcome(
            ReleaseStatus status,
            @Nullable BlockPos origin,
            @Nullable BlockPos localPos,
            @Nullable BlockPos landing,
            int moved,
            int alreadyReleased,
            int conflicts,
            int held) {
        public boolean wrote() {
            return moved > 0;
        }

        public String describe() {
            return status
                    + " origin=" + shortPos(origin)
                    + " local=" + shortPos(localPos)
                    + " landing=" + shortPos(landing)
                    + " moved=" + moved
                    + " alreadyReleased=" + alreadyReleased
                    + " conflicts=" + conflicts
                    + " held=" + held;
        }
    }

    /**
     * claimed is false when no slot stood at the source position; alreadyCarried means a live host
     * already held the local position and nothing changed.
     */
    public record ClaimOutcome(boolean claimed, boolean moved, boolean alreadyCarried, BlockPos origin, BlockPos localPos,
                               @Nullable Slot slot) {
        public boolean performed() {
            return claimed && moved && !alreadyCarried;
        }

        public String describe() {
            return (claimed ? (alreadyCarried ? "already-carried" : "claimed") : "no-component")
                    + " origin=" + shortPos(origin)
                    + " local=" + shortPos(localPos)
                    + " type=" + (slot == null ? "-" : slot.type);
        }
    }

    /**
     * Maps a host's local position to the world position it should land at; passing a null Landing
     * to a release makes each host aim for its own origin.
     */
    @FunctionalInterface
    public interface Landing {
        BlockPos landingFor(BlockPos localPos);
    }

    /** Move result of {@link #moveLocals(CarrierId, Map)}. */
    public record LocalMoves(int moved, int blocked) {
        public static final LocalMoves NONE = new LocalMoves(0, 0);

        public boolean movedAny() {
            return moved > 0;
        }
    }

    /**
     * Carrier UUID to a map keyed by BlockPos.asLong of the local position; it holds live and
     * landed hosts alike until they are forgotten.
     */
    private final Map<UUID, Long2ObjectMap<CarriedHost>> byCarrier = new HashMap<>();
    /**
     * Keyed by the long of host.at(); it holds one host per world position, so when two hosts
     * share one, the last bound answers.
     */
    private final Long2ObjectMap<CarriedHost> byPosition = new Long2ObjectOpenHashMap<>();
    /**
     * The only record of carrier kind: UUIDs not in it come back from kindOf as CONTRAPTION.
     * Entries can outlive a carrier's hosts, since markKind also runs on claims and releases that
     * change nothing.
     */
    private final Set<UUID> subLevelIds = new HashSet<>();

    /**
     * Counts landed hosts too, so an index holding only released hosts is not empty.
     */
    public boolean isEmpty() {
        return byPosition.isEmpty();
    }

    public int carrierCount() {
        return byCarrier.size();
    }

    /** Every carrier that has hosts filed, landed or not; a copy, so the index may change while it is walked. */
    public List<CarrierId> carriers() {
        List<CarrierId> out = new ArrayList<>(byCarrier.size());
        for (UUID uuid : byCarrier.keySet()) {
            out.add(kindOf(uuid));
        }
        return out;
    }

    public int size() {
        return byPosition.size();
    }

    /**
     * Keeps only hosts whose landed flag is false, preserving their order.
     */
    private static List<CarriedHost> filterLive(List<CarriedHost> hosts) {
        List<CarriedHost> out = new ArrayList<>(hosts.size());
        for (CarriedHost host : hosts) {
            if (!host.landed()) {
                out.add(host);
            }
        }
        return out;
    }

    private void markKind(CarrierId carrier) {
        if (carrier.isSubLevel()) {
            subLevelIds.add(carrier.uuid());
        }
    }

    /**
     * Rebuilds a CarrierId from a bare UUID, because the maps key carriers by UUID alone.
     */
    private CarrierId kindOf(UUID uuid) {
        return new CarrierId(subLevelIds.contains(uuid) ? CarrierKind.SUB_LEVEL : CarrierKind.CONTRAPTION, uuid);
    }

    private static String shortPos(@Nullable BlockPos pos) {
        return pos == null ? "-" : pos.toShortString();
    }

    @Nullable
    public Slot slotAt(BlockPos worldPos, SlotWorld world) {
        Slot live = world.get(worldPos);
        if (live != null) {
            return live;
        }
        CarriedHost host = byPosition.get(worldPos.asLong());
        return host == null ? null : host.slot();
    }

    /**
     * The slot is read and cleared at the same world position that is recorded as the host's
     * origin.
     */
    public ClaimOutcome claim(CarrierId carrier, BlockPos localPos, BlockPos worldPos, SlotWorld world) {
        return fill(carrier, localPos, worldPos, worldPos, world);
    }

    /**
     * storedAt is where the slot is read and cleared; origin is what a release falls back to when
     * the preferred landing is taken.
     */
    public ClaimOutcome fill(CarrierId carrier, BlockPos localPos, BlockPos origin, BlockPos storedAt, SlotWorld world) {
        return file(carrier, localPos, origin, storedAt, world);
    }

    /**
     * A live host at the local position short-circuits with an already-carried outcome and leaves
     * the world alone; a landed host there is replaced by the new capture. markKind runs first, so
     * even a no-component result flags a sub-level carrier.
     */
    private ClaimOutcome file(
            CarrierId carrier,
            BlockPos localPos,
            BlockPos origin,
            BlockPos storedAt,
            SlotWorld world) {
        BlockPos local = localPos.immutable();
        BlockPos from = storedAt.immutable();
        BlockPos recorded = origin.immutable();
        markKind(carrier);
        CarriedHost existing = at(carrier, local);
        if (existing != null && !existing.landed()) {
            return new ClaimOutcome(true, false, true, existing.origin(), local, existing.slot());
        }
        Slot live = world.get(from);
        if (live == null) {
            return new ClaimOutcome(false, false, false, recorded, local, null);
        }
        // The copy is taken before the source is cleared, and the filed record and the returned
        // outcome both hold that copy.
        Slot snapshot = live.copy();
        world.set(from, null);
        CarriedHost captured = CarriedHost.captured(recorded, local, snapshot);
        byCarrier.computeIfAbsent(carrier.uuid(), key -> new Long2ObjectOpenHashMap<>())
                .put(local.asLong(), captured);
        bind(captured);
        return new ClaimOutcome(true, true, false, recorded, local, snapshot);
    }

    @Nullable
    public CarriedHost registerAt(
            CarrierId carrier,
            BlockPos localPos,
            BlockPos origin,
            BlockPos storedAt,
            SlotWorld world) {
        if (carrier == null || localPos == null || origin == null || storedAt == null || world == null) {
            return null;
        }
        BlockPos local = localPos.immutable();
        CarriedHost existing = at(carrier, local);
        if (existing != null && !existing.landed()) {
            return existing;
        }
        BlockPos recorded = origin.immutable();
        Slot live = world.get(storedAt.immutable());
        Slot snapshot = live == null ? null : live.copy();
        if (snapshot != null) {
            world.set(storedAt.immutable(), null);
        }
        markKind(carrier);
        CarriedHost filed = new CarriedHost(recorded, local, snapshot, recorded, false, false);
        byCarrier.computeIfAbsent(carrier.uuid(), key -> new Long2ObjectOpenHashMap<>())
                .put(local.asLong(), filed);
        bind(filed);
        return filed;
    }

    /** Moves every host filed under one carrier to another; live hosts already under the target keep their place. */
    public int rekey(CarrierId from, CarrierId to) {
        if (from == null || to == null || from.uuid().equals(to.uuid())) {
            return 0;
        }
        Long2ObjectMap<CarriedHost> source = byCarrier.remove(from.uuid());
        // The source's sub-level flag is removed and handed to the target, so a target passed as a
        // contraption still reads as a sub-level afterwards.
        boolean wasSubLevel = subLevelIds.remove(from.uuid());
        if (source == null || source.isEmpty()) {
            if (wasSubLevel || to.isSubLevel()) {
                markKind(to);
            }
            return 0;
        }
        if (wasSubLevel && !to.isSubLevel()) {
            subLevelIds.add(to.uuid());
        }
        markKind(to);
        Long2ObjectMap<CarriedHost> target = byCarrier.computeIfAbsent(to.uuid(),
                key -> new Long2ObjectOpenHashMap<>());
        int moved = 0;
        for (CarriedHost host : source.values()) {
            long local = host.localPos().asLong();
            CarriedHost incumbent = target.get(local);
            // A live incumbent keeps its place and the source host is dropped; if the dropped host
            // had landed, its world binding is removed too.
            if (incumbent != null && !incumbent.landed()) {
                if (host.landed()) {
                    byPosition.remove(host.at().asLong());
                }
                continue;
            }
            // A landed incumbent at the same local position is overwritten, and the moved host is
            // re-bound at its own at().
            target.put(local, host);
            byPosition.put(host.at().asLong(), host);
            moved++;
        }
        if (target.isEmpty()) {
            byCarrier.remove(to.uuid());
        }
        return moved;
    }

    @Nullable
    public CarriedHost at(CarrierId carrier, BlockPos localPos) {
        Long2ObjectMap<CarriedHost> hosts = byCarrier.get(carrier.uuid());
        return hosts == null ? null : hosts.get(localPos.asLong());
    }

    /**
     * An immutable copy in the map's unspecified order, empty for an unknown carrier.
     */
    public List<CarriedHost> hostsOf(CarrierId carrier) {
        Long2ObjectMap<CarriedHost> hosts = byCarrier.get(carrier.uuid());
        return hosts == null || hosts.isEmpty() ? List.of() : List.copyOf(hosts.values());
    }

    public List<CarriedHost> liveHostsOf(CarrierId carrier) {
        return filterLive(hostsOf(carrier));
    }

    /**
     * Built from the world-position map, so a host shadowed by another bound at the same world
     * position is not listed.
     */
    public List<CarriedHost> liveHosts() {
        return filterLive(new ArrayList<>(byPosition.values()));
    }

    /**
     * Includes landed hosts; a null carrier yields 0.
     */
    public int hostCount(CarrierId carrier) {
        Long2ObjectMap<CarriedHost> hosts = carrier == null ? null : byCarrier.get(carrier.uuid());
        return hosts == null ? 0 : hosts.size();
    }

    public int carriedCount() {
        int n = 0;
        for (CarriedHost host : byPosition.values()) {
            if (!host.landed()) {
                n++;
            }
        }
        return n;
    }

    /**
     * True for landed hosts too; isCarried below counts only hosts still riding.
     */
    public boolean isDisplaced(BlockPos worldPos) {
        return byPosition.containsKey(worldPos.asLong());
    }

    public boolean isCarried(BlockPos worldPos) {
        CarriedHost host = byPosition.get(worldPos.asLong());
        return host != null && !host.landed();
    }

    @Nullable
    public CarriedHost updateSlot(CarrierId carrier, BlockPos localPos, @Nullable Slot slot) {
        Long2ObjectMap<CarriedHost> hosts = byCarrier.get(carrier.uuid());
        if (hosts == null) {
            return null;
        }
        BlockPos local = localPos.immutable();
        CarriedHost existing = hosts.get(local.asLong());
        if (existing == null) {
            return null;
        }
        CarriedHost updated = existing.withSlot(slot);
        hosts.put(local.asLong(), updated);
        bind(updated);
        return updated;
    }

    /**
     * Keeps the host record and only empties its slot; true when such a host existed.
     */
    public boolean removeSlot(CarrierId carrier, BlockPos localPos) {
        return updateSlot(carrier, localPos, null) != null;
    }

    /**
     * Drops every host of the carrier and returns how many there were, landed ones included. A
     * world binding is removed only if it still answers to this host (same object, or same local
     * position and origin), so another carrier's host bound at that position keeps its entry.
     */
    public int forgetCarrier(CarrierId carrier) {
        Long2ObjectMap<CarriedHost> hosts = byCarrier.remove(carrier.uuid());
        subLevelIds.remove(carrier.uuid());
        if (hosts == null || hosts.isEmpty()) {
            return 0;
        }
        for (CarriedHost host : hosts.values()) {
            CarriedHost answering = byPosition.get(host.at().asLong());
            if (answering == null || (answering == host)
                    || (answering.localPos().equals(host.localPos()) && answering.origin().equals(host.origin()))) {
                byPosition.remove(host.at().asLong());
            }
        }
        return hosts.size();
    }

    @Nullable
    public CarriedHost discard(CarrierId carrier, BlockPos localPos) {
        if (carrier == null || localPos == null) {
            return null;
        }
        Long2ObjectMap<CarriedHost> hosts = byCarrier.get(carrier.uuid());
        if (hosts == null) {
            return null;
        }
        BlockPos local = localPos.immutable();
        CarriedHost host = hosts.get(local.asLong());
        if (host == null || host.landed()) {
            return null;
        }
        hosts.remove(local.asLong());
        CarriedHost answering = byPosition.get(host.at().asLong());
        if (answering == null || answering == host
                || (answering.localPos().equals(host.localPos()) && answering.origin().equals(host.origin()))) {
            byPosition.remove(host.at().asLong());
        }
        if (hosts.isEmpty()) {
            byCarrier.remove(carrier.uuid());
        }
        return host;
    }

    @Nullable
    public CarrierId carrierForUuid(@Nullable UUID uuid) {
        if (uuid == null) {
            return null;
        }
        return byCarrier.containsKey(uuid) ? kindOf(uuid) : null;
    }

    @Nullable
    public CarrierId carrierHolding(BlockPos worldPos) {
        CarriedHost host = byPosition.get(worldPos.asLong());
        if (host == null) {
            return null;
        }
        for (var entry : byCarrier.entrySet()) {
            CarriedHost found = entry.getValue().get(host.localPos().asLong());
            if (found != null && found.origin().equals(host.origin())) {
                return kindOf(entry.getKey());
            }
        }
        return null;
    }

    /**
     * Includes positions bound by landed hosts, decoded from their long keys.
     */
    public List<BlockPos> displacedWorldPositions() {
        List<BlockPos> out = new ArrayList<>(byPosition.size());
        for (long key : byPosition.keySet()) {
            out.add(BlockPos.of(key));
        }
        return out;
    }

    /**
     * Lists at most twelve local positions, adding the at() position for landed ones, then a count
     * of the rest. For a live host at local 0,1,0 and one landed from local 1,1,0 at 5,64,5 this
     * yields "hosts=2 riding=1 local=[0, 1, 0 1, 1, 0->5, 64, 5]", in map order.
     */
    public String summary(CarrierId carrier) {
        List<CarriedHost> hosts = hostsOf(carrier);
        if (hosts.isEmpty()) {
            return "hosts=0";
        }
        StringBuilder sb = new StringBuilder("hosts=").append(hosts.size());
        int live = 0;
        for (CarriedHost host : hosts) {
            if (!host.landed()) {
                live++;
            }
        }
        sb.append(" riding=").append(live).append(" local=[");
        int limit = Math.min(hosts.size(), 12);
        for (int i = 0; i < limit; i++) {
            CarriedHost host = hosts.get(i);
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(host.localPos().toShortString());
            if (host.landed()) {
                sb.append("->").append(host.at().toShortString());
            }
        }
        if (hosts.size() > limit) {
            sb.append(" ...+").append(hosts.size() - limit);
        }
        return sb.append(']').toString();
    }

    /**
     * Relocates live hosts of one carrier from one local position to another, keeping origin,
     * slot, at() and flags. Entries with null ends and entries whose source holds no live host are
     * skipped without counting as blocked.
     */
    public LocalMoves moveLocals(@Nullable CarrierId carrier, @Nullable Map<BlockPos, BlockPos> moves) {
        if (carrier == null || moves == null || moves.isEmpty()) {
            return LocalMoves.NONE;
        }
        Long2ObjectMap<CarriedHost> hosts = byCarrier.get(carrier.uuid());
        if (hosts == null) {
            return LocalMoves.NONE;
        }

        Map<BlockPos, CarriedHost> leaving = new LinkedHashMap<>();
        for (var entry : moves.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            CarriedHost host = hosts.get(entry.getKey().asLong());
            if (host != null && !host.landed()) {
                leaving.put(entry.getKey().immutable(), host);
            }
        }
        if (leaving.isEmpty()) {
            return LocalMoves.NONE;
        }

        // A move is blocked when its target holds a host that is not itself leaving (landed hosts
        // included), or when an earlier move already claimed that target.
        Map<BlockPos, BlockPos> planned = new LinkedHashMap<>();
        Set<BlockPos> targets = new HashSet<>();
        int blocked = 0;
        for (var entry : leaving.entrySet()) {
            BlockPos from = entry.getKey();
            BlockPos to = moves.get(from).immutable();
            if ((hosts.containsKey(to.asLong()) && !leaving.containsKey(to)) || !targets.add(to)) {
                blocked++;
                continue;
            }
            planned.put(from, to);
        }
        // Drops moves into a source whose own move was blocked, repeating until stable because
        // each drop can strand another. Example: A to B, B to C with a stationary host at C: B to
        // C is blocked above, then A to B is dropped here because B stays, giving moved 0 and
        // blocked 2.
        boolean changed = true;
        while (changed) {
            changed = false;
            var it = planned.entrySet().iterator();
            while (it.hasNext()) {
                BlockPos to = it.next().getValue();
                if (leaving.containsKey(to) && !planned.containsKey(to)) {
                    it.remove();
                    blocked++;
                    changed = true;
                }
            }
        }
        if (planned.isEmpty()) {
            return new LocalMoves(0, blocked);
        }

        // All planned sources are vacated before any host is put back, so chains and swaps such as
        // A to B with B to A do not overwrite each other.
        for (BlockPos from : planned.keySet()) {
            hosts.remove(from.asLong());
        }
        int moved = 0;
        for (var entry : planned.entrySet()) {
            CarriedHost host = leaving.get(entry.getKey());
            BlockPos to = entry.getValue();
            CarriedHost relocated = new CarriedHost(
                    host.origin(), to, host.slot(), host.at(), host.landed(), host.conflict());
            hosts.put(to.asLong(), relocated);
            bind(relocated);
            moved++;
        }
        return new LocalMoves(moved, blocked);
    }

    /**
     * Lands every live host of the carrier; hosts already landed are left alone, and a carrier
     * with none live reports ALREADY_RELEASED.
     */
    public ReleaseOutcome releaseAll(
            CarrierId carrier,
            @Nullable Landing landing,
            SlotWorld world) {
        Long2ObjectMap<CarriedHost> hosts = byCarrier.get(carrier.uuid());
        if (hosts == null) {
            return new ReleaseOutcome(ReleaseStatus.UNKNOWN_CARRIER, null, null, null, 0, 0, 0, 0);
        }
        List<CarriedHost> live = liveHostsOf(carrier);
        if (live.isEmpty()) {
            return new ReleaseOutcome(ReleaseStatus.ALREADY_RELEASED, null, null, null, 0, 0, 0, 0);
        }
        int moved = 0;
        int conflicts = 0;
        int held = 0;
        CarriedHost example = live.get(0);
        // Only the first live host's landing is reported; a null Landing reports its origin.
        BlockPos exampleLanding = landing == null ? example.origin() : landing.landingFor(example.localPos());
        for (CarriedHost host : live) {
            // A host whose world position is answered by another carrier's live host is skipped
            // and counted as a conflict without writing.
            if (heldByAnotherCarrier(host)) {
                conflicts++;
                continue;
            }
            BlockPos preferred = landing == null ? host.origin() : landing.landingFor(host.localPos());
            BlockPos written = writeBack(host, preferred, world);
            if (written == null) {
                held++;
                continue;
            }
            moved++;
            // Landing anywhere but the preferred position means writeBack fell back to the origin,
            // which also counts as a conflict.
            boolean atOrigin = !written.equals(preferred);
            if (atOrigin) {
                conflicts++;
            }
            put(hosts, host, written, atOrigin);
        }
        // With nothing moved, HELD wins if any host was held, else ALREADY_RELEASED; with any
        // move, any conflict, including a skipped host, turns LANDED into LANDED_AT_ORIGIN.
        ReleaseStatus status = moved == 0
                ? (held > 0 ? ReleaseStatus.HELD : ReleaseStatus.ALREADY_RELEASED)
                : (conflicts > 0 ? ReleaseStatus.LANDED_AT_ORIGIN : ReleaseStatus.LANDED);
        return new ReleaseOutcome(
                status,
                example.origin(),
                example.localPos(),
                exampleLanding,
                moved,
                live.size() - moved - held - conflicts,
                conflicts,
                held);
    }

    /**
     * True when a different, still-riding host answers at this host's world position and differs
     * in local position or origin; a record matching both counts as the same host.
     */
    private boolean heldByAnotherCarrier(CarriedHost host) {
        CarriedHost answering = byPosition.get(host.at().asLong());
        return answering != null
                && !answering.landed()
                && answering != host
                && (!answering.localPos().equals(host.localPos()) || !answering.origin().equals(host.origin()));
    }

    /**
     * markKind runs before the lookup, so a sub-level carrier is flagged even when the result is
     * UNKNOWN_CARRIER.
     */
    public ReleaseOutcome release(
            CarrierId carrier,
            BlockPos localPos,
            @Nullable Landing landing,
            SlotWorld world) {
        BlockPos local = localPos.immutable();
        markKind(carrier);
        Long2ObjectMap<CarriedHost> hosts = byCarrier.get(carrier.uuid());
        if (hosts == null) {
            return new ReleaseOutcome(ReleaseStatus.UNKNOWN_CARRIER, null, local, null, 0, 0, 0, 0);
        }
        CarriedHost host = hosts.get(local.asLong());
        if (host == null) {
            return new ReleaseOutcome(ReleaseStatus.NOT_CARRIED, null, local, null, 0, 0, 0, 0);
        }
        if (host.landed()) {
            return new ReleaseOutcome(
                    ReleaseStatus.ALREADY_RELEASED,
                    host.origin(),
                    local,
                    host.at(),
                    0,
                    1,
                    0,
                    0);
        }

        // A null Landing aims at the origin, so writeBack then either writes there or holds, and
        // the result is never LANDED_AT_ORIGIN.
        BlockPos preferred = landing == null ? host.origin() : landing.landingFor(local);
        BlockPos written = writeBack(host, preferred, world);
        if (written == null) {
            // A held host stays carried; the outcome counts it as both a conflict and held, and
            // reports the preferred position as the landing.
            return new ReleaseOutcome(ReleaseStatus.HELD, host.origin(), local, preferred, 0, 0, 1, 1);
        }

        boolean atOrigin = !written.equals(preferred);
        put(hosts, host, written, atOrigin);
        return new ReleaseOutcome(
                atOrigin ? ReleaseStatus.LANDED_AT_ORIGIN : ReleaseStatus.LANDED,
                host.origin(),
                local,
                preferred,
                1,
                0,
                atOrigin ? 1 : 0,
                0);
    }

    @Nullable
    private BlockPos writeBack(CarriedHost host, BlockPos preferred, SlotWorld world) {
        BlockPos target = preferred.immutable();
        if (taken(target, world) && !target.equals(host.origin())) {
            target = host.origin();
        }
        if (taken(target, world)) {
            return null;
        }
        Slot slot = host.slot();
        if (slot != null) {
            world.set(target, slot.copy());
        }
        return target;
    }

    /**
     * A world slot counts as occupying the position unless it belongs to a landed host bound
     * there, so a slot left by an earlier release can be written over.
     */
    private boolean taken(BlockPos target, SlotWorld world) {
        if (world.get(target) == null) {
            return false;
        }
        CarriedHost mine = byPosition.get(target.asLong());
        return mine == null || !mine.landed();
    }

    /**
     * The binding under the pre-release at() is removed before the released record is bound under
     * its own at(), so the world-position map does not keep the carried record.
     */
    private void put(Long2ObjectMap<CarriedHost> hosts, CarriedHost host, BlockPos landing, boolean atOrigin) {
        CarriedHost record = atOrigin ? host.releasedToOrigin() : host.releasedTo(landing);
        hosts.put(host.localPos().asLong(), record);
        byPosition.remove(host.at().asLong());
        bind(record);
    }

    /**
     * Overwrites any host already bound at the same world position.
     */
    private void bind(CarriedHost host) {
        byPosition.put(host.at().asLong(), host);
    }

    public void clear() {
        byCarrier.clear();
        byPosition.clear();
        subLevelIds.clear();
    }

    /**
     * Drops carriers with no live host left, including those with empty maps, and returns them
     * with their kinds. The world-position map is then rebuilt from the remaining carriers, so
     * where two hosts share a position the last one iterated answers.
     */
    public List<CarrierId> forgetReleased() {
        List<UUID> finished = new ArrayList<>();
        for (var entry : byCarrier.entrySet()) {
            if (filterLive(List.copyOf(entry.getValue().values())).isEmpty()) {
                finished.add(entry.getKey());
            }
        }
        if (finished.isEmpty()) {
            return List.of();
        }
        List<CarrierId> forgotten = new ArrayList<>(finished.size());
        for (UUID uuid : finished) {
            forgotten.add(kindOf(uuid));
        }
        Set<UUID> gone = new HashSet<>(finished);
        byCarrier.keySet().removeAll(gone);
        subLevelIds.removeAll(gone);
        byPosition.clear();
        for (var entry : byCarrier.entrySet()) {
            for (CarriedHost host : entry.getValue().values()) {
                byPosition.put(host.at().asLong(), host);
            }
        }
        return List.copyOf(forgotten);
    }

    /**
     * Uses the same no-live-host test as forgetReleased, so empty carriers count too.
     */
    public int releasedCarrierCount() {
        int count = 0;
        for (Long2ObjectMap<CarriedHost> hosts : byCarrier.values()) {
            if (filterLive(List.copyOf(hosts.values())).isEmpty()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Writes a "carriers" list of uuid plus "hosts" entries, skipping empty carriers and hosts
     * whose save() returns null, and a separate "subLevels" list of uuid compounds, which may name
     * carriers that have no hosts.
     */
    public void saveInto(CompoundTag tag) {
        ListTag list = new ListTag();
        for (var entry : byCarrier.entrySet()) {
            if (entry.getValue().isEmpty()) {
                continue;
            }
            CompoundTag carrierTag = new CompoundTag();
            carrierTag.putUUID("uuid", entry.getKey());
            ListTag hosts = new ListTag();
            for (CarriedHost host : entry.getValue().values()) {
                CompoundTag saved = host.save();
                if (saved != null) {
                    hosts.add(saved);
                }
            }
            carrierTag.put("hosts", hosts);
            list.add(carrierTag);
        }
        tag.put("carriers", list);
        ListTag subLevels = new ListTag();
        for (UUID uuid : subLevelIds) {
            CompoundTag idTag = new CompoundTag();
            idTag.putUUID("uuid", uuid);
            subLevels.add(idTag);
        }
        tag.put("subLevels", subLevels);
    }

    /**
     * A null tag gives an empty index. Carrier entries without a uuid, hosts that fail to load and
     * carriers left with no hosts are skipped.
     */
    public static CarriedHostIndex load(@Nullable CompoundTag tag) {
        CarriedHostIndex index = new CarriedHostIndex();
        if (tag == null) {
            return index;
        }
        ListTag list = tag.getList("carriers", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag carrierTag = list.getCompound(i);
            if (!carrierTag.hasUUID("uuid")) {
                continue;
            }
            UUID uuid = carrierTag.getUUID("uuid");
            Long2ObjectMap<CarriedHost> hosts = new Long2ObjectOpenHashMap<>();
            ListTag hostList = carrierTag.getList("hosts", Tag.TAG_COMPOUND);
            for (int j = 0; j < hostList.size(); j++) {
                CarriedHost host = CarriedHost.load(hostList.getCompound(j));
                if (host != null) {
                    hosts.put(host.localPos().asLong(), host);
                }
            }
            if (!hosts.isEmpty()) {
                index.byCarrier.put(uuid, hosts);
            }
        }
        ListTag subLevels = tag.getList("subLevels", Tag.TAG_COMPOUND);
        for (int i = 0; i < subLevels.size(); i++) {
            CompoundTag idTag = subLevels.getCompound(i);
            if (idTag.hasUUID("uuid")) {
                index.subLevelIds.add(idTag.getUUID("uuid"));
            }
        }
        // Binding waits until every carrier is filed, so the world-position map mirrors byCarrier;
        // where two hosts share a world position, the one iterated last answers.
        for (var entry : index.byCarrier.entrySet()) {
            for (CarriedHost host : entry.getValue().values()) {
                index.bind(host);
            }
        }
        return index;
    }
}
