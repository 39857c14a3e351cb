package com.sellatra.redstonecircuit.logic;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.block.SuperconductingWireBlock;
import com.sellatra.redstonecircuit.block.SyncTorchBlock;
import com.sellatra.redstonecircuit.carrier.CarriedBlockRemoval;
import com.sellatra.redstonecircuit.carrier.CarriedHost;
import com.sellatra.redstonecircuit.carrier.CarriedHostIndex;
import com.sellatra.redstonecircuit.carrier.CarriedSyncTorches;
import com.sellatra.redstonecircuit.carrier.CarrierId;
import com.sellatra.redstonecircuit.carrier.CarrierPose;
import com.sellatra.redstonecircuit.carrier.CarrierProjection;
import com.sellatra.redstonecircuit.carrier.CarrierStore;
import com.sellatra.redstonecircuit.carrier.ProductFrame;
import com.sellatra.redstonecircuit.data.ComponentType;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.data.Slot;
import com.sellatra.redstonecircuit.network.HostSync;
import com.sellatra.redstonecircuit.structure.pocket.PocketSpace;

import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Drives every sync torch. All members of one channel light together as soon
 * as any member hears an input from outside the group; a torch on no channel
 * answers only to its own inputs.
 */
public final class SyncGroups {

	private SyncGroups() {}

	/** Members seen and writes made by the last pass that ran. */
	private static int lastPassMembers;
	private static int lastPassWrites;

	/** {@code {members, writes}} of the pass last run. */
	public static int[] lastPass() {
		// A fresh array on each call. After a tick that settles early, the figures describe the
		// final pass, which wrote nothing.
		return new int[] { lastPassMembers, lastPassWrites };
	}

	/**
	 * One place a sync torch can stand: a world position, or a local position
	 * inside one carrier's frame. Two carriers may hold an equal local
	 * position, so the carrier is part of the identity.
	 */
	record Spot(@Nullable CarrierId carrier, BlockPos pos) {

		static Spot standing(BlockPos pos) {
			// Positions are made immutable, so a mutable position passed in cannot change a key
			// already held in a set or map.
			return new Spot(null, pos.immutable());
		}

		static Spot carried(CarrierId carrier, BlockPos local) {
			return new Spot(carrier, local.immutable());
		}

		boolean isCarried() {
			return carrier != null;
		}
	}

	/**
	 * A group member for the sync-group preview that is resident inside a
	 * carrier's local frame.
	 */
	public record CarriedSpot(CarrierId carrier, BlockPos local) {}

	/**
	 * The standing channel members and carried channel members captured together
	 * for a sync-group preview.
	 */
	public record Snapshot(Map<Integer, Collection<BlockPos>> standing,
						   Map<Integer, Collection<CarriedSpot>> carried) {}

	/**
	 * Which channel each sync torch is on, or whether it stands solo, as
	 * collected for one pass.
	 */
	static final class Roster {

		private final Map<Integer, Set<Spot>> members = new LinkedHashMap<>();
		private final Set<Spot> solo = new LinkedHashSet<>();

		void put(BlockPos pos, int channel) {
			putSpot(Spot.standing(pos), channel);
		}

		void putSolo(BlockPos pos) {
			solo.add(Spot.standing(pos));
		}

		void putCarried(CarrierId carrier, BlockPos local, int channel) {
			putSpot(Spot.carried(carrier, local), channel);
		}

		void putSoloCarried(CarrierId carrier, BlockPos local) {
			solo.add(Spot.carried(carrier, local));
		}

		private void putSpot(Spot spot, int channel) {
			// A value that is not a channel is dropped here, not made solo; solo spots come in
			// through putSolo.
			if (!SyncTorchRule.isChannel(channel)) {
				return;
			}
			// A spot put on a channel leaves the solo set, so a later channel entry wins over an
			// earlier solo one. putSolo does not remove a channel entry.
			solo.remove(spot);
			members.computeIfAbsent(channel, ignored -> new LinkedHashSet<>()).add(spot);
		}

		/** Whether {@code spot} is on the roster at all, solo or on a channel. */
		boolean holds(Spot spot) {
			if (solo.contains(spot)) {
				return true;
			}
			for (Set<Spot> group : members.values()) {
				if (group.contains(spot)) {
					return true;
				}
			}
			return false;
		}

		/** The channels with at least one member. */
		Set<Integer> channels() {
			return Set.copyOf(members.keySet());
		}

		/** The members of {@code channel}; empty for an unknown channel. */
		Set<Spot> membersOf(int channel) {
			Set<Spot> group = members.get(channel);
			return group == null ? Set.of() : Set.copyOf(group);
		}

		/** Torches on no channel. */
		Set<Spot> soloSpots() {
			return Set.copyOf(solo);
		}
	}

	/**
	 * The present members of one channel, split by frame: world positions for
	 * standing torches, local positions per carrier for carried ones.
	 */
	static final class GroupMembers {

		private final Set<BlockPos> world;
		private final Map<CarrierId, Set<BlockPos>> inside;
		/** No members: the asking torch stands alone. */
		static final GroupMembers ALONE = new GroupMembers(Set.of(), Map.of());

		private GroupMembers(Set<BlockPos> world, Map<CarrierId, Set<BlockPos>> inside) {
			this.world = world;
			this.inside = inside;
		}

		static GroupMembers of(Collection<Spot> members) {
			Set<BlockPos> world = new LinkedHashSet<>();
			Map<CarrierId, Set<BlockPos>> inside = new LinkedHashMap<>();
			for (Spot spot : members) {
				if (spot.isCarried()) {
					// isCarried guarantees a carrier, so this map never gets a null key.
					inside.computeIfAbsent(spot.carrier(), ignored -> new LinkedHashSet<>()).add(spot.pos());
				} else {
					world.add(spot.pos());
				}
			}
			Map<CarrierId, Set<BlockPos>> frozen = new LinkedHashMap<>();
			for (Map.Entry<CarrierId, Set<BlockPos>> entry : inside.entrySet()) {
				frozen.put(entry.getKey(), Set.copyOf(entry.getValue()));
			}
			return new GroupMembers(Set.copyOf(world), Map.copyOf(frozen));
		}

		/** Whether {@code drawnPos} holds one of this group's world-frame torches. */
		boolean holdsWorld(BlockPos drawnPos) {
			return world.contains(drawnPos);
		}

		/** Whether {@code local} holds one of this group's torches inside {@code carrier}. */
		boolean holdsInside(@Nullable CarrierId carrier, BlockPos local) {
			// A standing torch has no carrier and never matches an inside member.
			Set<BlockPos> onCarrier = carrier == null ? null : inside.get(carrier);
			return onCarrier != null && onCarrier.contains(local);
		}
	}

	/**
	 * What the torch at one {@code spot} turned out to be.
	 *
	 * @param slot the stored element that declared the torch, or {@code null}
	 *             for a torch block
	 * @param cell the carried cell holding a sync torch block, if any
	 */
	private record Member(Spot spot, Direction facing, @Nullable Slot slot,
						  @Nullable CarrierStore.CarriedCell cell) {

		Member(Spot spot, Direction facing, @Nullable Slot slot) {
			this(spot, facing, slot, null);
		}
	}

	static final String SAME_GROUP = "same-group";

	/** How many wire cells one walk may visit before it gives up. */
	static final int MAX_WIRE_CELLS = 24;

	/** The wire a walk follows, as seen through one frame. */
	interface WireLine {
		/** Whether {@code pos} is wire as far as the walk is concerned. */
		boolean wire(BlockPos pos);
		/** The wire cells joined to {@code pos}. */
		List<BlockPos> joined(BlockPos pos);
		/** Whether {@code pos} is fed by anything that is neither wire nor a member of the group. */
		boolean fedFromOutside(BlockPos pos);
	}

	/** Whether the neighbour on a face is a member of the same group, in either frame. */
	static boolean sameGroupNeighbour(GroupMembers group, Spot spot,
										   BlockPos drawn, BlockPos inStructure) {
		// drawn is checked in the world frame and inStructure in the asking torch's local frame. A
		// fellow member is recognised whether it stands in the world or rides the same carrier.
		return group.holdsWorld(drawn) || group.holdsInside(spot.carrier(), inStructure);
	}

	/**
	 * Whether the wire run at {@code readAt} is fed by nothing outside the
	 * group. A walk that reaches {@code maxCells} cells is not known clear and
	 * answers {@code false}.
	 */
	static boolean fedByGroupOnly(WireLine line, BlockPos readAt, int maxCells) {
		// A read cell that is not wire cannot be traced, so whatever it carries is taken as coming
		// from outside the group.
		if (!line.wire(readAt)) {
			return false;
		}
		// Breadth-first over the run. The seen set is both the visit count and the guard against
		// wire that loops back on itself.
		Set<BlockPos> seen = new LinkedHashSet<>();
		Deque<BlockPos> queue = new ArrayDeque<>();
		seen.add(readAt);
		queue.add(readAt);
		while (!queue.isEmpty()) {
			BlockPos cell = queue.poll();
			if (line.fedFromOutside(cell)) {
				return false;
			}
			for (BlockPos joined : line.joined(cell)) {
				if (seen.contains(joined)) {
					continue;
				}
				// The cap is checked before a new cell is added, so at most maxCells cells are
				// ever seen, counting the start cell. With 24, a run of exactly 24 cells can still
				// come back clear. A 25th distinct cell makes the walk answer false, which keeps
				// the reading credited as outside input.
				if (seen.size() >= maxCells) {
					return false;
				}
				seen.add(joined);
				queue.add(joined);
			}
		}
		return true;
	}

	/** A signal only the group's own wire carries counts for nothing. */
	static int credited(int answer, boolean fedByUs) {
		// A group's output that reaches a member back through wire fed only by the group must not
		// count as an outside input. Otherwise a lit channel would keep hearing its own signal and
		// never go dark. Any outside feed anywhere on the run keeps the full answer.
		return fedByUs ? 0 : answer;
	}

	/** Walks the wire around one member, in the world frame or inside a carrier. */
	private static final class WireWalk implements WireLine {

		private final ServerLevel level;
		private final InnerRedstoneStore store;
		/** The frame the walk reads blocks through. */
		private final BlockGetter view;
		private final GroupMembers group;
		/** The carrier the asking torch rides, or {@code null} in the world. */
		@Nullable
		private final CarrierId carrier;
		private final BlockPos self;
		private final boolean worldFrame;

		WireWalk(ServerLevel level, BlockGetter view, GroupMembers group, @Nullable CarrierId carrier,
				 BlockPos self, boolean worldFrame) {
			this.level = level;
			this.store = InnerRedstoneStore.get(level);
			this.view = view;
			this.group = group;
			this.carrier = carrier;
			this.self = self;
			this.worldFrame = worldFrame;
		}

		@Override
		public boolean wire(BlockPos pos) {
			return wireAt(pos, stateAt(view, pos));
		}

		@Override
		public List<BlockPos> joined(BlockPos cell) {
			List<BlockPos> joined = new ArrayList<>(6);
			// A wire element declared in the store joins on all six faces, not only the horizontal
			// ones and their slopes.
			if (innerWire(cell)) {
				for (Direction direction : Direction.values()) {
					BlockPos neighbour = cell.relative(direction);
					if (wire(neighbour)) {
						joined.add(neighbour.immutable());
					}
				}
				return joined;
			}
			// The run climbs to the block above a conducting neighbour only while the block above
			// this cell does not conduct. In every other case it tries the block below the
			// neighbour.
			boolean canClimb = !conductsAt(view, cell.above());
			for (Direction direction : Direction.Plane.HORIZONTAL) {
				BlockPos neighbour = cell.relative(direction);
				BlockState state = stateAt(view, neighbour);
				if (wireAt(neighbour, state)) {
					joined.add(neighbour.immutable());
				}
				BlockPos step = (state != null
						&& state.isRedstoneConductor(view, neighbour) && canClimb)
						? neighbour.above() : neighbour.below();
				if (wire(step)) {
					joined.add(step.immutable());
				}
			}
			return joined;
		}

		@Override
		public boolean fedFromOutside(BlockPos cell) {
			for (Direction side : Direction.values()) {
				BlockPos neighbour = cell.relative(side);
				// The group's own torches do not feed the line from outside.
				if (isGroupMember(neighbour)) {
					continue;
				}
				BlockState state = stateAt(view, neighbour);
				// Unloaded cells and wire, which the walk folds into the line, have nothing to add.
				if (state == null || wireCell(state) || innerWire(neighbour)) {
					continue;
				}
				int answer = SyncTorchRule.ask(state.isRedstoneConductor(view, neighbour),
						state.getSignal(view, neighbour, side),
						state.getDirectSignal(view, neighbour, side));
				if (answer > 0) {
					return true;
				}
			}
			return false;
		}

		/** Whether {@code pos} is one of the group's torches as far as the walk's frame can see. */
		private boolean isGroupMember(BlockPos pos) {
			// The asking torch is always excluded by its own position in the walk's frame, even
			// when the group lists nobody, as for a solo torch.
			if (pos.equals(self)) {
				return true;
			}
			return worldFrame
					? group.holdsWorld(pos)
					: group.holdsInside(carrier, pos);
		}

		/** Whether {@code pos}, whose state is already read, is wire. */
		private boolean wireAt(BlockPos pos, @Nullable BlockState state) {
			return wireCell(state) || innerWire(pos);
		}

		/** Whether the store declares a wire element at {@code pos}. */
		private boolean innerWire(BlockPos pos) {
			Slot slot = elementAt(pos);
			return slot != null && slot.type.isWire();
		}

		/**
		 * The element declared at {@code pos}: the carrier's own slot inside a
		 * carrier, otherwise the stored slot or the host projected there.
		 */
		@Nullable
		private Slot elementAt(BlockPos pos) {
			if (!worldFrame) {
				return CarrierStore.carriedSlotAt(level, carrier, pos);
			}
			Slot stored = store.slotAt(pos);
			if (stored != null) {
				return stored;
			}
			CarrierProjection.ProjectedHost projected = CarrierStore.projectedHostAt(level, pos);
			return projected == null ? null : projected.slot();
		}
	}

	/** Plain redstone wire or a superconductor. */
	private static boolean wireCell(@Nullable BlockState state) {
		return state != null
				&& (state.is(Blocks.REDSTONE_WIRE) || SuperconductingWireBlock.isSuperconductor(state));
	}

	private static boolean conductsAt(BlockGetter view, BlockPos pos) {
		BlockState state = stateAt(view, pos);
		return state != null && state.isRedstoneConductor(view, pos);
	}

	/** The block at {@code pos}, or {@code null} where a level has not loaded it. */
	@Nullable
	private static BlockState stateAt(BlockGetter view, BlockPos pos) {
		// Only a Level can report unloaded positions; any other view, such as a carrier's storage,
		// is read directly. Skipping unloaded cells keeps the walk out of chunks the level has not
		// loaded.
		if (view instanceof Level world && !world.isLoaded(pos)) {
			return null;
		}
		return view.getBlockState(pos);
	}

	/** Allocate a fresh channel id. */
	public static int newChannel(ServerLevel level) {
		return InnerRedstoneStore.get(level).allocateSyncChannel();
	}

	/**
	 * Put the sync torch at {@code pos} on {@code channel}. A value that is not
	 * a channel takes the torch out of its channel instead.
	 */
	public static void join(ServerLevel level, BlockPos pos, int channel) {
		InnerRedstoneStore store = InnerRedstoneStore.get(level);
		if (!SyncTorchRule.isChannel(channel)) {
			leave(level, pos);
			return;
		}
		// A torch block keeps its channel in the store's sync-torch rows. Only where no block
		// stands is a stored element updated, and then only when its channel differs.
		if (level.getBlockState(pos).getBlock() instanceof SyncTorchBlock) {
			store.putSyncTorch(pos, channel);
			HostSync.broadcastSyncGroups(level);
			return;
		}
		Slot slot = store.slotAt(pos);
		if (slot != null && slot.type == ComponentType.SYNC_TORCH && slot.syncGroup != channel) {
			slot.syncGroup = channel;
			store.markDirty();
			HostSync.broadcast(level, pos, slot);
			HostSync.broadcastSyncGroups(level);
		}
	}

	/**
	 * Take the sync torch at {@code pos} out of its channel. A stored element's
	 * channel goes to {@code -1}.
	 */
	public static void leave(ServerLevel level, BlockPos pos) {
		InnerRedstoneStore store = InnerRedstoneStore.get(level);
		// This is read before the row is removed. Only a standing torch with a positive channel
		// counts toward the rebroadcast.
		boolean wasStanding = store.syncTorchChannelAt(pos) > 0;
		store.removeSyncTorch(pos);
		if (level.getBlockState(pos).getBlock() instanceof SyncTorchBlock) {
			// A standing torch stays, without a channel: its row is how the group pass finds it.
			store.putSyncTorch(pos, 0);
		}
		Slot slot = store.slotAt(pos);
		boolean wasStored = slot != null && slot.type == ComponentType.SYNC_TORCH && slot.syncGroup != SyncTorchRule.UNBOUND;
		if (wasStored) {
			slot.syncGroup = SyncTorchRule.UNBOUND;
			store.markDirty();
			HostSync.broadcast(level, pos, slot);
		}
		// The group list is rebroadcast only when something actually lost a channel.
		if (wasStanding || wasStored) {
			HostSync.broadcastSyncGroups(level);
		}
	}

	/**
	 * Where a carried sync torch's channel lives: in an embedded element's slot,
	 * or in the carried sync-torch rows for a standing torch block.
	 */
	public enum CarriedForm {
		EMBEDDED,
		STANDING
	}

	/** One carried cell's channel declaration and the form that holds it. */
	public record CarriedTarget(CarrierId carrier, BlockPos local, CarriedForm form, int channel,
								@Nullable Slot slot) {

		public boolean hasChannel() {
			return SyncTorchRule.isChannel(channel);
		}
	}

	/**
	 * What a carried cell declares: an embedded sync torch element first, then
	 * a standing torch's row; {@code null} when it is neither.
	 */
	@Nullable
	static CarriedTarget carriedTarget(@Nullable CarrierId carrier, BlockPos local,
											 @Nullable Slot slot, @Nullable Integer rowChannel) {
		// A null carrier or position yields no target rather than a partial one.
		if (carrier == null || local == null) {
			return null;
		}
		// An embedded element wins over a standing torch's row at the same cell.
		if (slot != null && slot.type == ComponentType.SYNC_TORCH) {
			return new CarriedTarget(carrier, local.immutable(), CarriedForm.EMBEDDED, slot.syncGroup, slot);
		}
		if (rowChannel != null) {
			return new CarriedTarget(carrier, local.immutable(), CarriedForm.STANDING, rowChannel, null);
		}
		return null;
	}

	/** The declaration of the carried cell at {@code local} inside {@code carrier}. */
	@Nullable
	public static CarriedTarget carriedTarget(ServerLevel level, CarrierId carrier, BlockPos local) {
		if (level == null || carrier == null || local == null || !CarrierStore.isActive()) {
			return null;
		}
		CarriedHostIndex index = CarrierStore.indexOf(level);
		CarriedHost host = index == null ? null : index.at(carrier, local);
		CarriedSyncTorches.Row row = CarriedSyncTorches.at(carrier, local);
		return carriedTarget(carrier, local, host == null ? null : host.slot(),
				row == null ? null : row.channel());
	}

	/**
	 * One declaration, written through whichever form holds it. Returns whether
	 * anything changed.
	 */
	static boolean writeChannel(CarriedTarget target, int channel) {
		boolean bound = SyncTorchRule.isChannel(channel);
		if (target.form() == CarriedForm.EMBEDDED) {
			Slot slot = target.slot();
			// The two forms mark "no channel" differently: an element takes UNBOUND, a row takes
			// 0.
			int wanted = bound ? channel : SyncTorchRule.UNBOUND;
			// Nothing is written, and so nothing is announced, when the slot is missing or already
			// holds the wanted value.
			if (slot == null || slot.syncGroup == wanted) {
				return false;
			}
			slot.syncGroup = wanted;
			return true;
		}
		return CarriedSyncTorches.setChannel(target.carrier(), target.local(), bound ? channel : 0);
	}

	/**
	 * Put the carried sync torch at carrier-local {@code local} on
	 * {@code channel}. Two carriers may overlap their local frames, so callers
	 * must always name the carrier owning the cell.
	 */
	public static void joinCarried(ServerLevel level, CarrierId carrier, BlockPos local, int channel) {
		CarriedTarget target = carriedTarget(level, carrier, local);
		if (target == null || !writeChannel(target, channel)) {
			return;
		}
		announceCarried(level, target);
	}

	/** Take the carried sync torch at carrier-local {@code local} out of its channel. */
	public static void leaveCarried(ServerLevel level, CarrierId carrier, BlockPos local) {
		joinCarried(level, carrier, local, SyncTorchRule.UNBOUND);
	}

	/**
	 * Spread one carried write: the slot back to its carrier for the embedded
	 * form, the group list for both.
	 */
	private static void announceCarried(ServerLevel level, CarriedTarget target) {
		if (target.form() == CarriedForm.EMBEDDED) {
			CarrierStore.writeBackCarriedSlot(level, target.carrier(), target.local(), target.slot());
		}
		HostSync.broadcastSyncGroups(level);
	}

	/** The stored group rosters: channel id -> member positions. */
	public static Map<Integer, Collection<BlockPos>> membersOf(ServerLevel level) {
		return collect(InnerRedstoneStore.get(level)).snapshot();
	}

	/**
	 * Where one sync torch's declaration answers: the world position for a
	 * standing torch, its local position inside {@code owner} for a carried one.
	 *
	 * @return {@code null} for an owned torch with no local position
	 */
	@Nullable
	static Spot placed(BlockPos pos, @Nullable CarrierId owner, @Nullable BlockPos local) {
		if (owner == null) {
			return Spot.standing(pos);
		}
		return local == null ? null : Spot.carried(owner, local);
	}

	/** Resolves a stored world position to the spot that owns it. */
	@FunctionalInterface
	interface Ownership {
		Ownership STANDING = Spot::standing;

		@Nullable
		Spot at(BlockPos pos);
	}

	/** Per-tick cache of owner, pose and frame lookups. */
	private static final class Inquiry {

		private final ServerLevel level;
		private final Map<CarrierId, CarrierPose> poses = new HashMap<>();
		private final Map<CarrierId, ProductFrame> frames = new HashMap<>();
		private final Map<BlockPos, Spot> segments = new HashMap<>();

		private Inquiry(ServerLevel level) {
			this.level = level;
		}

		@Nullable
		Spot spotAt(BlockPos pos) {
			// This uses containsKey, not a null check, so a position that resolved to null is
			// cached too and not resolved again this tick.
			if (segments.containsKey(pos)) {
				return segments.get(pos);
			}
			Spot spot = resolve(pos);
			segments.put(pos, spot);
			return spot;
		}

		@Nullable
		private Spot resolve(BlockPos pos) {
			// With carriers inactive, every stored position is a standing spot.
			if (!CarrierStore.isActive()) {
				return Spot.standing(pos);
			}
			CarriedBlockRemoval.Hit owned = CarrierStore.ownedHostAtPlot(level, pos, CarrierStore::structureIsAlive);
			if (owned == null) {
				return Spot.standing(pos);
			}
			CarrierPose pose = poseOf(owned.carrier());
			// A host whose local position has no drawn block resolves to null, and that torch is
			// left off the roster.
			boolean drawable = pose != null && CarrierProjection.drawnBlockOf(pose, owned.localPos()) != null;
			return placed(pos, owned.carrier(), drawable ? owned.localPos() : null);
		}

		@Nullable
		CarrierPose poseOf(CarrierId carrier) {
			// As with spots, a carrier whose pose is null is cached and not looked up again.
			if (poses.containsKey(carrier)) {
				return poses.get(carrier);
			}
			CarrierPose pose = CarrierStore.poseOf(level, carrier);
			poses.put(carrier, pose);
			return pose;
		}

		ProductFrame frameOf(CarrierId carrier) {
			ProductFrame frame = frames.get(carrier);
			if (frame == null) {
				frame = ProductFrame.forHost(carrier, poseOf(carrier));
				frames.put(carrier, frame);
			}
			return frame;
		}
	}

	/** Standing and carried channel members together, for the preview. */
	public static Snapshot snapshotOf(ServerLevel level) {
		// A fresh Inquiry, so the preview never reuses lookups from a tick.
		return snapshot(roster(level, InnerRedstoneStore.get(level), carriedIndexOf(level), new Inquiry(level)));
	}

	static Snapshot snapshot(Roster roster) {
		Map<Integer, Collection<BlockPos>> standing = new LinkedHashMap<>();
		Map<Integer, Collection<CarriedSpot>> carried = new LinkedHashMap<>();
		for (int channel : roster.channels()) {
			Set<BlockPos> world = new LinkedHashSet<>();
			List<CarriedSpot> spots = new ArrayList<>();
			for (Spot spot : roster.membersOf(channel)) {
				if (spot.isCarried()) {
					spots.add(new CarriedSpot(spot.carrier(), spot.pos()));
				} else {
					world.add(spot.pos());
				}
			}
			// A channel with no members of one kind is left out of that map rather than mapped to
			// an empty collection.
			if (!world.isEmpty()) {
				standing.put(channel, Set.copyOf(world));
			}
			if (!spots.isEmpty()) {
				carried.put(channel, List.copyOf(spots));
			}
		}
		return new Snapshot(standing, carried);
	}

	public static Set<Integer> channelsOf(ServerLevel level) {
		return collect(InnerRedstoneStore.get(level)).channels();
	}

	/** Runs up to four passes over the level's sync torches, stopping once a pass writes nothing. */
	public static void tick(ServerLevel level) {
		// Reset first, so an early return reports zero members and writes rather than the previous
		// tick's figures.
		lastPassMembers = 0;
		lastPassWrites = 0;
		InnerRedstoneStore store = InnerRedstoneStore.get(level);
		CarriedHostIndex index = carriedIndexOf(level);
		// With no stored rows, no non-empty carried index and no carried torch rows, there is
		// nothing to drive.
		if (store.isEmpty() && index == null && !carryingTorches()) {
			return;
		}
		GroupTrace trace = traceOf(RCConfig.traceSyncGroup());
		Inquiry inquiry = new Inquiry(level);
		// Drives are captured once, before any pass, so every pass compares against the same
		// start-of-tick inputs and lit states.
		Drives drives = Drives.capture(level, store, index, inquiry);
		// Each pass rebuilds the roster and rereads every member, so a write in one pass is seen
		// by the next. The loop ends at the first pass that writes nothing. Otherwise it ends
		// after MAX_PASS_ITERATIONS passes, even if the last one still wrote.
		for (int pass = 0; pass < SyncTorchRule.MAX_PASS_ITERATIONS; pass++) {
			if (!runPass(level, store, index, inquiry, drives, trace, pass)) {
				return;
			}
		}
	}

	@Nullable
	static GroupTrace traceOf(boolean enabled) {
		return enabled ? new GroupTrace() : null;
	}

	private static boolean carryingTorches() {
		return CarrierStore.isActive() && CarriedSyncTorches.any();
	}

	/** One pass: ask every present member, decide each channel, write the answers. Returns whether anything changed. */
	private static boolean runPass(ServerLevel level, InnerRedstoneStore store, @Nullable CarriedHostIndex index,
			Inquiry inquiry, Drives drives, @Nullable GroupTrace trace, int pass) {
		// The tick's Inquiry is reused, so owners, poses and frames resolve once per tick while
		// channels and torches are reread every pass.
		Roster roster = roster(level, store, index, inquiry);
		Map<Spot, Member> present = presentMembers(level, store, index, roster);
		lastPassMembers = present.size();
		lastPassWrites = 0;
		if (trace != null) {
			trace.roster(pass, roster, present);
		}
		// Roster members that are not present still map to their channel's group of present
		// members. Only present spots are asked.
		Map<Spot, GroupMembers> groups = sameGroups(roster, present);
		Map<Spot, Integer> masks = new LinkedHashMap<>();
		for (Map.Entry<Spot, Member> entry : present.entrySet()) {
			masks.put(entry.getKey(),
					askAt(level, store, entry.getValue(), drives, inquiry,
							groups.getOrDefault(entry.getKey(), GroupMembers.ALONE), trace));
		}
		boolean changed = false;
		for (Map.Entry<Spot, Answer> entry : decideRoster(roster, masks).entrySet()) {
			Member member = present.get(entry.getKey());
			// Decisions also cover absent roster members. They have nowhere to write and are
			// skipped.
			if (member == null) {
				continue;
			}
			boolean wrote = write(level, store, member, entry.getValue());
			if (trace != null) {
				trace.answered(member, entry.getValue(), wrote);
			}
			changed |= wrote;
			if (wrote) {
				lastPassWrites++;
			}
		}
		return changed;
	}

	/** Each spot's group of present fellow members; solo spots stand alone. */
	private static Map<Spot, GroupMembers> sameGroups(Roster roster, Map<Spot, Member> present) {
		Map<Spot, GroupMembers> out = new HashMap<>();
		for (int channel : roster.channels()) {
			Set<Spot> members = roster.membersOf(channel);
			Set<Spot> live = new LinkedHashSet<>();
			for (Spot spot : members) {
				if (present.containsKey(spot)) {
					live.add(spot);
				}
			}
			GroupMembers group = GroupMembers.of(live);
			for (Spot spot : members) {
				out.put(spot, group);
			}
		}
		for (Spot spot : roster.soloSpots()) {
			out.put(spot, GroupMembers.ALONE);
		}
		return out;
	}

	/** A torch's input mask and lit state. */
	record Drive(byte inputs, boolean lit) {
		static final Drive DARK = new Drive((byte) 0, false);

		boolean listensTo(Direction facing, Direction side) {
			return SyncTorchRule.listensTo(inputs, facing, lit, side);
		}
	}

	/** Every member's drive as it stood at the start of the tick. */
	static final class Drives {

		private final Map<Spot, Drive> bySpot;

		Drives(Map<Spot, Drive> bySpot) {
			this.bySpot = Map.copyOf(bySpot);
		}

		static Drives capture(ServerLevel level, InnerRedstoneStore store, @Nullable CarriedHostIndex index,
				Inquiry inquiry) {
			Roster roster = roster(level, store, index, inquiry);
			Map<Spot, Member> present = presentMembers(level, store, index, roster);
			Map<Spot, Drive> bySpot = new LinkedHashMap<>();
			for (Map.Entry<Spot, Member> entry : present.entrySet()) {
				bySpot.put(entry.getKey(), driveAt(level, store, entry.getValue()));
			}
			return new Drives(bySpot);
		}

		Drive at(Spot spot) {
			Drive drive = bySpot.get(spot);
			return drive == null ? Drive.DARK : drive;
		}

		/** A face is heard only if it was an input both at tick start and now. */
		static boolean listensTo(Drive start, Drive now, Direction facing, Direction side) {
			// Requiring both snapshots means a face that was an output when the tick began stays
			// unheard for the whole tick. So does a face that has become an output since an
			// earlier pass lit the torch.
			return start.listensTo(facing, side) && now.listensTo(facing, side);
		}
	}

	private static String outputReason(Drive start, Drive now, Direction facing, Direction side) {
		// True here means the face was not an input; the label names which snapshot said so.
		boolean atTickStart = !start.listensTo(facing, side);
		boolean atThisMoment = !now.listensTo(facing, side);
		return "outputting-into-that-face:"
				+ (atTickStart && atThisMoment ? "tick-start+now" : atTickStart ? "tick-start" : "now");
	}

	private static Drive driveAt(ServerLevel level, InnerRedstoneStore store, Member member) {
		CarrierStore.CarriedCell cell = member.cell();
		if (cell != null) {
			// A carried cell with no block state counts as dark.
			return new Drive(cell.inputs(), cell.state() != null && cell.state().getValue(SyncTorchBlock.LIT));
		}
		if (member.slot() == null) {
			BlockPos pos = member.spot().pos();
			return new Drive(store.syncTorchInputsAt(pos),
					level.getBlockState(pos).getValue(SyncTorchBlock.LIT));
		}
		// An element counts as lit whenever its power is above zero.
		return new Drive(member.slot().syncInputs, member.slot().power > 0);
	}

	/** The mask of faces on which {@code member} hears a signal from outside its group. */
	private static int askAt(ServerLevel level, InnerRedstoneStore store, Member member, Drives drives,
			Inquiry inquiry, GroupMembers group, @Nullable GroupTrace trace) {
		Spot spot = member.spot();
		ProductFrame frame = spot.isCarried() ? inquiry.frameOf(spot.carrier())
				: ProductFrame.carriedAt(level, spot.pos());
		Direction support = member.facing();
		Drive start = drives.at(spot);
		Drive now = driveAt(level, store, member);
		BlockGetter ownWorld = ownWorldOf(level, spot);
		if (trace != null) {
			trace.member(member, start, now, storageName(ownWorld, level));
		}
		int mask = 0;
		for (Direction side : Direction.values()) {
			BlockPos neighbour = spot.pos().relative(side);
			BlockPos asked = frame.worldPosOf(neighbour);
			// Checks run in this order: unloaded, fellow member, not an input. A face holding a
			// fellow member is never read, even if an outside signal also reaches it.
			if (!level.isLoaded(asked)) {
				if (trace != null) {
					trace.faceSkipped(member, side, asked, "drawn-not-loaded");
				}
			} else if (sameGroupNeighbour(group, spot, asked, neighbour)) {
				if (trace != null) {
					trace.faceSkipped(member, side, asked, SAME_GROUP);
				}
			} else if (!Drives.listensTo(start, now, support, side)) {
				if (trace != null) {
					trace.faceSkipped(member, side, asked, outputReason(start, now, support, side));
				}
			} else {
				int answer;
				// The support face reads only the signal into the torch through its frame. Every
				// other face also gets loop crediting and, for a carried torch, a read inside the
				// carrier's storage.
				if (side == support) {
					answer = PowerSolver.clamp(frame.signalInto(level, neighbour, side));
					if (trace != null) {
						trace.faceSupport(member, side, asked, neighbour, answer);
					}
				} else {
					answer = askSide(level, member, group, spot, frame, ownWorld, asked, neighbour, side, trace);
				}
				if (answer > 0) {
					mask |= SyncTorchRule.bit(side);
				}
			}
		}
		// Injected pocket strength sets only the support bit, and only for a standing torch. A
		// carried torch never reads it.
		if (!spot.isCarried()) {
			int pressed = PocketSpace.injectedStrength(level, spot.pos());
			if (pressed > 0) {
				mask |= SyncTorchRule.bit(support);
			}
		}
		if (trace != null) {
			trace.mask(member, mask);
		}
		return mask;
	}

	/** Reads one non-support face in the drawn world and, for a carried torch, inside its structure. */
	private static int askSide(ServerLevel level, Member member, GroupMembers group, Spot spot, ProductFrame frame,
			@Nullable BlockGetter ownWorld, BlockPos asked, BlockPos neighbour, Direction side,
			@Nullable GroupTrace trace) {
		int drawn = SyncTorchRule.ask(level.getBlockState(asked).isRedstoneConductor(level, asked),
				level.getSignal(asked, frame.worldFace(side)), level.getDirectSignal(asked, frame.worldFace(side)));
		// The drawn walk runs in the world frame from the torch's drawn position. The structure
		// walk below uses the local position inside the carrier's storage.
		if (drawn > 0) {
			drawn = withoutOurOwnLoop(drawn,
					new WireWalk(level, level, group, spot.carrier(), frame.worldPosOf(spot.pos()), true), asked, side,
					member, "drawn", trace);
		}
		// -1 marks "no storage view". The trace prints it as none, and it never reaches the max.
		int structure = ownWorld == null ? -1 : askInStructure(ownWorld, neighbour, side);
		if (structure > 0) {
			structure = withoutOurOwnLoop(structure,
					new WireWalk(level, ownWorld, group, spot.carrier(), spot.pos(), false), neighbour, side, member,
					"structure", trace);
		}
		// Either frame can supply the input, and the stronger reading wins. Example: drawn 0 and
		// structure 7 give 7.
		int answer = ownWorld == null ? drawn : Math.max(drawn, structure);
		if (trace != null) {
			trace.faceRead(member, side, asked, neighbour, drawn, structure, answer);
		}
		return answer;
	}

	private static int withoutOurOwnLoop(int answer, WireLine line, BlockPos readAt, Direction side, Member member,
			String half, @Nullable GroupTrace trace) {
		boolean fedByUs = fedByGroupOnly(line, readAt, MAX_WIRE_CELLS);
		if (fedByUs && trace != null) {
			trace.faceCreditedOut(member, side, readAt, half, answer);
		}
		return credited(answer, fedByUs);
	}

	/** The carrier's storage view for a carried spot; {@code null} for a standing one. */
	@Nullable
	static BlockGetter ownWorldOf(@Nullable BlockGetter level, Spot spot) {
		if (!spot.isCarried()) {
			return null;
		}
		return CarrierStore.storageViewOf(level, spot.carrier());
	}

	private static String storageName(@Nullable BlockGetter ownWorld, BlockGetter level) {
		if (ownWorld == null) {
			return "none";
		}
		return ownWorld == level ? "level" : "carrier-view";
	}

	static int askInStructure(BlockGetter view, BlockPos localNeighbour, Direction localFace) {
		BlockState state = view.getBlockState(localNeighbour);
		// A view may hand back no state, which reads as no signal.
		if (state == null) {
			return 0;
		}
		return SyncTorchRule.ask(state.isRedstoneConductor(view, localNeighbour),
				state.getSignal(view, localNeighbour, localFace),
				state.getDirectSignal(view, localNeighbour, localFace));
	}

	/** The power a member outputs and the input mask it records. */
	record Answer(int power, byte inputs) {}

	/** A channel lights as a whole when any member has an input; a solo torch by its own mask. */
	static Map<Spot, Answer> decideRoster(Roster roster, Map<Spot, Integer> masks) {
		Map<Spot, Answer> out = new LinkedHashMap<>();
		for (int channel : roster.channels()) {
			Set<Spot> members = roster.membersOf(channel);
			boolean anyInput = false;
			for (Spot spot : members) {
				if (masks.getOrDefault(spot, 0) != 0) {
					anyInput = true;
					break;
				}
			}
			// Every member of a channel gets the same power, but each keeps its own input mask.
			int power = SyncTorchRule.output(SyncTorchRule.lit(anyInput));
			for (Spot spot : members) {
				// The cast keeps the low eight bits, enough for one bit per face.
				out.put(spot, new Answer(power, (byte) masks.getOrDefault(spot, 0).intValue()));
			}
		}
		// Solo answers are put after the channel answers. A spot listed both ways ends with its
		// solo answer.
		for (Spot spot : roster.soloSpots()) {
			int mask = masks.getOrDefault(spot, 0);
			out.put(spot, new Answer(SyncTorchRule.output(SyncTorchRule.lit(mask != 0)), (byte) mask));
		}
		return out;
	}

	static Map<BlockPos, Answer> decide(SyncChannels channels, Map<BlockPos, Integer> masks) {
		Map<Spot, Integer> spots = new LinkedHashMap<>();
		for (Map.Entry<BlockPos, Integer> entry : masks.entrySet()) {
			spots.put(Spot.standing(entry.getKey()), entry.getValue());
		}
		Map<BlockPos, Answer> out = new LinkedHashMap<>();
		for (Map.Entry<Spot, Answer> entry : decideRoster(roster(channels), spots).entrySet()) {
			out.put(entry.getKey().pos(), entry.getValue());
		}
		return out;
	}

	static Roster roster(SyncChannels channels, Ownership ownership) {
		Roster roster = new Roster();
		for (int channel : channels.channels()) {
			for (BlockPos pos : channels.membersOf(channel)) {
				put(roster, ownership.at(pos), channel);
			}
		}
		for (BlockPos pos : channels.soloPositions()) {
			putSolo(roster, ownership.at(pos));
		}
		return roster;
	}

	static Roster roster(SyncChannels channels) {
		return roster(channels, Ownership.STANDING);
	}

	/**
	 * A spot that resolved to null is left off the roster.
	 */
	private static void put(Roster roster, @Nullable Spot spot, int channel) {
		if (spot == null) {
			return;
		}
		if (spot.isCarried()) {
			roster.putCarried(spot.carrier(), spot.pos(), channel);
		} else {
			roster.put(spot.pos(), channel);
		}
	}

	private static void putSolo(Roster roster, @Nullable Spot spot) {
		if (spot == null) {
			return;
		}
		if (spot.isCarried()) {
			roster.putSoloCarried(spot.carrier(), spot.pos());
		} else {
			roster.putSolo(spot.pos());
		}
	}

	/** Writes one answer to wherever the member lives. Returns whether anything changed. */
	private static boolean write(ServerLevel level, InnerRedstoneStore store, Member member, Answer answer) {
		// Branch order matters. A carried element goes to writeCarried and a carried torch block
		// to its cell. A world torch block goes to the store's mask rows, and only after those a
		// stored element.
		if (member.slot() != null && member.spot().isCarried()) {
			return writeCarried(level, member, answer);
		}
		BlockPos pos = member.spot().pos();
		CarrierStore.CarriedCell cell = member.cell();
		if (cell != null) {
			boolean lit = answer.power() > 0;
			boolean changed = CarrierStore.setCarriedCell(level, member.spot().carrier(), pos,
					new CarrierStore.CarriedCell(cell.state() == null ? null
							: cell.state().setValue(SyncTorchBlock.LIT, lit), answer.inputs()));
			// The answer is noted even when nothing changed.
			CarriedSyncTorches.noteAnswer(member.spot().carrier(), pos, answer.inputs(), lit);
			// A cell whose mask changed but whose state did not still notifies its carrier.
			if (changed || cell.inputs() != answer.inputs()) {
				CarrierStore.notifyCellChanged(level, member.spot().carrier(), pos);
			}
			// Only a changed state reaches the neighbours of the drawn block.
			if (changed) {
				pokeDrawn(level, member.spot().carrier(), pos);
			}
			return changed;
		}
		if (member.slot() == null) {
			boolean maskChanged = store.syncTorchInputsAt(pos) != answer.inputs();
			if (maskChanged) {
				store.putSyncTorchInputs(pos, answer.inputs());
			}
			boolean litChanged = SyncTorchBlock.applyLit(level, pos, answer.power() > 0);
			// A mask change alone leaves the lit state as it was, so neighbours are told here.
			// When the lit state changed as well, this extra update is skipped.
			if (maskChanged && !litChanged) {
				level.updateNeighborsAt(pos, level.getBlockState(pos).getBlock());
			}
			return maskChanged || litChanged;
		}
		boolean powerChanged = member.slot().power != answer.power();
		boolean maskChanged = member.slot().syncInputs != answer.inputs();
		if (!powerChanged && !maskChanged) {
			return false;
		}
		member.slot().syncInputs = answer.inputs();
		member.slot().power = answer.power();
		store.markDirty();
		InnerRedstoneNetwork.notifyOutputChanged(level, pos);
		HostSync.broadcast(level, pos, member.slot());
		return true;
	}

	private static boolean writeCarried(ServerLevel level, Member member, Answer answer) {
		Slot slot = member.slot();
		boolean powerChanged = slot.power != answer.power();
		boolean maskChanged = slot.syncInputs != answer.inputs();
		if (!powerChanged && !maskChanged) {
			return false;
		}
		// The slot is changed before the write-back. The return reports whether the write-back
		// took.
		slot.syncInputs = answer.inputs();
		slot.power = answer.power();
		boolean written = CarrierStore.writeBackCarriedSlot(level, member.spot().carrier(), member.spot().pos(), slot);
		if (written) {
			CarrierStore.notifyCellChanged(level, member.spot().carrier(), member.spot().pos());
		}
		return written;
	}

	/** Updates the world around the drawn block of a carried cell. */
	private static void pokeDrawn(ServerLevel level, CarrierId carrier, BlockPos local) {
		// The pose is read fresh here, not through the tick's Inquiry. No drawn block means
		// nothing in the world to update.
		CarrierPose pose = CarrierStore.poseOf(level, carrier);
		BlockPos drawn = CarrierProjection.drawnBlockOf(pose, local);
		if (drawn == null) {
			return;
		}
		level.updateNeighborsAt(drawn, level.getBlockState(drawn).getBlock());
		InnerRedstoneNetwork.notifyOutputChanged(level, drawn);
		InnerRedstoneNetwork.notifyOutputChangedNow(level, drawn);
	}

	/** The roster's spots that actually hold a sync torch right now. */
	private static Map<Spot, Member> presentMembers(ServerLevel level, InnerRedstoneStore store,
			@Nullable CarriedHostIndex index, Roster roster) {
		Map<Spot, Member> out = new LinkedHashMap<>();
		for (int channel : roster.channels()) {
			for (Spot spot : roster.membersOf(channel)) {
				Member member = memberAt(level, store, index, spot);
				if (member != null) {
					out.put(spot, member);
				}
			}
		}
		for (Spot spot : roster.soloSpots()) {
			Member member = memberAt(level, store, index, spot);
			if (member != null) {
				out.put(spot, member);
			}
		}
		return out;
	}

	private static Roster roster(ServerLevel level, SyncChannels channels, Inquiry inquiry) {
		return roster(channels, inquiry::spotAt);
	}

	/** The stored channels, plus the group-driven carried hosts and the carried sync-torch rows. */
	private static Roster roster(ServerLevel level, InnerRedstoneStore store, @Nullable CarriedHostIndex index,
			Inquiry inquiry) {
		Roster roster = roster(level, collect(store), inquiry);
		if (index != null) {
			// Only group-driven host slots join. A slot without a channel makes its host a solo
			// spot.
			for (CarrierId carrier : index.carriers()) {
				for (CarriedHost host : index.liveHostsOf(carrier)) {
					Slot slot = host.slot();
					if (slot == null || !slot.type.isGroupDriven()) {
						continue;
					}
					if (SyncTorchRule.isChannel(slot.syncGroup)) {
						roster.putCarried(carrier, host.localPos(), slot.syncGroup);
					} else {
						roster.putSoloCarried(carrier, host.localPos());
					}
				}
			}
		}
		if (CarrierStore.isActive()) {
			for (CarriedSyncTorches.Row row : CarriedSyncTorches.rows()) {
				Spot spot = Spot.carried(row.carrier(), row.local());
				// A row joins only if the spot is not on the roster yet, so a carried host's slot
				// declaration wins over the row. It also needs a torch still standing at that
				// spot.
				if (roster.holds(spot) || memberAt(level, store, index, spot) == null) {
					continue;
				}
				if (SyncTorchRule.isChannel(row.channel())) {
					roster.putCarried(row.carrier(), row.local(), row.channel());
				} else {
					roster.putSoloCarried(row.carrier(), row.local());
				}
			}
		}
		return roster;
	}

	/** The stored sync torch elements and standing sync torches, by channel. */
	private static SyncChannels collect(InnerRedstoneStore store) {
		SyncChannels channels = new SyncChannels();
		LongIterator iterator = store.positionKeys().iterator();
		while (iterator.hasNext()) {
			long key = iterator.nextLong();
			// Stored elements are read first and standing torch rows second. A row without a
			// channel makes its torch solo.
			Slot slot = store.slotAt(BlockPos.of(key));
			if (slot == null || slot.type != ComponentType.SYNC_TORCH) {
				continue;
			}
			if (SyncTorchRule.isChannel(slot.syncGroup)) {
				channels.put(BlockPos.of(key), slot.syncGroup);
			} else {
				channels.putSolo(BlockPos.of(key));
			}
		}
		for (BlockPos pos : store.syncTorchPositions()) {
			int channel = store.syncTorchChannelAt(pos);
			if (SyncTorchRule.isChannel(channel)) {
				channels.put(pos, channel);
			} else {
				channels.putSolo(pos);
			}
		}
		return channels;
	}

	/** The torch standing at {@code spot}, or {@code null} when there is none. */
	@Nullable
	private static Member memberAt(ServerLevel level, InnerRedstoneStore store, @Nullable CarriedHostIndex index,
			Spot spot) {
		if (spot.isCarried()) {
			CarriedHost host = index == null ? null : index.at(spot.carrier(), spot.pos());
			Slot slot = host == null ? null : host.slot();
			// A host slot decides the cell. A group-driven slot is the member; any other slot
			// means no member, even if a torch block sits there.
			if (slot != null) {
				return slot.type.isGroupDriven() ? new Member(spot, slot.facing, slot) : null;
			}
			CarrierStore.CarriedCell cell = CarrierStore.carriedCellAt(level, spot.carrier(), spot.pos());
			BlockState carried = cell == null ? null : cell.state();
			return carried != null && carried.getBlock() instanceof SyncTorchBlock
					? new Member(spot, carried.getValue(SyncTorchBlock.FACING), null, cell) : null;
		}
		// Unloaded standing positions are not read as blocks. They still count if the store holds
		// a sync torch element there.
		if (level.isLoaded(spot.pos())) {
			BlockState state = level.getBlockState(spot.pos());
			if (state.getBlock() instanceof SyncTorchBlock) {
				return new Member(spot, state.getValue(SyncTorchBlock.FACING), null);
			}
		}
		Slot slot = store.slotAt(spot.pos());
		if (slot != null && slot.type == ComponentType.SYNC_TORCH) {
			return new Member(spot, slot.facing, slot);
		}
		return null;
	}

	@Nullable
	private static CarriedHostIndex carriedIndexOf(ServerLevel level) {
		if (!CarrierStore.isActive()) {
			return null;
		}
		CarriedHostIndex index = CarrierStore.indexOf(level);
		// An empty index is treated like none, so tick can return early.
		return index != null && !index.isEmpty() ? index : null;
	}

	/** Logs every step of a tick when sync-group tracing is enabled. */
	static final class GroupTrace {

		private final Map<Spot, Integer> channelOf = new HashMap<>();
		private int pass;

		void roster(int pass, Roster roster, Map<Spot, Member> present) {
			this.pass = pass;
			channelOf.clear();
			for (int channel : roster.channels()) {
				Set<Spot> members = roster.membersOf(channel);
				List<String> listed = new ArrayList<>();
				for (Spot spot : members) {
					channelOf.put(spot, channel);
					Member member = present.get(spot);
					if (member != null) {
						listed.add(describe(spot) + " form=" + formOf(member));
					}
				}
				log("pass=" + pass + " channel=" + channel + " members=" + members.size() + " present=" + listed.size()
						+ " " + String.join(" | ", listed));
			}
			for (Spot spot : roster.soloSpots()) {
				// Solo spots are recorded as 0, which channelLabel prints as solo, the same as for
				// a spot it has never seen.
				channelOf.put(spot, 0);
				Member member = present.get(spot);
				if (member != null) {
					log("pass=" + pass + " channel=solo " + describe(spot) + " form=" + formOf(member));
				}
			}
		}

		void member(Member member, Drive start, Drive now, String storage) {
			log(prefix(member) + " support=" + member.facing() + " mask=0x" + hex(start.inputs()) + " lit="
					+ start.lit() + " now=0x" + hex(now.inputs()) + " lit=" + now.lit() + " storage=" + storage);
		}

		void faceSkipped(Member member, Direction side, BlockPos asked, String reason) {
			log(prefix(member) + " side=" + side + " asked=" + asked.toShortString() + " skipped=" + reason);
		}

		void faceSupport(Member member, Direction side, BlockPos asked, BlockPos neighbour, int answer) {
			log(prefix(member) + " side=" + side + " support=" + neighbour.toShortString() + " asked="
					+ asked.toShortString() + " signalInto=" + answer);
		}

		void faceRead(Member member, Direction side, BlockPos asked, BlockPos neighbour, int drawn, int structure,
				int answer) {
			log(prefix(member) + " side=" + side + " drawn=" + asked.toShortString() + "=" + drawn + " structure="
					+ (structure < 0 ? "none" : neighbour.toShortString() + "=" + structure) + " answer=" + answer);
		}

		void faceCreditedOut(Member member, Direction side, BlockPos at, String half, int answer) {
			log(prefix(member) + " side=" + side + " at=" + at.toShortString() + " skipped=group-loop-" + half
					+ " answer=" + answer);
		}

		void mask(Member member, int mask) {
			log(prefix(member) + " mask=0x" + hex((byte) mask) + " faces=" + facesOf(mask));
		}

		void answered(Member member, Answer answer, boolean wrote) {
			log(prefix(member) + " power=" + answer.power() + " lit=" + (answer.power() > 0) + " inputs=0x"
					+ hex(answer.inputs()) + " written=" + wrote);
		}

		private String prefix(Member member) {
			return "pass=" + pass + " channel=" + channelLabel(member.spot()) + " member=" + describe(member.spot());
		}

		private String channelLabel(Spot spot) {
			Integer channel = channelOf.get(spot);
			return channel != null && channel > 0 ? String.valueOf(channel) : "solo";
		}

		static String describe(Spot spot) {
			return spot.isCarried() ? "carrier " + spot.carrier().shortId() + "@" + spot.pos().toShortString()
					: "world " + spot.pos().toShortString();
		}

		private static String formOf(Member member) {
			if (member.spot().isCarried()) {
				return member.slot() != null ? "carried/embedded" : "carried/standing";
			}
			return member.slot() != null ? "world/embedded" : "world/standing";
		}

		static String facesOf(int mask) {
			List<String> faces = new ArrayList<>();
			for (Direction side : Direction.values()) {
				if ((mask & SyncTorchRule.bit(side)) != 0) {
					faces.add(side.name());
				}
			}
			return faces.isEmpty() ? "-" : String.join(",", faces);
		}

		private static String hex(byte bits) {
			// Masked to 0..255 so the value prints as two hex digits; for example, (byte) -1
			// prints as ff.
			return String.format("%02x", bits & 0xff);
		}

		private static void log(String body) {
			RCConfig.LOGGER.info("[redstonecircuit] syncGroup {}", body);
		}
	}
}
