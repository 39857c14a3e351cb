package com.sellatra.redstonecircuit.compat.physics;

import com.sellatra.redstonecircuit.RCConfig;

import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.List;

import net.minecraft.server.level.ServerLevel;

/**
 * Judges the structures a block placer assembled: a structure whose body has
 * no usable mass, centre of mass, plot bounds or pose switches assembly off
 * through {@link PlacerAssemblyGate}.
 */
final class SableAssemblyWatch {

    private SableAssemblyWatch() {
    }

    /**
     * Judges every pending assembly of this level that was started on an
     * earlier tick, looking its sub-level up in the given container.
     */
    static void resolvePending(SubLevelContainer container, ServerLevel level) {
        // With no container or level there is nothing to look up, and all claims stay pending.
        if (container == null || level == null) {
            return;
        }
        // The sub-level list is read once per call and searched linearly for each pending claim.
        List<? extends SubLevel> all = container.getAllSubLevels();
        long now = level.getGameTime();
        for (PlacerAssemblyWatch.Pending entry : PlacerAssemblyWatch.pending()) {
            // Only claims of this level made on an earlier tick are judged.
            if (!entry.dimension().equals(level.dimension()) || entry.tick() >= now) {
                continue;
            }
            SubLevel found = null;
            for (SubLevel candidate : all) {
                if (candidate != null && entry.uuid().equals(candidate.getUniqueId())) {
                    found = candidate;
                    break;
                }
            }
            // The claim is removed before it is judged. Each claim is therefore judged at most
            // once, even if judging throws, and a claim whose sub-level is gone is still removed.
            PlacerAssemblyWatch.resolve(entry.uuid());
            judge(entry, found);
        }
    }

    static void resolvePending(ServerLevel level) {
        if (level == null) {
            return;
        }
        resolvePending(SubLevelContainer.getContainer(level), level);
    }

    private static void judge(PlacerAssemblyWatch.Pending entry, SubLevel found) {
        if (found == null) {
            // The sub-level is already gone; there is nothing to judge.
            if (RCConfig.debugLog()) {
                RCConfig.LOGGER.info(
                        "[redstonecircuit] block placer: the structure assembled from the cell at world"
                                + " {} (sub-level {}) was gone from the container before its body could"
                                + " be read back; nothing of it is left in the physics step, so structures"
                                + " keep being assembled", entry.worldTarget().toShortString(),
                        entry.uuid());
            }
            return;
        }
        LevelPlot plot = found.getPlot();
        BoundingBox3ic box = plot == null ? null : plot.getBoundingBox();
        // A plot counts as empty when there are no bounds or the bounds are inverted on any axis.
        // For example, minX 0 with maxX -1 holds no block.
        boolean plotEmpty = box == null || box.maxX() < box.minX()
                || box.maxY() < box.minY() || box.maxZ() < box.minZ();
        boolean poseReadable = SableCarrierClaim.poseOf(found) != null;

        // Mass and centre of mass as the physics body's mass tracker holds them.
        double mass = Double.NaN;
        boolean centreOfMass = false;
        if (found instanceof ServerSubLevel server) {
            MassData tracker = server.getMassTracker();
            if (tracker != null) {
                mass = tracker.getMass();
                centreOfMass = tracker.getCenterOfMass() != null;
            }
        }
        String problem = PlacerAssemblyGate.bodyProblem(mass, centreOfMass, plotEmpty, poseReadable);
        if (problem == null) {
            if (RCConfig.debugLog()) {
                RCConfig.LOGGER.info(
                        "[redstonecircuit] block placer: the structure assembled from the cell at world"
                                + " {} (sub-level {}) has a body of its own (mass {})",
                        entry.worldTarget().toShortString(), entry.uuid(), mass);
            }
            return;
        }
        // Only the first problem switches assembly off and is logged. Later problems are dropped
        // silently, and the gate keeps the first reason.
        if (!PlacerAssemblyGate.switchOff(problem)) {
            return;
        }
        RCConfig.LOGGER.warn(
                "[redstonecircuit] block placer: the structure assembled from the cell at world {} (sub-level {})"
                        + " has no usable body: {} - a structure whose plot holds no block is given a"
                        + " physics body when it is allocated and never a mass afterwards, which leaves a"
                        + " body with no centre of mass in the physics step; no further structure"
                        + " will be assembled for the rest of this server run, and the machine keeps placing"
                        + " its blocks into the world",
                entry.worldTarget().toShortString(), entry.uuid(), problem);
    }
}
