package com.sellatra.redstonecircuit.compat.physics;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.block.BlockPlacerBlock;
import com.sellatra.redstonecircuit.carrier.CarrierId;
import com.sellatra.redstonecircuit.carrier.CarrierPose;
import com.sellatra.redstonecircuit.carrier.CarrierProjection;
import com.sellatra.redstonecircuit.carrier.CarrierStore;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.physics.config.block_properties.PhysicsBlockPropertyHelper;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** Block-placer placement that can create or extend Sable structures. */
final class SablePlacerPlacement {

    private SablePlacerPlacement() {}

    /** Neighbour cells probed for a supporting structure, in the order they are tried. */
    private static final Direction[] SUPPORT_PROBES = {
            Direction.DOWN, Direction.NORTH, Direction.SOUTH,
            Direction.EAST, Direction.WEST, Direction.UP};

    /**
     * Places the stack at the drawn target and reports whether anything may be spent.
     *
     * <p>With structure-creation switched off, nothing is placed and nothing is spent. If the
     * world refuses the placement, it is tried in the plot of a structure holding a block next
     * to the target. Otherwise the placed block is assembled by Sable into a structure of its
     * own when assembly is allowed and the block has mass; in every other case it stays an
     * ordinary block in the world.
     */
    static boolean place(ServerLevel level, BlockPos drawnTarget, Direction out, ItemStack stack) {
        // With creation switched off, nothing is placed at all, not even as an ordinary block.
        // False tells the caller to keep the stack.
        if (!RCConfig.placerCreatesStructures()) {
            if (RCConfig.debugLog()) {
                RCConfig.LOGGER.info("[redstonecircuit] block placer: creating a standalone structure is switched off (placerCreatesStructures=false); nothing was placed and nothing was spent");
            }
            return false;
        }
        InteractionResult placed = BlockPlacerBlock.placeInto(level, drawnTarget, out, stack);
        // A refused placement has not spent anything yet. The stack is offered to a structure next
        // to the target instead. Any failure there also reports false, because nothing stands
        // placed.
        if (!placed.consumesAction()) {
            try {
                return placeIntoSupportStructure(level, drawnTarget, out, stack);
            } catch (RuntimeException | LinkageError failed) {
                // Nothing was placed, so nothing is spent.
                RCConfig.LOGGER.warn("[redstonecircuit] block placer: the placement of {} at {} could not be written into the structure drawing its support ({}); nothing was placed and nothing was spent",
                        stack.getHoverName(), drawnTarget.toShortString(), failed.toString());
                return false;
            }
        }
        // From here on the block already stands in the world. Every outcome, including a thrown
        // failure, reports true, and the stack is spent.
        try {
            SableAssemblyWatch.resolvePending(level);

            if (!PlacerAssemblyGate.assemblyAllowed()) {
                // Spent and standing as an ordinary block.
                if (RCConfig.debugLog()) {
                    RCConfig.LOGGER.info("[redstonecircuit] block placer: the block at {} stays an ordinary block in the world: assembling structures is switched off for this server run ({})",
                            drawnTarget.toShortString(), PlacerAssemblyGate.switchedOffReason());
                }
                return true;
            }

            BlockState source = level.getBlockState(drawnTarget);
            if (source.isAir()) {
                // The placement was reported but the cell reads as air: there is no block to assemble.
                RCConfig.LOGGER.warn("[redstonecircuit] block placer: nothing was assembled at {}: the cell reads as air after the placement, so there is no block for Sable to carry into a new structure",
                        drawnTarget.toShortString());
                return true;
            }

            double mass = PhysicsBlockPropertyHelper.getMass(level, drawnTarget, source);
            if (PlacerAssemblyGate.weighsNothing(mass)) {
                // A massless structure would give the physics step no body.
                if (RCConfig.debugLog()) {
                    RCConfig.LOGGER.info("[redstonecircuit] block placer: the block at {} stays an ordinary block in the world: Sable weighs that cell at mass {}, so a structure made of it would have no body to give the physics step",
                            drawnTarget.toShortString(), mass);
                }
                return true;
            }

            // Assemble just the placed block into a structure of its own.
            BoundingBox3i box = new BoundingBox3i(drawnTarget, drawnTarget);
            ServerSubLevel made = SubLevelAssemblyHelper.assembleBlocks(
                    level, drawnTarget, List.of(drawnTarget), box);
            // A null result leaves the block in the world as placed, and the stack is still spent.
            if (made == null) {
                if (RCConfig.debugLog()) {
                    RCConfig.LOGGER.info("[redstonecircuit] block placer: Sable would not assemble the block at {}, so it stays an ordinary block in the world",
                            drawnTarget.toShortString());
                }
                return true;
            }
            // The new structure is recorded with its dimension, its cell and the game time of the
            // assembly.
            PlacerAssemblyWatch.watch(made.getUniqueId(), level.dimension(),
                    drawnTarget, level.getGameTime());
            if (RCConfig.debugLog()) {
                RCConfig.LOGGER.info("[redstonecircuit] block placer: Sable assembled the block at {} into a structure of its own (uuid {})",
                        drawnTarget.toShortString(), made.getUniqueId());
            }
            return true;
        } catch (RuntimeException | LinkageError failed) {
            // The block is already placed, so it is left to stand.
            RCConfig.LOGGER.warn("[redstonecircuit] block placer: assembling the block at {} failed ({}); it stays an ordinary block in the world",
                    drawnTarget.toShortString(), failed.toString());
            return true;
        }
    }

    /**
     * The world refused the placement: if a structure holds a block in one of the six cells
     * around the target, the placement goes into that structure's plot instead, at the plot
     * cell that draws the target.
     */
    private static boolean placeIntoSupportStructure(ServerLevel level, BlockPos drawnTarget,
                                                     Direction out, ItemStack stack) {
        CarrierStore.CarrierSource source = CarrierStore.source();
        // With no carrier source there is nothing to probe, and false leaves the stack unspent.
        if (source == null) return false;
        // Probes run in SUPPORT_PROBES order and the first structure that accepts the placement
        // wins. A structure below the target is therefore preferred over one beside or above it.
        for (Direction probe : SUPPORT_PROBES) {
            BlockPos probeCell = drawnTarget.relative(probe);
            CarrierId support = source.carrierAt(level, probeCell);
            if (support == null) continue;
            CarrierPose pose = CarrierStore.poseOf(level, support);
            BlockPos supportCell = CarrierProjection.localBlockOf(pose, probeCell);
            // The probe cell must map to a plot cell that really holds a block. A structure whose
            // plot cell there is air gives no support.
            if (supportCell == null || level.getBlockState(supportCell).isAir()) continue;
            // The target is mapped through the same pose as the support. The new block lands in
            // the plot cell that draws the target, next to the supporting block.
            BlockPos plotCell = CarrierProjection.localBlockOf(pose, drawnTarget);
            if (plotCell == null) continue;
            InteractionResult inPlot = BlockPlacerBlock.placeInto(level, plotCell, out, stack);
            if (inPlot.consumesAction()) {
                if (RCConfig.debugLog()) {
                    RCConfig.LOGGER.info("[redstonecircuit] block placer: the world refused {} at {}, so it went into plot cell {} of the structure {} that really holds a block there",
                            stack.getHoverName(), drawnTarget.toShortString(),
                            plotCell.toShortString(), support.shortId());
                }
                return true;
            }
        }
        if (RCConfig.debugLog()) {
            RCConfig.LOGGER.info("[redstonecircuit] block placer: nothing would go down at {} ({} face {}), and none of the six cells around it is a block of a structure",
                    drawnTarget.toShortString(), stack.getHoverName(), out);
        }
        // No probe led to a placement, so nothing is spent.
        return false;
    }
}
