package com.sellatra.redstonecircuit.block;

import com.sellatra.redstonecircuit.RcTooltips;
import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RepeaterBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A vanilla repeater whose delay is multiplied and which can optionally pass on the strength
 * it receives instead of a full signal. Everything else is the vanilla repeater.
 */
public class VariableRepeaterBlock extends RepeaterBlock {
    /**
     * Scales the vanilla delay in getDelay.
     */
    private final int delayMultiplier;
    /** Whether the output carries the input strength rather than the vanilla output. */
    private final boolean preservesStrength;
    private final MapCodec<RepeaterBlock> codec;

    public VariableRepeaterBlock(BlockBehaviour.Properties properties, int delayMultiplier,
                                 boolean preservesStrength) {
        super(properties);
        this.delayMultiplier = delayMultiplier;
        this.preservesStrength = preservesStrength;
        // Built from the constructor arguments so a decoded block keeps the same settings.
        this.codec = simpleCodec(p -> new VariableRepeaterBlock(p, delayMultiplier, preservesStrength));
    }

    @Override
    public MapCodec<RepeaterBlock> codec() {
        return codec;
    }

    @Override
    protected int getDelay(BlockState state) {
        // DELAY is the vanilla 1..4 setting at two game ticks per step, then multiplied. For
        // example, DELAY 3 with a multiplier of 2 gives 3 * 2 * 2 = 12 ticks.
        return (state.getValue(DELAY) * 2) * delayMultiplier;
    }

    /**
     * The delay in ticks for this state.
     */
    public int ticksFor(BlockState state) {
        // Exposes the protected getDelay to callers outside the class.
        return getDelay(state);
    }

    @Override
    protected int getOutputSignal(BlockGetter level, BlockPos pos, BlockState state) {
        // getInputSignal needs a Level, so a read through any other BlockGetter falls back to the
        // vanilla output.
        if (preservesStrength && level instanceof Level realLevel) {
            // Passes on the input strength, held to 0..15.
            int incoming = getInputSignal(realLevel, pos, state);
            return Math.max(0, Math.min(15, incoming));
        }
        return super.getOutputSignal(level, pos, state);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block,
                                   BlockPos fromPos, boolean isMoving) {
        super.neighborChanged(state, level, pos, block, fromPos, isMoving);
        // When the input behind a powered, strength-preserving repeater changes, the strength
        // it passes on may have changed too, so the block in front is told again.
        if (preservesStrength && state.getValue(POWERED) && fromPos.equals(pos.relative(state.getValue(FACING)))) {
            updateNeighborsInFront(level, pos, state);
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        // A multiplier of 1 picks the retaining tip. Otherwise preservesStrength chooses between
        // the two double tips.
        if (delayMultiplier == 1) {
            RcTooltips.append(tooltip, flag,
                    "block.redstonecircuit.retaining_repeater.tip",
                    RcTooltips.detail("block.redstonecircuit.retaining_repeater.tip.detail"));
        } else if (preservesStrength) {
            RcTooltips.append(tooltip, flag,
                    "block.redstonecircuit.double_retaining_repeater.tip",
                    RcTooltips.detail("block.redstonecircuit.double_retaining_repeater.tip.detail"));
        } else {
            RcTooltips.append(tooltip, flag,
                    "block.redstonecircuit.double_repeater.tip",
                    RcTooltips.detail("block.redstonecircuit.double_repeater.tip.detail"));
        }
    }
}
