/*
 * Gives a player wearing the weather detector on the head a bonus that follows the sky.
 * Equipment-change events refresh it at once, and a server-side poll catches weather changes.
 * refresh reads the weather and passes its mode to apply, which adds or removes two fixed-id
 * modifiers through set. A separate damage hook calls lightning down through onHit and strike
 * while it thunders.
 */
package com.sellatra.redstonecircuit.logic;

import com.sellatra.redstonecircuit.RCRegistry;
import com.sellatra.redstonecircuit.block.WeatherDetectorBlock;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * 头戴天气感应器的效果：晴天攻击 +4；雨天最大生命 +4；雷雨天击中其他生物时在其位置召唤闪电。
 * 属性修正为临时修正，不戴时撤除。
 */
public final class WeatherDetectorWearer {

    /**
     * Each modifier keeps one fixed id, so re-adding it replaces the old one instead of stacking,
     * and removal finds it by the same id.
     */
    public static final ResourceLocation CLEAR_ATTACK = ResourceLocation.fromNamespaceAndPath("redstonecircuit", "weather_detector_attack");
    public static final ResourceLocation RAIN_HEALTH = ResourceLocation.fromNamespaceAndPath("redstonecircuit", "weather_detector_health");
    /**
     * The bonus is a flat ADD_VALUE of 4, so 20 max health becomes 24.
     */
    public static final double BONUS = 4.0;
    /** 每 10 刻刷新一次属性。 */
    public static final int POLL = 10;

    /** 头槽装备变化时立即刷新。 */
    @SubscribeEvent
    public void onEquipmentChange(LivingEquipmentChangeEvent event) {
        // Only the head slot of players matters, so other entities and slots never trigger a
        // refresh.
        if (event.getSlot() == EquipmentSlot.HEAD && event.getEntity() instanceof Player player) {
            refresh(player);
        }
    }

    /** 服务端定期轮询，跟随天气变化刷新。 */
    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        // The poll is server-only and runs on ticks divisible by 10. For example, tickCount 20
        // refreshes while 21 skips.
        if (event.getEntity() instanceof ServerPlayer player && player.tickCount % POLL == 0) {
            refresh(player);
        }
    }

    public static boolean wearing(Player player) {
        ItemStack head = player.getItemBySlot(EquipmentSlot.HEAD);
        // The isEmpty check comes first, so an empty head slot is rejected before any item
        // comparison.
        return !head.isEmpty() && head.is(RCRegistry.WEATHER_DETECTOR_ITEM.get());
    }

    /** 未戴时传 null，两项修正一并撤除。 */
    public static void refresh(Player player) {
        // When the detector is not worn, sky is null and matches neither CLEAR nor RAIN, so both
        // modifiers are removed.
        apply(player, wearing(player) ? WeatherDetectorBlock.weatherOf(player.level().isRaining(), player.level().isThundering()) : null);
    }

    /** 攻击随晴，生命随雨；生命超过上限时压回上限。 */
    public static void apply(Player player, WeatherDetectorBlock.Mode sky) {
        set(player, Attributes.ATTACK_DAMAGE, CLEAR_ATTACK, sky == WeatherDetectorBlock.Mode.CLEAR);
        set(player, Attributes.MAX_HEALTH, RAIN_HEALTH, sky == WeatherDetectorBlock.Mode.RAIN);
        // Clamping is needed after the health modifier is removed. For example, a player at 23
        // health whose maximum drops from 24 to 20 is set to 20.
        if (player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
    }

    /** 添加或移除一项修正；返回修正是否生效。 */
    private static boolean set(Player player, Holder<Attribute> attribute, ResourceLocation id, boolean wanted) {
        // A player lacking the attribute is skipped and reported as not applied.
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) {
            return false;
        }
        if (wanted) {
            // Transient modifiers are not saved with the player, which is why polling and
            // equipment changes re-apply them.
            instance.addOrUpdateTransientModifier(new AttributeModifier(id, BONUS, AttributeModifier.Operation.ADD_VALUE));
            return true;
        }
        instance.removeModifier(id);
        return false;
    }

    /** 玩家伤害其他生物后，按雷雨天判定是否召唤闪电。 */
    @SubscribeEvent
    public void onDamage(LivingDamageEvent.Post event) {
        // Damage from non-player sources and self-inflicted damage is ignored.
        if (!(event.getSource().getEntity() instanceof Player player) || event.getEntity() == player) {
            return;
        }
        onHit(player, event.getEntity(), player.level().isThundering());
    }

    public static boolean onHit(Player attacker, LivingEntity victim, boolean thundering) {
        // Short-circuiting means strike runs only when the attacker wears the detector and it is
        // thundering.
        return wearing(attacker) && thundering && strike(victim.level(), victim);
    }

    /** 仅服务端：在受击者位置生成闪电。 */
    public static boolean strike(Level level, LivingEntity victim) {
        // On a client-side level nothing is spawned and the result is false.
        if (level instanceof ServerLevel server) {
            LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(server);
            // Entity creation can return null, and then no bolt is placed.
            if (bolt == null) {
                return false;
            }
            bolt.moveTo(victim.position());
            return server.addFreshEntity(bolt);
        }
        return false;
    }
}
