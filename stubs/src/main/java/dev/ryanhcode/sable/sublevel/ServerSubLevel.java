// Stand-in for Sable's dev.ryanhcode.sable.sublevel.ServerSubLevel (plain replacement: only what redstonecircuit calls).
package dev.ryanhcode.sable.sublevel;

import java.util.UUID;

import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.physics.config.block_properties.PhysicsBlockPropertyHelper;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;

public class ServerSubLevel extends SubLevel {
    public ServerSubLevel(ServerLevel level, UUID uuid, ServerLevelPlot plot, Pose3dc pose) {
        super(level, uuid, plot, pose);
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) super.getLevel();
    }

    @Override
    public ServerLevelPlot getPlot() {
        return (ServerLevelPlot) super.getPlot();
    }

    /** Mass and centre of mass of the blocks now in the plot (weighed cell by cell). */
    public MassData getMassTracker() {
        BoundingBox3ic box = getPlot() == null ? null : getPlot().getBoundingBox();
        if (box == null) {
            return new MassData(0.0, null);
        }
        ServerLevel level = getLevel();
        double mass = 0.0;
        Vector3d weighted = new Vector3d();
        BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int y = box.minY(); y <= box.maxY(); y++) {
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    cell.set(x, y, z);
                    BlockState state = level.getBlockState(cell);
                    double m = PhysicsBlockPropertyHelper.getMass(level, cell, state);
                    if (m > 0.0) {
                        mass += m;
                        weighted.add((x + 0.5) * m, (y + 0.5) * m, (z + 0.5) * m);
                    }
                }
            }
        }
        return mass > 0.0 ? new MassData(mass, weighted.div(mass)) : new MassData(0.0, null);
    }
}
