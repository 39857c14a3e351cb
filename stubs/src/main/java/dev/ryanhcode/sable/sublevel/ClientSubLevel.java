// Stand-in for Sable's dev.ryanhcode.sable.sublevel.ClientSubLevel (plain replacement: only what redstonecircuit calls).
package dev.ryanhcode.sable.sublevel;

import java.util.UUID;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import net.minecraft.client.multiplayer.ClientLevel;

import org.jetbrains.annotations.Nullable;

/** The client's copy; keeps the previous pose so a frame can be drawn between two received poses. */
public class ClientSubLevel extends SubLevel {
    private final Pose3d previousPose;

    public ClientSubLevel(ClientLevel level, UUID uuid, @Nullable LevelPlot plot, Pose3dc pose) {
        super(level, uuid, plot, pose);
        this.previousPose = new Pose3d(pose);
    }

    /** The pose between the previous (0) and the current (1) pose. */
    public Pose3dc renderPose(float partialTick) {
        return Pose3d.lerp(previousPose, pose, partialTick);
    }
}
