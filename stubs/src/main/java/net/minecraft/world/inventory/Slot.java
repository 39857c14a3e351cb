// Stand-in for Minecraft's net.minecraft.world.inventory.Slot (plain replacement: only what the stand-in host calls).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** One slot of a menu: a slot of a container. */
public class Slot {
    public final Container container;
    private final int slot;

    public Slot(Container container, int slot) {
        this.container = container;
        this.slot = slot;
    }

    public ItemStack getItem() {
        return container.getItem(slot);
    }

    /**
     * Moves as much of the stack as the slot takes (into an empty slot or onto the same item), as a click with it
     * does; returns the stack, shrunk by what moved.
     */
    public ItemStack safeInsert(ItemStack stack) {
        ItemStack here = getItem();
        int room = Math.min(container.getMaxStackSize(), stack.getMaxStackSize()) - here.getCount();
        int moved = Math.min(stack.getCount(), room);
        if (moved <= 0) {
            return stack;
        }
        if (here.isEmpty()) {
            container.setItem(slot, stack.split(moved));
        } else if (ItemStack.isSameItemSameComponents(here, stack)) {
            stack.shrink(moved);
            here.grow(moved);
            container.setItem(slot, here);
        }
        return stack;
    }
}
