// Stand-in for Create's com.simibubi.create.content.contraptions.AbstractContraptionEntity (plain replacement: an entity carrying a contraption).
package com.simibubi.create.content.contraptions;

import java.util.Map;

import com.simibubi.create.api.behaviour.interaction.MovingInteractionBehaviour;
import com.simibubi.create.api.behaviour.movement.MovementBehaviour;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Carries a {@link Contraption}. Local cell centres map to the world as {@code R·(p − ½) + ½ + anchor}; with
 * {@code partialTicks} 0 the previous tick's anchor and rotation are used, with 1 the current ones. Each tick moves
 * the contraption ({@link #tickContraption}) and then ticks every started actor with its new position.
 */
public abstract class AbstractContraptionEntity extends Entity {
    @Nullable
    protected Contraption contraption;
    private Vec3 prevAnchor;

    protected AbstractContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public void setContraption(Contraption contraption) {
        this.contraption = contraption;
        contraption.onEntityCreated(this);
    }

    @Nullable
    public Contraption getContraption() {
        return contraption;
    }

    public Vec3 getAnchorVec() {
        return position();
    }

    public Vec3 getPrevAnchorVec() {
        return prevAnchor == null ? getAnchorVec() : prevAnchor;
    }

    /** Turns a local vector by the contraption's rotation at {@code partialTicks}. */
    public abstract Vec3 applyRotation(Vec3 localVec, float partialTicks);

    public Vec3 toGlobalVector(Vec3 localVec, float partialTicks) {
        Vec3 anchor = getPrevAnchorVec().lerp(getAnchorVec(), partialTicks);
        Vec3 centred = localVec.subtract(0.5, 0.5, 0.5);
        return applyRotation(centred, partialTicks).add(0.5, 0.5, 0.5).add(anchor);
    }

    /** The contraption's local box through the current pose. */
    @Override
    public AABB getBoundingBox() {
        if (contraption == null || contraption.bounds == null) {
            return super.getBoundingBox();
        }
        AABB local = contraption.bounds;
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < 8; i++) {
            Vec3 corner = toGlobalVector(new Vec3((i & 1) == 0 ? local.minX : local.maxX,
                    (i & 2) == 0 ? local.minY : local.maxY, (i & 4) == 0 ? local.minZ : local.maxZ), 1.0F);
            minX = Math.min(minX, corner.x);
            minY = Math.min(minY, corner.y);
            minZ = Math.min(minZ, corner.z);
            maxX = Math.max(maxX, corner.x);
            maxY = Math.max(maxY, corner.y);
            maxZ = Math.max(maxZ, corner.z);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** Replaces one riding block. */
    public void setBlock(BlockPos localPos, StructureBlockInfo newInfo) {
        if (contraption != null) {
            contraption.getBlocks().put(localPos, newInfo);
        }
    }

    /** A right-click on a riding block goes to the block's interaction behaviour, if it has one. */
    public boolean handlePlayerInteraction(Player player, BlockPos localPos, Direction side, InteractionHand hand) {
        MovingInteractionBehaviour behaviour = contraption == null ? null : contraption.getInteractor(localPos);
        return behaviour != null && behaviour.handlePlayerInteraction(player, hand, localPos, this);
    }

    @Override
    public void tick() {
        if (contraption == null) {
            discard();
            return;
        }
        super.tick();
        prevAnchor = getAnchorVec();
        tickContraption();
        tickActors();
    }

    /** One step of the contraption's own motion (subclasses). */
    protected void tickContraption() {
    }

    protected void tickActors() {
        for (Map.Entry<StructureBlockInfo, MovementContext> actor : contraption.getActors()) {
            MovementContext context = actor.getValue();
            MovementBehaviour behaviour = MovementBehaviour.REGISTRY.get(actor.getKey().state());
            if (context == null || behaviour == null) {
                continue;
            }
            Vec3 at = toGlobalVector(Vec3.atCenterOf(actor.getKey().pos()), 1.0F);
            context.motion = context.position == null ? Vec3.ZERO : at.subtract(context.position);
            context.position = at;
            context.world = level();
            behaviour.tick(context);
        }
    }

    /** The nearest quarter turn about +Y the current rotation is, and where the local origin cell lands. */
    protected StructureTransform makeStructureTransform() {
        Vec3 east = applyRotation(new Vec3(1, 0, 0), 1.0F);
        Rotation rotation;
        if (Math.abs(east.x) >= Math.abs(east.z)) {
            rotation = east.x >= 0 ? Rotation.NONE : Rotation.CLOCKWISE_180;
        } else {
            rotation = east.z >= 0 ? Rotation.CLOCKWISE_90 : Rotation.COUNTERCLOCKWISE_90;
        }
        Vec3 origin = toGlobalVector(new Vec3(0.5, 0.5, 0.5), 1.0F);
        return new StructureTransform(BlockPos.containing(origin.x, origin.y, origin.z), rotation);
    }

    /** Stops the actors, lays the blocks down where the contraption now is, and removes this entity. */
    public void disassemble() {
        if (!isAlive() || contraption == null) {
            return;
        }
        StructureTransform transform = makeStructureTransform();
        contraption.stop(level());
        contraption.addBlocksToWorld(level(), transform);
        discard();
    }
}
