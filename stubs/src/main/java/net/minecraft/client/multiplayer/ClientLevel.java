// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel (plain replacement: only what redstonecircuit calls).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

/**
 * The client's copy of one server level, kept as the chunk and block-entity packets keep it: block states are those
 * of the server level, and each block entity is a client-side one (level = this) loaded from the server block
 * entity's update tag, reloaded when that tag changes. Time and weather are the server level's. The client does not
 * place blocks itself.
 */
public class ClientLevel extends Level {
    private final Level serverLevel;
    private final List<Player> players = new ArrayList<>();
    private final Map<BlockPos, Synced> blockEntities = new HashMap<>();

    private record Synced(BlockEntity blockEntity, CompoundTag tag) {
    }

    public ClientLevel(Level serverLevel) {
        super(serverLevel.dimension(), true, serverLevel.getLevelData());
        this.serverLevel = serverLevel;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return serverLevel.getBlockState(pos);
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity source = serverLevel.getBlockEntity(pos);
        if (source == null || source.isRemoved()) {
            blockEntities.remove(pos);
            return null;
        }
        CompoundTag tag = source.getUpdateTag(registryAccess());
        Synced known = blockEntities.get(pos);
        if (known != null && known.blockEntity().getType() == source.getType()) {
            BlockEntity copy = known.blockEntity();
            copy.setBlockState(source.getBlockState());
            if (!known.tag().equals(tag)) {
                copy.loadWithComponents(tag, registryAccess());
                blockEntities.put(copy.getBlockPos(), new Synced(copy, tag));
            }
            return copy;
        }
        BlockEntity copy = source.getType().create(pos.immutable(), source.getBlockState());
        if (copy == null) {
            return null;
        }
        copy.setLevel(this);
        copy.loadWithComponents(tag, registryAccess());
        blockEntities.put(copy.getBlockPos(), new Synced(copy, tag));
        return copy;
    }

    /** The client's copy of every block entity in the level's chunks (all of them are loaded here). */
    public List<BlockEntity> blockEntities() {
        List<BlockEntity> found = new ArrayList<>();
        for (LevelChunk chunk : serverLevel.chunks()) {
            for (BlockPos pos : List.copyOf(chunk.getBlockEntities().keySet())) {
                BlockEntity copy = getBlockEntity(pos);
                if (copy != null) {
                    found.add(copy);
                }
            }
        }
        return found;
    }

    @Override
    public RegistryAccess registryAccess() {
        return serverLevel.registryAccess();
    }

    /** The recipes the server sent, which are the server level's. */
    @Override
    public RecipeManager getRecipeManager() {
        return serverLevel.getRecipeManager();
    }

    @Override
    public List<? extends Player> players() {
        return players;
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        boolean added = super.addFreshEntity(entity);
        if (added && entity instanceof Player player) {
            players.add(player);
        }
        return added;
    }

    @Override
    public void entityRemoved(Entity entity) {
        super.entityRemoved(entity);
        players.remove(entity);
    }
}
