// Stand-in for Create's com.simibubi.create.content.contraptions.ContraptionWorld (plain replacement: reads of a contraption's blocks).
package com.simibubi.create.content.contraptions;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;
import net.minecraft.world.level.material.FluidState;

import org.jetbrains.annotations.Nullable;

/** The contraption's blocks at their local positions; block entities are rebuilt from the captured data. */
public class ContraptionWorld implements BlockGetter {
    @Nullable
    private final Level level;
    private final Contraption contraption;
    private final Map<StructureBlockInfo, BlockEntity> blockEntities = new HashMap<>();

    public ContraptionWorld(@Nullable Level level, Contraption contraption) {
        this.level = level;
        this.contraption = contraption;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        StructureBlockInfo info = contraption.getBlocks().get(pos);
        return info == null ? Blocks.AIR.defaultBlockState() : info.state();
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        StructureBlockInfo info = contraption.getBlocks().get(pos);
        if (info == null || info.nbt() == null || level == null) {
            return null;
        }
        return blockEntities.computeIfAbsent(info,
                key -> BlockEntity.loadStatic(key.pos(), key.state(), key.nbt(), level.registryAccess()));
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public int getHeight() {
        // Create's ContraptionWorld wraps a real level and takes its heights from it; this stub,
        // when given no level, falls back to the fixed values 384 and -64.
        return level == null ? 384 : level.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return level == null ? -64 : level.getMinBuildHeight();
    }
}
