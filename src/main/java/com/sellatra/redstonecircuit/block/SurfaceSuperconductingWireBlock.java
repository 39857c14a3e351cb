package com.sellatra.redstonecircuit.block;

import com.sellatra.redstonecircuit.RCRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The superconducting carrier wire: the basic wire's carrier rules, with strength and
 * signal suppression delegated to {@link SuperconductingWireBlock}.
 */
public class SurfaceSuperconductingWireBlock extends SurfaceWireBlock {
    public SurfaceSuperconductingWireBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void updateStrength(Level level, BlockPos pos, BlockState state) {
        // Strength is set by the superconducting component update, never measured here.
        SuperconductingWireBlock.updateComponent(level, pos);
    }

    /**
     * Both signal reads go through suppression, so strong and weak reads both see 0 while it is
     * active.
     */
    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        // While suppression is active, outside consumers read nothing.
        if (SuperconductingWireBlock.isSuppressed()) return 0;
        return super.getSignal(state, level, pos, side);
    }

    @Override
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        // Same rule as getSignal, applied to direct power.
        if (SuperconductingWireBlock.isSuppressed()) return 0;
        return super.getDirectSignal(state, level, pos, side);
    }

    @Override
    protected ItemStack sheetItem() {
        // A new stack of superconducting redstone on each call, in place of the basic wire's item.
        return new ItemStack(RCRegistry.SUPERCONDUCTING_REDSTONE.get());
    }

    @Override
    public String stripPrefix() {
        // Its own texture family rather than the basic wire's.
        return "block/superconducting_dust_";
    }
}
