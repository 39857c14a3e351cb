// Stand-in for Sable's dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunk (plain replacement).
package dev.ryanhcode.sable.sublevel.storage.holding;

import java.util.ArrayList;
import java.util.List;

import dev.ryanhcode.sable.sublevel.storage.HoldingSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelPointer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;

/** The sub-levels held (unloaded) in one world chunk. */
public class SubLevelHoldingChunk {
    private final ChunkPos pos;
    private final List<HoldingSubLevel> held = new ArrayList<>();

    public SubLevelHoldingChunk(ChunkPos pos) {
        this.pos = pos;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public boolean isEmpty() {
        return held.isEmpty();
    }

    public List<HoldingSubLevel> getHeld() {
        return held;
    }

    /** Files a sub-level's data here; returns its holding record. */
    public HoldingSubLevel add(CompoundTag data) {
        HoldingSubLevel holding = new HoldingSubLevel(new SubLevelPointer(pos, held.size()), data);
        held.add(holding);
        return holding;
    }

    public List<SubLevelPointer> getSubLevelPointers() {
        List<SubLevelPointer> out = new ArrayList<>(held.size());
        for (HoldingSubLevel holding : held) {
            out.add(holding.pointer());
        }
        return out;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (HoldingSubLevel holding : held) {
            list.add(holding.data().copy());
        }
        tag.put("sub_levels", list);
        return tag;
    }

    public static SubLevelHoldingChunk load(ChunkPos pos, CompoundTag tag) {
        SubLevelHoldingChunk chunk = new SubLevelHoldingChunk(pos);
        ListTag list = tag.getList("sub_levels", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            chunk.add(list.getCompound(i));
        }
        return chunk;
    }
}
