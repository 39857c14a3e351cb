// Stand-in for Create's com.simibubi.create.content.contraptions.Contraption (plain replacement: captured blocks by local position, anchor, entity, actors).
package com.simibubi.create.content.contraptions;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.simibubi.create.api.behaviour.interaction.MovingInteractionBehaviour;
import com.simibubi.create.api.behaviour.movement.MovementBehaviour;
import com.simibubi.create.api.contraption.ContraptionMovementSetting;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * A set of blocks taken out of the world, keyed by their position relative to {@link #anchor}. The life cycle is
 * Create's: {@link #assemble} captures, {@link #removeBlocksFromWorld} clears the world cells, {@link #startMoving}
 * starts each actor, the entity ticks the actors, {@link #stop} stops them, {@link #addBlocksToWorld} lays the blocks
 * down again.
 */
public class Contraption {
    /** The entity carrying this contraption; null until one is made for it. */
    @Nullable
    public AbstractContraptionEntity entity;
    public BlockPos anchor;
    /** The local box of the blocks (lower corner inclusive, upper exclusive). */
    public AABB bounds;

    protected final Map<BlockPos, StructureBlockInfo> blocks = new LinkedHashMap<>();
    protected final List<Map.Entry<StructureBlockInfo, MovementContext>> actors = new ArrayList<>();
    protected final Map<BlockPos, MovingInteractionBehaviour> interactors = new HashMap<>();
    @Nullable
    private Level level;
    @Nullable
    private ContraptionWorld contraptionWorld;

    /**
     * Captures the non-air blocks at {@code positions} relative to {@code anchor}. Fails (false) on a block that may
     * not move: one registered UNMOVABLE, or an unbreakable one without a MOVABLE registration.
     */
    public boolean assemble(Level world, BlockPos anchor, Collection<BlockPos> positions) {
        this.level = world;
        this.anchor = anchor.immutable();
        blocks.clear();
        actors.clear();
        interactors.clear();
        for (BlockPos pos : positions) {
            BlockState state = world.getBlockState(pos);
            if (state.isAir()) {
                continue;
            }
            ContraptionMovementSetting setting = ContraptionMovementSetting.get(state.getBlock());
            if (setting == ContraptionMovementSetting.UNMOVABLE
                    || setting == null && state.getDestroySpeed(world, pos) == -1.0F) {
                return false;
            }
            BlockEntity blockEntity = world.getBlockEntity(pos);
            CompoundTag data = blockEntity == null ? null : blockEntity.saveWithFullMetadata(world.registryAccess());
            BlockPos local = pos.subtract(this.anchor);
            StructureBlockInfo info = new StructureBlockInfo(local, state, data);
            blocks.put(local, info);
            if (MovementBehaviour.REGISTRY.get(state) != null) {
                actors.add(new AbstractMap.SimpleEntry<>(info, null));
            }
            MovingInteractionBehaviour interactor = MovingInteractionBehaviour.REGISTRY.get(state);
            if (interactor != null) {
                interactors.put(local, interactor);
            }
        }
        bounds = localBounds();
        return !blocks.isEmpty();
    }

    private AABB localBounds() {
        if (blocks.isEmpty()) {
            return new AABB(0, 0, 0, 0, 0, 0);
        }
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos local : blocks.keySet()) {
            minX = Math.min(minX, local.getX());
            minY = Math.min(minY, local.getY());
            minZ = Math.min(minZ, local.getZ());
            maxX = Math.max(maxX, local.getX());
            maxY = Math.max(maxY, local.getY());
            maxZ = Math.max(maxZ, local.getZ());
        }
        return new AABB(minX, minY, minZ, maxX + 1, maxY + 1, maxZ + 1);
    }

    /** Empties the captured cells in the world (as a move: no drops), then tells their neighbours. */
    public void removeBlocksFromWorld(Level world, BlockPos offset) {
        int flags = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_MOVE_BY_PISTON;
        List<BlockPos> cleared = new ArrayList<>();
        for (StructureBlockInfo info : blocks.values()) {
            BlockPos pos = anchor.offset(info.pos()).offset(offset);
            world.removeBlockEntity(pos);
            world.setBlock(pos, Blocks.AIR.defaultBlockState(), flags);
            cleared.add(pos);
        }
        for (BlockPos pos : cleared) {
            world.updateNeighborsAt(pos, Blocks.AIR);
        }
    }

    /** Gives every actor a fresh context and tells its behaviour it starts moving. */
    public void startMoving(Level world) {
        for (Map.Entry<StructureBlockInfo, MovementContext> actor : actors) {
            MovementContext context = new MovementContext(world, actor.getKey(), this);
            MovementBehaviour behaviour = MovementBehaviour.REGISTRY.get(actor.getKey().state());
            if (behaviour != null) {
                behaviour.startMoving(context);
            }
            actor.setValue(context);
        }
    }

    /** Tells every started actor's behaviour it stops moving. */
    public void stop(Level world) {
        for (Map.Entry<StructureBlockInfo, MovementContext> actor : actors) {
            MovementContext context = actor.getValue();
            MovementBehaviour behaviour = MovementBehaviour.REGISTRY.get(actor.getKey().state());
            if (context == null || behaviour == null) {
                continue;
            }
            context.world = world;
            behaviour.stopMoving(context);
            context.position = null;
            context.motion = net.minecraft.world.phys.Vec3.ZERO;
        }
    }

    /** Lays every block down where {@code transform} puts it (block-entity data reloaded there), then tells neighbours. */
    public void addBlocksToWorld(Level world, StructureTransform transform) {
        int flags = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_MOVE_BY_PISTON;
        List<BlockPos> placed = new ArrayList<>();
        for (StructureBlockInfo info : blocks.values()) {
            BlockPos target = transform.apply(info.pos());
            BlockState state = transform.apply(info.state());
            world.setBlock(target, state, flags);
            BlockEntity blockEntity = info.nbt() == null ? null : world.getBlockEntity(target);
            if (blockEntity != null) {
                CompoundTag data = info.nbt().copy();
                data.putInt("x", target.getX());
                data.putInt("y", target.getY());
                data.putInt("z", target.getZ());
                blockEntity.loadWithComponents(data, world.registryAccess());
                blockEntity.setChanged();
            }
            placed.add(target);
        }
        for (BlockPos pos : placed) {
            world.updateNeighborsAt(pos, world.getBlockState(pos).getBlock());
        }
    }

    public void onEntityCreated(AbstractContraptionEntity entity) {
        this.entity = entity;
    }

    public Map<BlockPos, StructureBlockInfo> getBlocks() {
        return blocks;
    }

    public List<Map.Entry<StructureBlockInfo, MovementContext>> getActors() {
        return actors;
    }

    @Nullable
    public MovingInteractionBehaviour getInteractor(BlockPos localPos) {
        return interactors.get(localPos);
    }

    /** The blocks as a world of their own, at their local positions. */
    public ContraptionWorld getContraptionWorld() {
        if (contraptionWorld == null) {
            contraptionWorld = new ContraptionWorld(entity != null ? entity.level() : level, this);
        }
        return contraptionWorld;
    }
}
