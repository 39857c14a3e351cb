package com.sellatra.redstonecircuit.block;

import com.sellatra.redstonecircuit.RcTooltips;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class HoneyPistonBlock extends PistonBaseBlock {
    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, java.util.List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        RcTooltips.append(tooltip, flag, "block.redstonecircuit.honey_piston.tip", RcTooltips.detail("block.redstonecircuit.honey_piston.tip.drag"));
    }

    public static final BooleanProperty GRABBING = BooleanProperty.create("grabbing");

    /**
     * The state decided for the piston event currently running on this thread,
     * or null outside one.
     */
    private static final ThreadLocal<BlockState> DECIDING = new ThreadLocal<>();

    public HoneyPistonBlock(BlockBehaviour.Properties properties) {
        // false builds this as a non-sticky piston base.
        super(false, properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(EXTENDED, false).setValue(GRABBING, false));
    }

    public boolean grabs(BlockState state) { return state.getValue(GRABBING); }

    /** Whether the given piston grabs during its running event, or null when none is running for it. */
    public static Boolean drag(Block piston) {
        BlockState pending = DECIDING.get();
        // This matches by block only, not by position. It returns null whenever no event is
        // running or the running one belongs to another block.
        return pending != null && pending.getBlock() == piston ? pending.getValue(GRABBING) : null;
    }

    @Override
    protected boolean triggerEvent(BlockState state, Level level, BlockPos pos, int id, int param) {
        /* On extend, GRABBING is decided from whether the block in front is air,
         * and the decided state is made visible to the movement code for the
         * duration of the event. */
        BlockState decided = state;
        if (id == TRIGGER_EXTEND) {
            // GRABBING is decided only on extend. Other events keep whatever the state already
            // holds.
            decided = state.setValue(GRABBING,
                    level.getBlockState(pos.relative(state.getValue(FACING))).isAir());
        }
        // The outer value is saved and restored in finally. A nested event on this thread
        // therefore leaves the outer decision in place, and an exception leaves no stale state
        // behind.
        BlockState before = DECIDING.get();
        DECIDING.set(decided);
        try {
            // super receives the decided state, not the placed one, so GRABBING as decided is what
            // the movement sees.
            return super.triggerEvent(decided, level, pos, id, param);
        } finally {
            if (before == null) DECIDING.remove(); else DECIDING.set(before);
        }
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(GRABBING);
    }
}
