package com.sellatra.redstonecircuit.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * The weather detector's item: it places the detector, and it can be worn as a
 * helmet (see {@link com.sellatra.redstonecircuit.logic.WeatherDetectorWearer}).
 * It goes on the head only by putting it in the helmet slot by hand - using it
 * in the air does not put it on.
 */
public class WeatherDetectorItem extends BlockItem {

    public WeatherDetectorItem(Block block, Properties properties) {
        super(block, properties);
    }

    /** The head slot takes it; no other armour slot does. */
    @Override
    public boolean canEquip(ItemStack stack, EquipmentSlot armorType, LivingEntity entity) {
        return armorType == EquipmentSlot.HEAD;
    }

    /** Using it in the air does nothing - in particular it does not swap onto the head. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }
}
