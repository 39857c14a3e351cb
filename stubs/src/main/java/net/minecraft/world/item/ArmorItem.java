// Stand-in for Minecraft's net.minecraft.world.item.ArmorItem (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * No armour material is taken, unlike Minecraft's constructor, so the item carries no defence or
 * toughness; Type also lacks BODY.
 */
public class ArmorItem extends Item implements Equipable {
    private final Type type;

    public ArmorItem(Type type, Item.Properties properties) {
        super(properties);
        this.type = type;
    }

    @Override public EquipmentSlot getEquipmentSlot() { return type.getSlot(); }
    // Used in the air, armour goes on.
    @Override public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return swapWithEquipmentSlot(this, level, player, hand);
    }

    public enum Type {
        HELMET(EquipmentSlot.HEAD), CHESTPLATE(EquipmentSlot.CHEST), LEGGINGS(EquipmentSlot.LEGS), BOOTS(EquipmentSlot.FEET);

        private final EquipmentSlot slot;
        Type(EquipmentSlot slot) { this.slot = slot; }
        public EquipmentSlot getSlot() { return slot; }
    }
}
