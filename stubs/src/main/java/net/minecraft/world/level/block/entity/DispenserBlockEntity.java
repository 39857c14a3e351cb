// Stand-in for Minecraft's net.minecraft.world.level.block.entity.DispenserBlockEntity (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

// A dispenser's nine slots.
public class DispenserBlockEntity extends BaseContainerBlockEntity {
    protected DispenserBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state, 9); }

    @Override protected Component getDefaultName() { return Component.translatable("container.dispenser"); }
}
