// Stand-in for Sable's dev.ryanhcode.sable.api.physics.mass.MassData (plain replacement: only what redstonecircuit calls).
package dev.ryanhcode.sable.api.physics.mass;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3dc;

/** A body's mass and centre of mass (plot coordinates); no centre when it weighs nothing. */
public class MassData {
    private final double mass;
    @Nullable
    private final Vector3dc centerOfMass;

    public MassData(double mass, @Nullable Vector3dc centerOfMass) {
        this.mass = mass;
        this.centerOfMass = centerOfMass;
    }

    public double getMass() {
        return mass;
    }

    @Nullable
    public Vector3dc getCenterOfMass() {
        return centerOfMass;
    }
}
