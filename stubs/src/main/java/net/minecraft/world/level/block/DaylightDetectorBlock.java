// Stand-in for Minecraft's net.minecraft.world.level.block.DaylightDetectorBlock (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

// Plain: the block's states, no behaviour.
public class DaylightDetectorBlock extends Block {
    public static final MapCodec<DaylightDetectorBlock> CODEC = simpleCodec(DaylightDetectorBlock::new);
    public static final IntegerProperty POWER = BlockStateProperties.POWER;
    public static final BooleanProperty INVERTED = BlockStateProperties.INVERTED;
    /**
     * POWER only changes when set from outside; Minecraft's detector has a block entity that
     * updates it from sky light.
     */
    public DaylightDetectorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(POWER, 0).setValue(INVERTED, false));
    }

    @Override public MapCodec<DaylightDetectorBlock> codec() { return CODEC; }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(POWER, INVERTED); }
}
