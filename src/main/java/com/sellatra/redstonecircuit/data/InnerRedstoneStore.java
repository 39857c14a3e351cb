package com.sellatra.redstonecircuit.data;

import com.sellatra.redstonecircuit.compat.physics.PhysicsCompat;
import com.sellatra.redstonecircuit.logic.ClockRule;
import com.sellatra.redstonecircuit.logic.ExtenderRule;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.longs.Long2ByteMap;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * Everything inner redstone keeps for one dimension: the components standing in host blocks, the
 * settings of the standing clocks and extenders, and the standing sync torches (channel and input
 * faces).
 */
public final class InnerRedstoneStore extends SavedData {
    /** Save data version; a save from a newer version is dropped and the store starts empty. */
    public static final int DATA_VERSION = 1;

    public static final String NAME = "redstonecircuit_inner";

    private final Long2ObjectMap<InnerRedstoneNode> nodes = new Long2ObjectLinkedOpenHashMap<>();
    private final Long2ObjectMap<ClockRule.Setting> clocks = new Long2ObjectLinkedOpenHashMap<>();
    private final Long2ObjectMap<ExtenderRule.Setting> extenders = new Long2ObjectLinkedOpenHashMap<>();
    private final Long2IntMap syncTorches = new Long2IntLinkedOpenHashMap();
    private final Long2ByteMap syncInputs = new Long2ByteOpenHashMap();
    /** The level whose store this is; null for one made apart from a level. */
    @Nullable
    private final ServerLevel level;

    public InnerRedstoneStore() {
        this(null);
    }

    private InnerRedstoneStore(@Nullable ServerLevel level) {
        this.level = level;
    }

    /** The store of a server level; null on the client, which keeps none. */
    @Nullable
    public static InnerRedstoneStore get(Level level) {
        return level instanceof ServerLevel server ? get(server) : null;
    }

    public static InnerRedstoneStore get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(
                () -> new InnerRedstoneStore(level), (tag, registries) -> load(level, tag, registries)), NAME);
    }

    /**
     * What one position holds besides a sync torch: its component and the settings of a standing
     * clock or extender there. Used to carry them all along as one.
     */
    public record Stored(@Nullable Slot slot, @Nullable ClockRule.Setting clock,
                         @Nullable ExtenderRule.Setting extender) {
        public boolean isEmpty() {
            return slot == null && clock == null && extender == null;
        }

        @Nullable
        public Slot slot() {
            return slot;
        }
    }

    // Nodes

    @Nullable
    public InnerRedstoneNode get(BlockPos pos) {
        return nodes.get(pos.asLong());
    }

    @Nullable
    public InnerRedstoneNode get(long key) {
        return nodes.get(key);
    }

    /** The node at {@code pos}, created empty if there is none. The caller is about to change it, so the store is marked dirty. */
    public InnerRedstoneNode getOrCreate(BlockPos pos) {
        long key = pos.asLong();
        InnerRedstoneNode node = nodes.get(key);
        if (node == null) {
            node = new InnerRedstoneNode();
            nodes.put(key, node);
        }
        hostStored(pos);
        setDirty();
        return node;
    }

    /**
     * Makes the block holding a component at {@code pos} known to the carriers, so that a contraption takes the
     * component along. Air is passed over: a piston files a component at its destination before the block gets there.
     */
    private void hostStored(BlockPos pos) {
        BlockState state = level == null ? null : level.getBlockState(pos);
        if (state != null && !state.isAir()) PhysicsCompat.hostBlockStored(level, pos, state.getBlock());
    }

    /** The live component at {@code pos}, or null when there is none. */
    @Nullable
    public Slot slotAt(BlockPos pos) {
        InnerRedstoneNode node = nodes.get(pos.asLong());
        return node == null ? null : node.slot();
    }

    /** Drops the node at {@code pos}; standing settings stay. */
    public void remove(BlockPos pos) {
        if (nodes.remove(pos.asLong()) != null) setDirty();
    }

    public List<BlockPos> positions() {
        List<BlockPos> out = new ArrayList<>(nodes.size());
        for (long key : nodes.keySet()) out.add(BlockPos.of(key));
        return out;
    }

    /** A copy of the node keys, safe to iterate while the store changes. */
    public LongSet positionKeys() {
        return new LongLinkedOpenHashSet(nodes.keySet());
    }

    /** True only when every table is empty. */
    public boolean isEmpty() {
        return nodes.isEmpty() && clocks.isEmpty() && extenders.isEmpty()
                && syncTorches.isEmpty() && syncInputs.isEmpty();
    }

    public void markDirty() {
        setDirty();
    }

    // Everything at one position, taken and put back as one

    public Stored peek(BlockPos pos) {
        long key = pos.asLong();
        InnerRedstoneNode node = nodes.get(key);
        return new Stored(node == null ? null : node.slot(), clocks.get(key), extenders.get(key));
    }

    /** Drops the node, clock and extender at {@code pos}; sync torch rows are moved on their own. */
    public void forgetAll(BlockPos pos) {
        long key = pos.asLong();
        nodes.remove(key);
        clocks.remove(key);
        extenders.remove(key);
        setDirty();
    }

    public void put(BlockPos pos, Stored stored) {
        long key = pos.asLong();
        if (stored.slot() != null) {
            getOrCreate(pos).setSlot(stored.slot());
        }
        if (stored.clock() != null) clocks.put(key, stored.clock());
        if (stored.extender() != null) extenders.put(key, stored.extender());
        setDirty();
    }

    // Standing clocks

    @Nullable
    public ClockRule.Setting clockAt(BlockPos pos) {
        return clocks.get(pos.asLong());
    }

    public void putClock(BlockPos pos, ClockRule.Setting setting) {
        clocks.put(pos.asLong(), setting);
        setDirty();
    }

    public void forgetClock(BlockPos pos) {
        if (clocks.remove(pos.asLong()) != null) setDirty();
    }

    public LongSet clockKeys() {
        return new LongLinkedOpenHashSet(clocks.keySet());
    }

    public int clockCount() {
        return clocks.size();
    }

    // Standing extenders

    @Nullable
    public ExtenderRule.Setting extenderAt(BlockPos pos) {
        return extenders.get(pos.asLong());
    }

    public void putExtender(BlockPos pos, ExtenderRule.Setting setting) {
        extenders.put(pos.asLong(), setting);
        setDirty();
    }

    public void forgetExtender(BlockPos pos) {
        if (extenders.remove(pos.asLong()) != null) setDirty();
    }

    public LongSet extenderKeys() {
        return new LongLinkedOpenHashSet(extenders.keySet());
    }

    // Standing sync torches

    /** Whether a standing sync torch has a row here, with or without a channel. */
    public boolean hasSyncTorch(BlockPos pos) {
        return syncTorches.containsKey(pos.asLong());
    }

    /** The row's channel; 0 for a torch without a channel and when there is no row. */
    public int syncTorchChannelAt(BlockPos pos) {
        return syncTorches.getOrDefault(pos.asLong(), 0);
    }

    public void putSyncTorch(BlockPos pos, int channel) {
        syncTorches.put(pos.asLong(), channel);
        setDirty();
    }

    /** Drops the row and the input faces recorded for it. */
    public void removeSyncTorch(BlockPos pos) {
        long key = pos.asLong();
        boolean had = syncTorches.containsKey(key) | syncInputs.containsKey(key);
        syncTorches.remove(key);
        syncInputs.remove(key);
        if (had) setDirty();
    }

    public List<BlockPos> syncTorchPositions() {
        List<BlockPos> out = new ArrayList<>(syncTorches.size());
        for (long key : syncTorches.keySet()) out.add(BlockPos.of(key));
        return out;
    }

    /** The input faces last read for the torch here, one bit per direction; 0 when none. */
    public byte syncTorchInputsAt(BlockPos pos) {
        return syncInputs.getOrDefault(pos.asLong(), (byte) 0);
    }

    public void putSyncTorchInputs(BlockPos pos, byte inputs) {
        long key = pos.asLong();
        if (inputs == 0) {
            if (syncInputs.containsKey(key)) {
                syncInputs.remove(key);
                setDirty();
            }
            return;
        }
        syncInputs.put(key, inputs);
        setDirty();
    }

    /** The lowest channel above 0 that no sync torch here holds, so a channel everyone left is handed out again. */
    public int allocateSyncChannel() {
        IntSet used = new IntOpenHashSet(syncTorches.values());
        for (InnerRedstoneNode node : nodes.values()) {
            Slot slot = node.slot();
            if (slot != null && slot.type == ComponentType.SYNC_TORCH) used.add(slot.syncGroup);
        }
        int channel = 1;
        while (used.contains(channel)) channel++;
        return channel;
    }

    // Persistence

    public static InnerRedstoneStore load(CompoundTag tag, HolderLookup.Provider registries) {
        return load(null, tag, registries);
    }

    private static InnerRedstoneStore load(@Nullable ServerLevel level, CompoundTag tag,
                                           HolderLookup.Provider registries) {
        InnerRedstoneStore store = new InnerRedstoneStore(level);
        if (tag.getInt("dataVersion") > DATA_VERSION) {
            // A newer version's data cannot be read; start empty.
            return store;
        }
        ListTag nodeList = tag.getList("nodes", Tag.TAG_COMPOUND);
        for (int i = 0; i < nodeList.size(); i++) {
            CompoundTag entry = nodeList.getCompound(i);
            InnerRedstoneNode node = InnerRedstoneNode.load(entry);
            if (!node.isEmpty()) {
                store.nodes.put(entry.getLong("pos"), node);
                store.hostStored(BlockPos.of(entry.getLong("pos")));
            }
        }
        ListTag clockList = tag.getList("clocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < clockList.size(); i++) {
            CompoundTag entry = clockList.getCompound(i);
            store.clocks.put(entry.getLong("pos"), ClockRule.Setting.load(entry));
        }
        ListTag extenderList = tag.getList("extenders", Tag.TAG_COMPOUND);
        for (int i = 0; i < extenderList.size(); i++) {
            CompoundTag entry = extenderList.getCompound(i);
            store.extenders.put(entry.getLong("pos"), ExtenderRule.Setting.load(entry));
        }
        ListTag syncList = tag.getList("syncTorches", Tag.TAG_COMPOUND);
        for (int i = 0; i < syncList.size(); i++) {
            CompoundTag entry = syncList.getCompound(i);
            long key = entry.getLong("pos");
            if (entry.contains("channel")) store.syncTorches.put(key, entry.getInt("channel"));
            byte inputs = entry.getByte("inputs");
            if (inputs != 0) store.syncInputs.put(key, inputs);
        }
        return store;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag nodeList = new ListTag();
        for (Long2ObjectMap.Entry<InnerRedstoneNode> entry : nodes.long2ObjectEntrySet()) {
            if (entry.getValue().isEmpty()) continue;
            CompoundTag row = entry.getValue().save();
            row.putLong("pos", entry.getLongKey());
            nodeList.add(row);
        }
        tag.put("nodes", nodeList);

        ListTag clockList = new ListTag();
        for (Long2ObjectMap.Entry<ClockRule.Setting> entry : clocks.long2ObjectEntrySet()) {
            CompoundTag row = new CompoundTag();
            row.putLong("pos", entry.getLongKey());
            entry.getValue().save(row);
            clockList.add(row);
        }
        tag.put("clocks", clockList);

        ListTag extenderList = new ListTag();
        for (Long2ObjectMap.Entry<ExtenderRule.Setting> entry : extenders.long2ObjectEntrySet()) {
            CompoundTag row = new CompoundTag();
            row.putLong("pos", entry.getLongKey());
            entry.getValue().save(row);
            extenderList.add(row);
        }
        tag.put("extenders", extenderList);

        // One row per position that has a channel row, input faces, or both.
        LongSet syncKeys = new LongLinkedOpenHashSet(syncTorches.keySet());
        syncKeys.addAll(syncInputs.keySet());
        ListTag syncList = new ListTag();
        for (long key : syncKeys) {
            CompoundTag row = new CompoundTag();
            row.putLong("pos", key);
            if (syncTorches.containsKey(key)) row.putInt("channel", syncTorches.get(key));
            row.putByte("inputs", syncInputs.getOrDefault(key, (byte) 0));
            syncList.add(row);
        }
        tag.put("syncTorches", syncList);

        tag.putInt("dataVersion", DATA_VERSION);
        return tag;
    }
}
