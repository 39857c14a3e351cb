/*
 * Persists, per pocket level, a map from plot index to the block that owns the plot: its
 * dimension, its position, the structure size, a shell flag, a column count and a travel
 * timestamp. get fetches the instance from the level's data storage, or creates one through the
 * Factory. Entries are immutable records, so callers update a plot by passing a copy from
 * standingAt or travelling back to put. put and remove mark the data dirty so that save writes it
 * out. load rebuilds the map from the saved list.
 */
package com.sellatra.redstonecircuit.structure.pocket;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * 记录每个已占用的小世界格：「小世界格编号 → 源方块位置」及结构尺寸等信息。
 *
 * <p>存在小世界的存档里。
 */
public class PocketPlots extends SavedData {

    /**
     * load compares the stored version with this value, and any mismatch yields empty data; a tag
     * with no version reads as 0 and is also discarded.
     */
    public static final int DATA_VERSION = 1;
    private static final String DATA_NAME = "redstonecircuit_pocket_plots";

    /**
     * @param ownerDimension 源方块所在的世界
     * @param ownerPos       源方块位置
     * @param size           结构尺寸
     * @param shell          是否带外壳
     * @param columns        列数
     * @param travellingSince 被拖走时刻（{@code Level#getGameTime}），{@code 0} 表示稳居本格；
     *        超过租约时长后视为不再被拖动
     */
    public record Entry(ResourceKey<Level> ownerDimension, BlockPos ownerPos, Vec3i size, boolean shell,
                        int columns, long travellingSince) {
        /** 稳居本格。 */
        public Entry(ResourceKey<Level> ownerDimension, BlockPos ownerPos, Vec3i size, boolean shell, int columns) {
            // A travellingSince of 0 means settled, so travelling(now, lease) is false whatever
            // the lease.
            this(ownerDimension, ownerPos, size, shell, columns, 0L);
        }
        /** 换到新位置，并清除拖动记号。 */
        public Entry standingAt(ResourceKey<Level> dim, BlockPos pos) {
            return new Entry(dim, pos, size, shell, columns, 0L);
        }
        /** 记下被拖走的时刻。 */
        public Entry travelling(long gameTime) {
            return new Entry(ownerDimension, ownerPos, size, shell, columns, gameTime);
        }
        /** 是否仍被拖动且未超过租约时长。 */
        public boolean travelling(long now, long leaseTicks) {
            // Example: since=1000 and lease=200 give true at now=1200 (200 <= 200) and false at
            // now=1201; a timestamp of exactly 0 reads as settled.
            return travellingSince != 0 && now - travellingSince <= leaseTicks;
        }
    }

    /**
     * Insertion order is kept, so save writes plots in the order they were first put; re-putting
     * an existing index keeps its slot.
     */
    private final Map<Integer, Entry> entries = new LinkedHashMap<>();

    public static PocketPlots get(ServerLevel pocket) {
        // The PocketPlots::new factory supplies empty data when nothing is stored under DATA_NAME,
        // and load parses the saved tag otherwise.
        return pocket.getDataStorage().computeIfAbsent(new Factory<>(PocketPlots::new, PocketPlots::load), DATA_NAME);
    }

    public Map<Integer, Entry> entries() {
        // Returns an unmodifiable snapshot whose iteration order is not guaranteed, so changes
        // must go through put and remove to set the dirty flag.
        return Map.copyOf(entries);
    }

    @Nullable
    public Entry entry(int index) {
        return entries.get(index);
    }

    public int size() {
        return entries.size();
    }

    public void put(int index, Entry entry) {
        // Overwrites any existing entry at this index and marks dirty even if the value is
        // unchanged.
        entries.put(index, entry);
        setDirty();
    }

    /** 移除一格的记录。返回被移除的条目（不存在则 null）。 */
    @Nullable
    public Entry remove(int index) {
        Entry removed = entries.remove(index);
        // Marks dirty only when a record was actually removed, so removing a missing index causes
        // no save.
        if (removed != null) {
            setDirty();
        }
        return removed;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("data_version", DATA_VERSION);
        ListTag list = new ListTag();
        entries.forEach((index, e) -> {
            CompoundTag t = new CompoundTag();
            t.putInt("plot", index);
            t.putString("owner_dimension", e.ownerDimension().location().toString());
            // asLong packs the coordinates into one long, and BlockPos.of in load unpacks them.
            t.putLong("owner_pos", e.ownerPos().asLong());
            t.putInt("size_x", e.size().getX());
            t.putInt("size_y", e.size().getY());
            t.putInt("size_z", e.size().getZ());
            t.putBoolean("shell", e.shell());
            t.putInt("columns", e.columns());
            t.putLong("travelling_since", e.travellingSince());
            list.add(t);
        });
        tag.put("plots", list);
        return tag;
    }

    public static PocketPlots load(CompoundTag tag, HolderLookup.Provider registries) {
        PocketPlots data = new PocketPlots();
        if (tag.getInt("data_version") != DATA_VERSION) {
            // 数据版本不符：按空数据处理
            return data;
        }
        // Only compound elements are read; if the list is missing, it reads as empty and the data
        // stays empty.
        ListTag list = tag.getList("plots", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            // A malformed dimension id gives null, and only that record is skipped, so the rest of
            // the load still succeeds.
            ResourceLocation dimId = ResourceLocation.tryParse(t.getString("owner_dimension"));
            if (dimId == null) {
                continue;
            }
            // If two records share a plot index, the later one overwrites the earlier.
            data.entries.put(t.getInt("plot"), new Entry(
                    ResourceKey.create(Registries.DIMENSION, dimId),
                    BlockPos.of(t.getLong("owner_pos")),
                    new Vec3i(t.getInt("size_x"), t.getInt("size_y"), t.getInt("size_z")),
                    t.getBoolean("shell"), t.getInt("columns"),
                    t.getLong("travelling_since")));
        }
        return data;
    }
}
