// Stand-in for Create's com.simibubi.create.content.schematics.SchematicPrinter (plain replacement: walks a loaded schematic's blocks in print order).
package com.simibubi.create.content.schematics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.simibubi.create.AllDataComponents;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.jetbrains.annotations.Nullable;

/** The blocks of a deployed schematic at their world positions, bottom layer first, and a cursor over them. */
public class SchematicPrinter {
    @FunctionalInterface
    public interface BlockTargetHandler {
        void handle(BlockPos target, BlockState state, @Nullable CompoundTag data);
    }

    private record Target(BlockPos pos, BlockState state, @Nullable CompoundTag data) {
    }

    private final List<Target> targets = new ArrayList<>();
    private int cursor = -1;
    @Nullable
    private BlockPos anchor;
    private boolean loaded;

    /** Loads the stack's schematic at its anchor, rotation and mirror; stays unloaded without an anchor or blocks. */
    public void loadSchematic(ItemStack blueprint, Level level) {
        resetSchematic();
        BlockPos at = blueprint.get(AllDataComponents.SCHEMATIC_ANCHOR);
        if (at == null) {
            return;
        }
        StructureTemplate template = SchematicItem.loadSchematic(level, blueprint);
        if (template.blocks().isEmpty()) {
            return;
        }
        StructurePlaceSettings settings = SchematicItem.getSettings(blueprint);
        for (StructureTemplate.StructureBlockInfo info : template.blocks()) {
            BlockPos pos = at.offset(StructureTemplate.transform(info.pos(), settings.getMirror(),
                    settings.getRotation(), BlockPos.ZERO));
            BlockState state = info.state().mirror(settings.getMirror()).rotate(settings.getRotation());
            targets.add(new Target(pos, state, info.nbt()));
        }
        targets.sort(Comparator.comparingInt((Target t) -> t.pos().getY())
                .thenComparingInt(t -> t.pos().getX()).thenComparingInt(t -> t.pos().getZ()));
        anchor = at;
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    @Nullable
    public BlockPos getAnchor() {
        return anchor;
    }

    /** Moves to the next block; false once every block has been visited. */
    public boolean advanceCurrentPos() {
        if (!loaded || cursor + 1 >= targets.size()) {
            return false;
        }
        cursor++;
        return true;
    }

    /** Whether the world does not already hold the current block. */
    public boolean shouldPlaceCurrent(Level world) {
        Target target = current();
        return target != null && !world.getBlockState(target.pos()).equals(target.state());
    }

    public void handleCurrentTarget(BlockTargetHandler handler) {
        Target target = current();
        if (target != null) {
            handler.handle(target.pos(), target.state(), target.data() == null ? null : target.data().copy());
        }
    }

    public void resetSchematic() {
        targets.clear();
        cursor = -1;
        anchor = null;
        loaded = false;
    }

    @Nullable
    private Target current() {
        return loaded && cursor >= 0 && cursor < targets.size() ? targets.get(cursor) : null;
    }
}
