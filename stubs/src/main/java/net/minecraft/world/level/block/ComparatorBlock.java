// Stand-in for Minecraft's net.minecraft.world.level.block.ComparatorBlock (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ComparatorMode;
import net.minecraft.world.level.block.state.properties.EnumProperty;

// Plain: the comparator's states; its compare/subtract logic is not rebuilt.
public class ComparatorBlock extends DiodeBlock {
    /**
     * No block entity keeps the output signal here, unlike Minecraft's comparator, which stores it
     * in a ComparatorBlockEntity.
     */
    public static final MapCodec<ComparatorBlock> CODEC = simpleCodec(ComparatorBlock::new);
    public static final EnumProperty<ComparatorMode> MODE = BlockStateProperties.MODE_COMPARATOR;

    public ComparatorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(POWERED, false).setValue(MODE, ComparatorMode.COMPARE));
    }

    @Override public MapCodec<ComparatorBlock> codec() { return CODEC; }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING, MODE, POWERED); }
    @Override protected int getDelay(BlockState state) { return 2; }
    // Not rebuilt: it never schedules a change of its own.
    @Override protected void checkTickOnNeighbor(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, BlockState state) {}
}
