// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;

/** An entity with health, attributes and equipment slots. */
public abstract class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        getAttribute(Attributes.MAX_HEALTH);
        getAttribute(Attributes.ATTACK_DAMAGE);
        this.health = getMaxHealth();
    }

    @Nullable
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        // This creates any attribute on first request, so it never gives null. Minecraft returns
        // null for an attribute the type's supplier lacks.
        return attributes.computeIfAbsent(attribute, a -> new AttributeInstance(a, this::onAttributeUpdated));
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return getAttribute(attribute).getValue();
    }

    protected void onAttributeUpdated(AttributeInstance instance) {
        if (instance.getAttribute() == Attributes.MAX_HEALTH && getHealth() > getMaxHealth()) {
            setHealth(getMaxHealth());
        }
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0.0F;
    }

    /** Takes the amount off the health, then posts LivingDamageEvent.Post, as NeoForge's damage path does. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The whole amount comes off, with no armour, invulnerability ticks or
        // LivingIncomingDamageEvent. Minecraft applies those before the health changes.
        if (!isAlive()) {
            return false;
        }
        setHealth(getHealth() - amount);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source));
        return true;
    }

    // ---- equipment ----

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    /** Stores the stack in slot; posts LivingEquipmentChangeEvent when what is worn changes. */
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        // The event is posted at once here. Minecraft posts LivingEquipmentChangeEvent later, from
        // the entity's tick, after comparing slots.
        ItemStack old = getItemBySlot(slot);
        storeItemSlot(slot, stack);
        onEquipmentChanged(slot, old, stack);
    }

    protected void storeItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    protected void onEquipmentChanged(EquipmentSlot slot, ItemStack from, ItemStack to) {
        if (!ItemStack.matches(from, to)) {
            NeoForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(this, slot, from, to));
        }
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }
}
