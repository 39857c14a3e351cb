/*
 * A surface repeater whose delay is scaled by a fixed multiplier, and which can optionally output
 * its input strength instead of the parent's output. The three settings are fixed per instance,
 * and the codec captures them so any block it rebuilds keeps them.
 */
package com.sellatra.redstonecircuit.block;

import com.mojang.serialization.MapCodec;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** A surface repeater with a delay multiplier and an optional strength pass-through. */
public class SurfaceVariableRepeaterBlock extends SurfaceRepeaterBlock {
    private final int delayMultiplier;
    private final boolean preservesStrength;
    private final Supplier<Item> drop;
    private final MapCodec<SurfaceRepeaterBlock> codec;

    public SurfaceVariableRepeaterBlock(BlockBehaviour.Properties properties, int delayMultiplier, boolean preservesStrength, Supplier<Item> drop) {
        super(properties);
        this.delayMultiplier = delayMultiplier;
        this.preservesStrength = preservesStrength;
        this.drop = drop;
        // The lambda captures the constructor arguments, so blocks rebuilt through the codec keep
        // the multiplier, the strength flag and the drop.
        this.codec = simpleCodec(p -> new SurfaceVariableRepeaterBlock(p, delayMultiplier, preservesStrength, drop));
    }

    @Override
    protected MapCodec<SurfaceRepeaterBlock> codec() { return codec; }

    @Override
    protected int getDelay(BlockState state) {
        // For example, DELAY 3 with multiplier 4 gives 3 × 2 × 4 = 24 ticks.
        return state.getValue(DELAY) * 2 * delayMultiplier;
    }

    /** The delay in ticks for this state. */
    public int ticksFor(BlockState state) {
        // This is a public view of the protected getDelay.
        return getDelay(state);
    }

    /** With strength preserved, the output repeats the input level, clamped to 0..15. */
    @Override
    protected int getOutputSignal(BlockGetter level, BlockPos pos, BlockState state) {
        // Pass-through applies only when a real Level is at hand for getInputSignal; any other
        // reader gets the parent's output.
        if (preservesStrength && level instanceof Level realLevel) {
            // The clamp keeps the output in range, so an input of 20 outputs 15 and -1 outputs 0.
            return Math.max(0, Math.min(15, getInputSignal(realLevel, pos, state)));
        }
        return super.getOutputSignal(level, pos, state);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos, boolean isMoving) {
        super.neighborChanged(state, level, pos, block, fromPos, isMoving);
        // While powered, a change at the input is passed straight on to the block in front.
        if (preservesStrength && state.getValue(POWERED) && fromPos.equals(pos.relative(state.getValue(FACING)))) {
            // This lets a new input strength reach the block in front while POWERED stays true.
            updateNeighborsInFront(level, pos, state);
        }
    }

    /**
     * The item given is the supplier captured at construction, not one derived from the block.
     */
    @Override
    public ItemStack cloneAs() { return new ItemStack(drop.get()); }

}
