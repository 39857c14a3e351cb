package com.sellatra.redstonecircuit.structure.pocket;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.block.ClockBlock;
import com.sellatra.redstonecircuit.block.ExtenderBlock;
import com.sellatra.redstonecircuit.block.StructureBlockEntity;
import com.sellatra.redstonecircuit.data.ComponentType;
import com.sellatra.redstonecircuit.data.InnerRedstoneNode;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.data.Slot;
import com.sellatra.redstonecircuit.logic.ClockRule;
import com.sellatra.redstonecircuit.logic.ExtenderRule;
import com.sellatra.redstonecircuit.structure.StructurePayload;
import com.sellatra.redstonecircuit.structure.StructureWorldStore;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Places a captured structure on a claimed plot of the structure space,
 * restoring its block entities, component slots, settings and sync torch
 * channels, and materializing nested structures in plots of their own.
 */
public final class PocketMaterializer {
	/**
	 * The top plot is depth 0; nested plots go down to depth 4, and holders inside a depth-4 plot
	 * get no plot.
	 */
	private static final int MAX_NESTED_MATERIALIZE = 4;

	/**
	 * Result of one materialization attempt.
	 */
	public record Result(@Nullable Integer plot, String refusal, int blocks) {
		public boolean materialized() {
			return plot != null;
		}

		@Nullable
		public Integer plot() {
			return plot;
		}
	}

	public static Result materialize(ServerLevel overworld, StructurePayload payload, boolean shell,
			ResourceKey<Level> ownerDimension, BlockPos ownerBlock) {
		ServerLevel world = PocketDimension.of(overworld.getServer());
		if (world == null) {
			return new Result(null, "this server has no " + PocketDimension.STRUCTURE_SPACE.location()
					+ " dimension, so there is nowhere to put the structure", 0);
		}
		return materializeInto(world, payload, shell, ownerDimension, ownerBlock, 0);
	}

	/** One plot materialization into the given structure space level. */
	public static Result materializeInto(ServerLevel world, StructurePayload payload, boolean shell,
			ResourceKey<Level> ownerDimension, BlockPos ownerBlock, int depth) {
		Vec3i size = payload.header().size();
		// The plot is claimed by the longest side; a 5×3×9 structure asks for 9.
		int longest = Math.max(size.getX(), Math.max(size.getY(), size.getZ()));
		// The owner drops the nested products noted for its earlier placement.
		forgetNestedProductsOf(world, ownerDimension, ownerBlock);
		PocketSpace space = PocketSpace.of(world);
		PocketSpace.Plotted claimed = space.claim(longest, shell, ownerDimension, ownerBlock);
		if (!claimed.allowed()) {
			return new Result(null, claimed.refusal(), 0);
		}
		// Begin the writing pass before the first write.
		space.beginWriting(claimed.plot().index());
		BlockPos origin = claimed.plot().origin();

		// The captured data, keyed by local position.
		Map<BlockPos, CompoundTag> blockEntities = new HashMap<>();
		Map<BlockPos, CompoundTag> slots = new HashMap<>();
		Map<BlockPos, CompoundTag> settings = new HashMap<>();
		Map<BlockPos, Integer> syncTorches = new HashMap<>();
		Map<Integer, Integer> freshChannels = new HashMap<>();
		for (StructurePayload.BlockEntityEntry entry : payload.blockEntities()) {
			blockEntities.put(entry.localPos(), entry.nbt());
		}
		for (StructurePayload.SlotEntry entry : payload.slotData()) {
			slots.put(entry.localPos(), entry.node());
		}
		for (StructurePayload.SettingEntry entry : payload.settingData()) {
			settings.put(entry.localPos(), entry.setting());
		}
		for (StructurePayload.SyncTorchEntry entry : payload.syncTorchData()) {
			syncTorches.put(entry.localPos(), entry.channel());
		}
		if (RCConfig.debugLog()) {
			RCConfig.LOGGER.info(
					"[redstonecircuit] pocket materialise in {}: {} standing sync torch channel(s) in the payload, {} component slot(s)",
					claimed.plot().origin().toShortString(), payload.syncTorchData().size(), payload.slotData().size());
		}

		HolderLookup<Block> blocks = world.holderLookup(Registries.BLOCK);
		InnerRedstoneStore store = InnerRedstoneStore.get(world);
		int written = 0;
		// The shell goes first, so where a shell position coincides with a body cell, the body
		// block is what remains.
		if (shell) {
			for (StructurePayload.ShellEntry entry : payload.contextShell()) {
				BlockState state = payload.resolvePalette(blocks, entry.paletteIndex());
				world.setBlock(origin.offset(entry.relativePos()), state, Block.UPDATE_ALL);
				written++;
			}
		}
		// The loop order matches the index layout x + sx·(z + sz·y); in a 4×2×3 structure, cell
		// (1,1,2) is 1 + 4·(2 + 3·1) = 21.
		for (int y = 0; y < size.getY(); y++) {
			for (int z = 0; z < size.getZ(); z++) {
				for (int x = 0; x < size.getX(); x++) {
					int index = payload.indices().get(x + size.getX() * (z + size.getZ() * y));
					// A negative index marks a cell with no captured block, and the plot leaves it
					// untouched.
					if (index >= 0) {
						BlockState state = payload.resolvePalette(blocks, index);
						BlockPos pos = origin.offset(x, y, z);
						world.setBlock(pos, state, Block.UPDATE_ALL);
						written++;
						CompoundTag data = blockEntities.get(new BlockPos(x, y, z));
						if (data != null) {
							// Saved data is applied only if the placed state created a block
							// entity; otherwise it is dropped.
							BlockEntity created = world.getBlockEntity(pos);
							if (created != null) {
								// Restores the full saved data, components included.
								created.loadWithComponents(data, world.registryAccess());
								if (created instanceof StructureBlockEntity structureEntity) {
									// No plot until the nested structure is materialized itself.
									structureEntity.setPlotIndex(-1);
									materialiseNested(world, structureEntity, shell, depth);
									// The product is noted even when the nested materialization
									// was skipped or refused.
									noteNestedProduct(world, ownerDimension, ownerBlock, new BlockPos(x, y, z));
								}
								created.setChanged();
							}
						}
						Integer channel = syncTorches.get(new BlockPos(x, y, z));
						if (channel != null) {
							// Channels of 0 or less are kept as they are. A positive channel is
							// mapped once, so two torches on channel 7 share one new channel.
							store.putSyncTorch(pos, channel <= 0 ? channel
									: freshChannels.computeIfAbsent(channel, ignored -> store.allocateSyncChannel()));
						}
						CompoundTag node = slots.get(new BlockPos(x, y, z));
						if (node != null) {
							// This shares the channel map with standing torches, so a torch slot
							// and a torch on the same original channel stay linked.
							store.getOrCreate(pos).setSlot(ownChannels(store, freshChannels, InnerRedstoneNode.load(node).slot()));
						}
						CompoundTag setting = settings.get(new BlockPos(x, y, z));
						if (setting != null) {
							// The setting is applied according to the block actually placed; on
							// anything but a clock or an extender it is ignored.
							BlockState here = world.getBlockState(pos);
							if (here.getBlock() instanceof ClockBlock) {
								store.putClock(pos, ClockRule.Setting.load(setting));
							} else if (here.getBlock() instanceof ExtenderBlock) {
								store.putExtender(pos, ExtenderRule.Setting.load(setting));
							}
						}
					}
				}
			}
		}
		// The store is marked dirty once, after all writes.
		store.markDirty();

		if (RCConfig.debugLog()) {
			RCConfig.LOGGER.info(
					"[redstonecircuit] pocket: plot {} now holds {} ({} block(s), {} column(s))",
					claimed.plot().index(), payload.header().name(), written, claimed.plot().columns());
		}
		// This is reached only on the path that returns a plot.
		space.endWriting(claimed.plot().index());
		return new Result(claimed.plot().index(), "", written);
	}

	/**
	 * Tells the owning structure block, if it is loaded, that a nested product
	 * was placed at the given local position.
	 */
	private static void noteNestedProduct(ServerLevel world, ResourceKey<Level> ownerDimension, BlockPos ownerBlock,
			BlockPos local) {
		MinecraftServer server = world.getServer();
		ServerLevel owner = server == null ? null : server.getLevel(ownerDimension);
		// If the owner is not loaded, or is not a structure block, nothing is noted.
		if (owner != null && owner.getBlockEntity(ownerBlock) instanceof StructureBlockEntity parent) {
			parent.noteNestedProduct(local);
		}
	}

	/** Tells the owning structure block, if it is loaded, to drop the nested products it had noted. */
	private static void forgetNestedProductsOf(ServerLevel world, ResourceKey<Level> ownerDimension, BlockPos ownerBlock) {
		MinecraftServer server = world.getServer();
		ServerLevel owner = server == null ? null : server.getLevel(ownerDimension);
		if (owner != null && owner.getBlockEntity(ownerBlock) instanceof StructureBlockEntity parent) {
			parent.forgetNestedProducts();
			return;
		}
	}

	/**
	 * Gives a sync torch slot of the copy a fresh channel, allocated once per
	 * original channel, so the copy does not share channels with the source.
	 */
	private static Slot ownChannels(InnerRedstoneStore store, Map<Integer, Integer> freshChannels, Slot slot) {
		if (slot.type == ComponentType.SYNC_TORCH && slot.syncGroup > 0) {
			Slot copy = slot.copy();
			copy.syncGroup = freshChannels.computeIfAbsent(slot.syncGroup, ignored -> store.allocateSyncChannel());
			return copy;
		}
		return slot;
	}

	/**
	 * Materializes a nested structure from its own stored payload into a plot
	 * of its own and binds that plot to the holder. Nesting stops at
	 * {@link #MAX_NESTED_MATERIALIZE} levels.
	 */
	private static void materialiseNested(ServerLevel world, StructureBlockEntity holder, boolean shell, int depth) {
		if (depth >= MAX_NESTED_MATERIALIZE) {
			return;
		}
		var id = holder.structureId();
		if (id == null) {
			return;
		}
		// With loadOrNull, a missing or broken nested file leaves the holder with plot -1.
		StructurePayload nested = StructureWorldStore.of(world.getServer(), RCConfig.structurePayloadLimits())
				.loadOrNull(id);
		if (nested == null) {
			return;
		}
		// The holder becomes the owner here, so products nested inside it are noted on the holder,
		// not on the top block.
		Result inner = materializeInto(world, nested, shell, world.dimension(), holder.getBlockPos(), depth + 1);
		if (inner.materialized()) {
			holder.setPlotIndex(inner.plot());
		}
	}

	/**
	 * Releases a plot: its blocks are cleared and it becomes claimable again.
	 */
	public static boolean release(ServerLevel overworld, int plot) {
		ServerLevel world = PocketDimension.of(overworld.getServer());
		if (world == null) {
			return false;
		}
		PocketSpace space = PocketSpace.of(world);
		PocketPlots.Entry entry = PocketPlots.get(world).entry(plot);
		// Without a plot entry no blocks are cleared, but the release is still attempted.
		if (entry != null) {
			space.clearBlocks(plot, entry.size(), entry.shell());
		}
		return space.release(plot);
	}

	private PocketMaterializer() {
	}
}
