// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** One 16x16 column: block states by packed position (air when absent) and the block entities in it. */
public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;
    private final Long2ObjectOpenHashMap<BlockState> states = new Long2ObjectOpenHashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public BlockState getBlockState(BlockPos at) {
        BlockState state = states.get(at.asLong());
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    /** Replaces the state; runs onRemove/onPlace and keeps the block entity in step. Null when nothing changed. */
    @Nullable
    public BlockState setBlockState(BlockPos at, BlockState state, boolean moved) {
        // Unlike the game's LevelChunk, this stub updates no heightmaps or light and sets no
        // unsaved flag when a state changes; it only swaps the stored state, runs onRemove and
        // onPlace, and keeps the block entity in step.
        BlockState old = getBlockState(at);
        if (old == state) {
            return null;
        }
        if (state.isAir()) {
            states.remove(at.asLong());
        } else {
            states.put(at.asLong(), state);
        }
        boolean sameBlock = old.is(state.getBlock());
        if (!level.isClientSide) {
            old.onRemove(level, at, state, moved);
        }
        if (old.hasBlockEntity() && (!sameBlock || !state.hasBlockEntity())) {
            removeBlockEntity(at);
        }
        if (!getBlockState(at).is(state.getBlock())) {
            return null;
        }
        if (!level.isClientSide) {
            state.onPlace(level, at, old, moved);
        }
        if (state.hasBlockEntity()) {
            BlockEntity be = blockEntities.get(at);
            if (be == null) {
                be = ((EntityBlock) state.getBlock()).newBlockEntity(at, state);
                if (be != null) {
                    setBlockEntity(be);
                }
            } else {
                be.setBlockState(state);
            }
        }
        return old;
    }

    @Nullable
    public BlockEntity getBlockEntity(BlockPos at) {
        return blockEntities.get(at);
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    public void setBlockEntity(BlockEntity be) {
        BlockPos at = be.getBlockPos();
        if (!getBlockState(at).hasBlockEntity()) {
            return;
        }
        be.setLevel(level);
        be.clearRemoved();
        BlockEntity old = blockEntities.put(at.immutable(), be);
        if (old != null && old != be) {
            old.setRemoved();
        }
    }

    public void removeBlockEntity(BlockPos at) {
        BlockEntity be = blockEntities.remove(at);
        if (be != null) {
            be.setRemoved();
        }
    }

    /** The chunk as the world folder keeps it: each non-air state under its packed position, and the block entities. */
    public CompoundTag save(HolderLookup.Provider registries) {
        // This layout is a flat list of block states, each tagged with its packed position, plus
        // the block entities. The game's chunk format instead stores states in paletted
        // 16-block-high sections, so these files are not real chunk data.
        CompoundTag tag = new CompoundTag();
        tag.putInt("xPos", pos.x);
        tag.putInt("zPos", pos.z);
        ListTag blocks = new ListTag();
        for (Long2ObjectMap.Entry<BlockState> entry : states.long2ObjectEntrySet()) {
            CompoundTag block = NbtUtils.writeBlockState(entry.getValue());
            block.putLong("pos", entry.getLongKey());
            blocks.add(block);
        }
        tag.put("blocks", blocks);
        ListTag entities = new ListTag();
        for (BlockEntity be : blockEntities.values()) {
            entities.add(be.saveWithFullMetadata(registries));
        }
        tag.put("block_entities", entities);
        return tag;
    }

    /** Puts saved states and block entities back as they were, running no placement logic (as a loaded chunk does). */
    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        HolderGetter<Block> lookup = registries.lookupOrThrow(Registries.BLOCK);
        ListTag blocks = tag.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag block = blocks.getCompound(i);
            BlockState state = NbtUtils.readBlockState(lookup, block);
            if (!state.isAir()) {
                states.put(block.getLong("pos"), state);
            }
        }
        ListTag entities = tag.getList("block_entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag saved = entities.getCompound(i);
            BlockPos at = new BlockPos(saved.getInt("x"), saved.getInt("y"), saved.getInt("z"));
            BlockEntity be = BlockEntity.loadStatic(at, getBlockState(at), saved, registries);
            if (be != null) {
                setBlockEntity(be);
            }
        }
    }
}
