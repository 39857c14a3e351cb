// Stand-in for Create's com.simibubi.create.content.contraptions.ControlledContraptionEntity (plain replacement: a contraption turned about one axis by an angle).
package com.simibubi.create.content.contraptions;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Turned by {@link #setAngle} about {@link #getRotationAxis} (degrees, right-handed) and moved by setPos. */
public class ControlledContraptionEntity extends AbstractContraptionEntity {
    public static final EntityType<ControlledContraptionEntity> TYPE =
            new EntityType<>("contraption", ControlledContraptionEntity::new, 1.0F, 1.0F);

    /**
     * The axis stays Y in this stub because nothing here sets it, whereas Create's entity can have
     * its rotation axis set.
     */
    private Direction.Axis rotationAxis = Direction.Axis.Y;
    private float angle;
    private float prevAngle;
    /** Degrees added each tick. */
    private float angularSpeed;

    public ControlledContraptionEntity(EntityType<? extends ControlledContraptionEntity> type, Level level) {
        super(type, level);
    }

    /** An entity for {@code contraption}, standing at its anchor. */
    public static ControlledContraptionEntity create(Level level, Contraption contraption) {
        ControlledContraptionEntity entity = new ControlledContraptionEntity(TYPE, level);
        entity.setContraption(contraption);
        entity.setPos(contraption.anchor.getX(), contraption.anchor.getY(), contraption.anchor.getZ());
        return entity;
    }

    public float getAngle(float partialTicks) {
        return partialTicks == 1.0F ? angle : prevAngle + (angle - prevAngle) * partialTicks;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    @Override
    protected void tickContraption() {
        prevAngle = angle;
        angle += angularSpeed;
    }

    @Override
    public Vec3 applyRotation(Vec3 localVec, float partialTicks) {
        Vector3d axis = new Vector3d(rotationAxis == Direction.Axis.X ? 1 : 0,
                rotationAxis == Direction.Axis.Y ? 1 : 0, rotationAxis == Direction.Axis.Z ? 1 : 0);
        Vector3d turned = new Quaterniond().rotateAxis(Math.toRadians(getAngle(partialTicks)), axis)
                .transform(new Vector3d(localVec.x, localVec.y, localVec.z));
        return new Vec3(turned.x, turned.y, turned.z);
    }
}
