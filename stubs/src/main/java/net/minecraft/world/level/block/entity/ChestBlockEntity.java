// Stand-in for Minecraft's net.minecraft.world.level.block.entity.ChestBlockEntity (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

// A chest's 27 slots.
public class ChestBlockEntity extends BaseContainerBlockEntity {
    public ChestBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.CHEST, pos, state, 27); }

    @Override protected Component getDefaultName() { return Component.translatable("container.chest"); }
}
