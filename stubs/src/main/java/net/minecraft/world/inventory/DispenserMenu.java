// Stand-in for Minecraft's net.minecraft.world.inventory.DispenserMenu (plain replacement: only what the stand-in host calls).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

/** The dispenser's window: the container's nine slots, 0 to 8, row by row. */
public class DispenserMenu extends AbstractContainerMenu {
    public DispenserMenu(int containerId, Inventory playerInventory, Container container) {
        super(containerId);
        for (int slot = 0; slot < 9; slot++) {
            addSlot(new Slot(container, slot));
        }
    }
}
