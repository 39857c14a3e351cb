/*
 * Persists the per-dimension CarriedHostIndex as saved data. The data is created empty on first
 * access and loaded from its tag otherwise. The file also adapts InnerRedstoneStore to the index's
 * SlotWorld interface, so index code can read and write the world-side slot at a position. Saving
 * writes the index first and then stamps the data version; loading discards data with a newer
 * version.
 */
package com.sellatra.redstonecircuit.carrier;

import com.sellatra.redstonecircuit.data.InnerRedstoneNode;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.data.Slot;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * 按维度保存的运载体携带槽索引。
 */
public final class CarriedHosts extends SavedData {
    /** 存档数据版本；读到更高版本的数据时丢弃，从空索引开始。 */
    public static final int DATA_VERSION = 1;

    /**
     * Key under the level's data storage; data saved under a different name is not found by get.
     */
    private static final String DATA_NAME = "redstonecircuit_carried";

    private final CarriedHostIndex index;

    private CarriedHosts(CarriedHostIndex index) {
        this.index = index;
    }

    /** 不是服务端世界时返回 null。 */
    @Nullable
    public static CarriedHosts get(@Nullable BlockGetter level) {
        if (level instanceof ServerLevel serverLevel) {
            return get(serverLevel);
        }
        return null;
    }

    public static CarriedHosts get(ServerLevel level) {
        // computeIfAbsent returns the cached instance after the first call, so every caller on a
        // level shares one index.
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(() -> new CarriedHosts(new CarriedHostIndex()), CarriedHosts::load),
                DATA_NAME);
    }

    /** 便捷入口：不是服务端世界时返回 null。 */
    @Nullable
    public static CarriedHostIndex indexOf(@Nullable BlockGetter level) {
        CarriedHosts holder = get(level);
        return holder == null ? null : holder.index();
    }

    public CarriedHostIndex index() {
        return index;
    }

    /** 以世界里的 {@link InnerRedstoneStore} 为后端的槽读写。 */
    public static CarriedHostIndex.SlotWorld slots(ServerLevel level) {
        return new CarriedHostIndex.SlotWorld() {
            @Override
            @Nullable
            public Slot get(BlockPos pos) {
                InnerRedstoneStore store = InnerRedstoneStore.get(level);
                InnerRedstoneNode node = store.get(pos);
                // An empty node counts as no slot, so a missing entry and an empty entry both read
                // as null.
                return node == null || node.isEmpty() ? null : node.slot();
            }

            @Override
            public void set(BlockPos pos, @Nullable Slot slot) {
                InnerRedstoneStore store = InnerRedstoneStore.get(level);
                // Setting null deletes the entry instead of storing an empty slot, which keeps
                // get's null meaning consistent.
                if (slot == null) {
                    // 槽为空时删掉这一格的记录。
                    store.remove(pos);
                } else {
                    store.getOrCreate(pos).setSlot(slot);
                    // The store is marked dirty after the in-place change so that the change is
                    // saved.
                    store.markDirty();
                }
            }
        };
    }

    /** 删掉世界里这一格的记录。 */
    public static void forgetWorldEntry(ServerLevel level, BlockPos pos) {
        InnerRedstoneStore.get(level).remove(pos);
    }

    private static CarriedHosts load(CompoundTag tag, HolderLookup.Provider registries) {
        // A missing dataVersion reads as 0, so data without a version loads as current.
        int version = tag.getInt("dataVersion");
        // Example: stored version 2 against DATA_VERSION 1 yields an empty index, and the stored
        // data is not read.
        if (version > DATA_VERSION) {
            // 更新版本的数据读不懂，从空索引开始。
            return new CarriedHosts(new CarriedHostIndex());
        }
        return new CarriedHosts(CarriedHostIndex.load(tag));
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        index.saveInto(tag);
        // Written after the index, so the version wins even if the index wrote a key with the same
        // name.
        tag.putInt("dataVersion", DATA_VERSION);
        return tag;
    }
}
