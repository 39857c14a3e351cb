// Stand-in for Minecraft's net.minecraft.world.level.block.PressurePlateBlock (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

// Plain: the block's states, no behaviour.
public class PressurePlateBlock extends Block {
    /**
     * Unlike Minecraft's pressure plate, nothing here sets POWERED when entities stand on it or
     * gives a signal.
     */
    public static final MapCodec<PressurePlateBlock> CODEC = simpleCodec(PressurePlateBlock::new);
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    public PressurePlateBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(POWERED, false));
    }

    @Override public MapCodec<PressurePlateBlock> codec() { return CODEC; }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(POWERED); }
}
