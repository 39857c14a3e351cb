/*
 * Reads and writes the cells of a carrier, which is either a Create contraption or a Sable
 * sub-level. Each request first asks the shared CarrierResolver to find the live entity or
 * sub-level in any loaded server level. Contraption cells are read through Create's own
 * contraption world. Sub-level cells are read from the sub-level's level through a small
 * delegating view. Writes reach only contraption cells. Any lookup failure is logged and answers
 * null or false.
 */
package com.sellatra.redstonecircuit.compat.physics;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.carrier.CarrierAccess;
import com.sellatra.redstonecircuit.carrier.CarrierId;
import com.sellatra.redstonecircuit.carrier.CarrierStore;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;

import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.SignalGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.material.FluidState;

import org.jetbrains.annotations.Nullable;

final class CarrierStructureAccess implements CarrierAccess {
    /**
     * Supplies the lookups over loaded server levels; CarrierResolver creates this object lazily
     * and passes itself in.
     */
    private final CarrierResolver resolver;

    CarrierStructureAccess(CarrierResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    @Nullable
    public BlockGetter blockViewOf(CarrierId carrier) {

        try {
            // Dispatches on the carrier kind: contraptions go to Create, and everything else is
            // treated as a Sable sub-level.
            return carrier.isContraption() ? contraptionWorld(carrier) : subLevelPlot(carrier);
        } catch (RuntimeException | LinkageError linkError) {
            // RuntimeException and LinkageError are both caught, so missing or changed mod classes
            // degrade to a null view instead of a crash.
            RCConfig.LOGGER.warn("[redstonecircuit] carrier {} structure read failed: {}",
                    carrier.shortId(), linkError.toString());
            return null;
        }
    }

    /**
     * Writes one carried cell of a contraption. Only an existing structure block whose state
     * differs is updated, through Create's {@code setBlock}; carriers stored in the level are
     * not written here. {@code state} null is a no-op. Returns whether the value changed.
     */
    boolean setBlock(CarrierId carrier, BlockPos local, BlockState state) {
        if (carrier == null || local == null || state == null) return false;
        // Carriers the store reports as stored in the level are refused here, so their cells are
        // never changed through this path.
        if (CarrierStore.storageInLevel(carrier)) return false;
        try {
            return setInContraption(carrier, local, state);
        } catch (RuntimeException | LinkageError linkError) {
            RCConfig.LOGGER.warn("[redstonecircuit] carrier {} structure write failed: {}",
                    carrier.shortId(), linkError.toString());
            return false;
        }
    }

    private boolean setInContraption(CarrierId carrier, BlockPos local, BlockState state) {
        if (!PhysicsCompat.createLoaded()) return false;
        AbstractContraptionEntity entity = resolver.contraptionEntityOf(carrier);
        Contraption contraption = entity == null ? null : entity.getContraption();
        Map<BlockPos, StructureTemplate.StructureBlockInfo> blocks = contraption == null ? null : contraption.getBlocks();
        StructureTemplate.StructureBlockInfo existing = blocks == null ? null : blocks.get(local);
        // Only an existing cell with a different state is written; a position absent from the
        // block map, or one already holding this state, returns false and nothing is added.
        if (existing == null || existing.state().equals(state)) return false;
        // The entity is non-null here, because a non-null existing entry implies the blocks map,
        // the contraption and the entity were all found; the old block-entity NBT is carried over.
        entity.setBlock(local, new StructureTemplate.StructureBlockInfo(local, state, existing.nbt()));
        // Re-reads the map after Create's setBlock, so true is returned only if the stored state
        // really moved away from the old one.
        StructureTemplate.StructureBlockInfo now = blocks.get(local);
        return now != null && !now.state().equals(existing.state());
    }

    /** The assembled contraption's own block world, or null. */
    @Nullable
    private BlockGetter contraptionWorld(CarrierId carrier) {
        if (!PhysicsCompat.createLoaded()) return null;
        AbstractContraptionEntity entity = resolver.contraptionEntityOf(carrier);
        // Both the entity and its contraption must exist before the contraption world is asked
        // for.
        if (entity == null || entity.getContraption() == null) return null;
        Contraption contraption = entity.getContraption();
        return contraption.getContraptionWorld();
    }

    /**
     * A view over the sub-level's level, or null when the sub-level, its plot or its level is
     * missing.
     */
    @Nullable
    private BlockGetter subLevelPlot(CarrierId carrier) {
        if (!PhysicsCompat.sableLoaded()) return null;
        SubLevel subLevel = resolver.subLevelOf(carrier);
        if (subLevel == null) return null;
        LevelPlot plot = subLevel.getPlot();
        // A sub-level without a plot yields no view, even though the view itself only uses the
        // level.
        if (plot == null) return null;
        Level level = subLevel.getLevel();
        if (level == null) return null;
        // Positions given to this view are passed to the level unchanged, with no local-to-world
        // translation.
        return new LocalView(level);
    }

    /** Block and signal reads delegated to the sub-level's own level. */
    private record LocalView(Level level) implements SignalGetter {

        @Override
        public BlockState getBlockState(BlockPos pos) {
            return level.getBlockState(pos);
        }

        @Override
        @Nullable
        public BlockEntity getBlockEntity(BlockPos pos) {
            return level.getBlockEntity(pos);
        }

        @Override
        public FluidState getFluidState(BlockPos pos) {
            return level.getFluidState(pos);
        }

        @Override
        public int getSignal(BlockPos pos, Direction direction) {
            // Signal reads use the level's own redstone power calculation, so emitted power
            // matches that level.
            return level.getSignal(pos, direction);
        }

        @Override
        public int getHeight() {
            // Height bounds also come from the wrapped level, so range checks made through the
            // view match it.
            return level.getHeight();
        }

        @Override
        public int getMinBuildHeight() {
            return level.getMinBuildHeight();
        }
    }
}
