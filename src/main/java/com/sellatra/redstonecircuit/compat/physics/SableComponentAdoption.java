package com.sellatra.redstonecircuit.compat.physics;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.carrier.CarrierStore;
import com.sellatra.redstonecircuit.carrier.SubLevelSpace;
import com.sellatra.redstonecircuit.carrier.WorldComponentAdoption;
import com.sellatra.redstonecircuit.data.InnerRedstoneNode;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * Adopts recorded components that sit inside a sub-level's own plot into that sub-level's carrier
 * record.
 */
final class SableComponentAdoption {
    private SableComponentAdoption() {
    }

    /** Ticks between adoption passes on one sub-level. */
    static final int ADOPT_INTERVAL = 20;

    /** Bound the work a single sub-level can cost a pass, so a malformed plot cannot stall the tick. */
    static final int MAX_NODES_PER_PASS = 64;

    /** Adoption passes spent on one sub-level before it is no longer asked. */
    static final int MAX_PASSES = 300;

    /**
     * Run an adoption pass over a sub-level.
     *
     * @return how many component hosts were adopted on this pass.
     */
    static int adopt(ServerLevel level, SubLevel subLevel, SubLevelSpace space, boolean present) {
        // With present false nothing runs; the claim sweep always passes true.
        if (level == null || subLevel == null || space == null || !present) {
            return 0;
        }
        // The config switch is read on every pass. Passes counted by the claim sweep are still
        // used up while adoption is switched off.
        if (!CarrierStore.isActive() || !RCConfig.adoptWorldComponents()) {
            return 0;
        }
        try {
            return sweep(level, subLevel, space);
        } catch (RuntimeException | LinkageError failed) {
            // A malformed sub-level must not stop the tick that the next sub-level still needs.
            RCConfig.LOGGER.warn("[redstonecircuit] adoption sweep failed for sub-level {}: {}",
                    space.uuid(), failed.toString());
            return 0;
        }
    }

    private static int sweep(ServerLevel level, SubLevel subLevel, SubLevelSpace space) {
        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        if (store == null || store.isEmpty()) {
            return 0;
        }
        // These candidates are plot (local) positions, unlike the claim sweep, which matches world
        // positions.
        List<BlockPos> candidates = candidates(level, subLevel, store);
        if (candidates.isEmpty()) {
            return 0;
        }
        int adopted = 0;
        for (BlockPos local : candidates) {
            // A local cell with no origin under the current pose is skipped and not counted.
            BlockPos origin = WorldComponentAdoption.originFor(space.pose(), local);
            if (origin == null) {
                continue;
            }
            WorldComponentAdoption.Plan plan = CarrierStore.adoptWorldComponent(
                    level,
                    space.carrier(),
                    local,
                    origin,
                    "in a sub-level's own plot storage with no carrier record");
            // A returned plan is counted only when it actually adopts.
            if (plan != null && plan.adopts()) {
                adopted++;
            }
        }
        return adopted;
    }

    /**
     * The recorded node positions that fall inside this sub-level's plot bounds.
     */
    private static List<BlockPos> candidates(ServerLevel level, SubLevel subLevel, InnerRedstoneStore store) {
        List<BlockPos> out = new ArrayList<>();
        LevelPlot plot = subLevel.getPlot();
        BoundingBox3ic bounds = plot == null ? null : plot.getBoundingBox();
        if (bounds == null) {
            return out;
        }
        for (BlockPos pos : store.positions()) {
            // Caps the list at 64 nodes per pass. The store is scanned from its start each time,
            // so which nodes fit depends on its iteration order.
            if (out.size() >= MAX_NODES_PER_PASS) {
                break;
            }
            if (pos == null || !bounds.contains(pos.getX(), pos.getY(), pos.getZ())) {
                continue;
            }
            InnerRedstoneNode node = store.get(pos);
            if (node != null && !node.isEmpty()) {
                // An immutable copy, so the list keeps the position even if the store hands out a
                // mutable one.
                out.add(pos.immutable());
            }
        }
        return out;
    }

    /** The unique id of a sub-level, or {@code null} when there is no sub-level. */
    @Nullable
    static UUID uuidOf(@Nullable SubLevel subLevel) {
        return subLevel == null ? null : subLevel.getUniqueId();
    }
}
