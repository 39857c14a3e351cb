// Stand-in for Minecraft's net.minecraft.world.level.block.entity.DispenserBlockEntity (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DispenserMenu;
import net.minecraft.world.level.block.state.BlockState;

// A dispenser's nine slots, opened in the dispenser's window.
public class DispenserBlockEntity extends BaseContainerBlockEntity {
    protected DispenserBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state, 9); }

    @Override protected Component getDefaultName() { return Component.translatable("container.dispenser"); }
    @Override public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) { return new DispenserMenu(containerId, inventory, this); }
}
