/*
 * Answers each seam question for one live server level by handing it on: wire questions go to the
 * superconducting wire block's static helpers, slot and component questions to the inner redstone
 * store and network, and carrier questions to the carrier store. The level and store are set once
 * at construction and shared by every lookup, so an instance speaks for that one level only.
 */
package com.sellatra.redstonecircuit.logic;

import com.sellatra.redstonecircuit.block.SuperconductingWireBlock;
import com.sellatra.redstonecircuit.carrier.CarrierId;
import com.sellatra.redstonecircuit.carrier.CarrierPose;
import com.sellatra.redstonecircuit.carrier.CarrierProjection;
import com.sellatra.redstonecircuit.carrier.CarrierSpace;
import com.sellatra.redstonecircuit.carrier.CarrierStore;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.data.Slot;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * A {@link SeamLookup} backed by a live server level and its inner redstone store.
 */
final class OfLevel implements SeamLookup {

    private final ServerLevel level;
    private final InnerRedstoneStore store;

    /**
     * Both arguments are kept as given; no lookup checks them again.
     */
    OfLevel(ServerLevel level, InnerRedstoneStore store) {
        this.level = level;
        this.store = store;
    }

    @Override
    public boolean runAt(BlockPos cell) {
        return SuperconductingWireBlock.isSuperconducting(level.getBlockState(cell));
    }

    @Override
    public List<BlockPos> runCells(BlockPos origin) {
        return SuperconductingWireBlock.collectRun(level, origin);
    }

    @Override
    public @Nullable Slot slotAt(BlockPos pos) { return store.slotAt(pos); }

    @Override
    public int supplyAt(BlockPos cell) {
        // The store is passed along with the level, so a cell's supply can take inner slots into
        // account as well as the world.
        return SuperconductingWireBlock.supplyAt(level, cell, store);
    }

    @Override
    public void writeRun(List<BlockPos> cells, int strength) {
        SuperconductingWireBlock.writeRun(level, cells, strength);
    }

    @Override
    public List<BlockPos> componentAt(BlockPos seed) {
        return InnerRedstoneNetwork.collectComponent(level, store, seed);
    }

    @Override
    public @Nullable CarrierProjection.ProjectedHost carriedAt(BlockPos worldPos) {
        return CarrierStore.projectedHostAt(level, worldPos);
    }

    @Override
    public @Nullable CarrierProjection.ProjectedHost structureHostAt(BlockPos structurePos) {
        return CarrierStore.structureHostAtAnyOwner(level, structurePos);
    }

    @Override
    public @Nullable CarriedFrame frameOf(CarrierId id) {
        // With no recorded pose there is nothing to build a frame from, so this returns null
        // before the carrier's space is ever read.
        CarrierPose pose = CarrierStore.poseOf(level, id);
        if (pose == null) return null;
        try {
            return new CarriedFrame(id, pose, CarrierSpace.forSolve(level, id));
        } catch (RuntimeException | LinkageError unreadable) {
            /* A carrier whose space cannot be read gives no frame. */
            return null;
        }
    }
}
