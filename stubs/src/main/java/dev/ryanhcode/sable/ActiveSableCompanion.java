// Stand-in for Sable's dev.ryanhcode.sable.ActiveSableCompanion (plain replacement: answers from the level's sub-level container).
package dev.ryanhcode.sable;

import java.util.ArrayList;
import java.util.List;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class ActiveSableCompanion implements SableCompanion {
    @Override
    @Nullable
    public SubLevelAccess getContaining(Level level, BlockPos pos) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return null;
        }
        for (SubLevel subLevel : container.getAllSubLevels()) {
            if (!subLevel.isRemoved() && subLevel.getPlot() != null && subLevel.getPlot().ownsChunkOf(pos)) {
                return subLevel;
            }
        }
        return null;
    }

    @Override
    public Iterable<? extends SubLevelAccess> getAllIntersecting(Level level, BoundingBox3dc box) {
        List<SubLevel> out = new ArrayList<>();
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return out;
        }
        for (SubLevel subLevel : container.getAllSubLevels()) {
            BoundingBox3dc bounds = subLevel.isRemoved() ? null : subLevel.boundingBox();
            if (bounds != null && bounds.intersects(box)) {
                out.add(subLevel);
            }
        }
        return out;
    }
}
