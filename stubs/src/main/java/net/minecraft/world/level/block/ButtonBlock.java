// Stand-in for Minecraft's net.minecraft.world.level.block.ButtonBlock (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

// Plain: the block's states, no behaviour.
public class ButtonBlock extends FaceAttachedHorizontalDirectionalBlock {
    public static final MapCodec<ButtonBlock> CODEC = simpleCodec(ButtonBlock::new);
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    /**
     * Takes only properties; Minecraft's button also takes a block set type and how many ticks it
     * stays pressed.
     */
    public ButtonBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(POWERED, false).setValue(FACE, AttachFace.WALL));
    }

    @Override public MapCodec<ButtonBlock> codec() { return CODEC; }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING, POWERED, FACE); }
}
