/*
 * Game tests for the weather detector, worn as a helmet-slot item and mounted on a wall as a
 * block. Several tests put a detector in a mock player's head slot and call WeatherDetectorWearer
 * directly with a weather mode or a thunder flag, so the level's real weather never decides the
 * outcome. Attribute checks compare against baselines read before equipping, not against fixed
 * numbers. The wall test builds its own support block, checks the plate's state, signal and shape,
 * then removes the support and checks two ticks later that the plate is gone.
 */
package com.sellatra.redstonecircuit;

import com.sellatra.redstonecircuit.block.WeatherDetectorBlock;
import com.sellatra.redstonecircuit.item.WeatherDetectorItem;
import com.sellatra.redstonecircuit.logic.WeatherDetectorWearer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With prefixing turned off, template "empty" names the shared empty structure rather than one
 * derived from this class's name.
 */
@GameTestHolder("redstonecircuit")
@PrefixGameTestTemplate(false)
public final class WeatherDetectorWearGameTest {

    /**
     * Builds a new stack on each call, so the head slot and the main hand never share one
     * instance.
     */
    private static ItemStack detector() {
        return new ItemStack(RCRegistry.WEATHER_DETECTOR_ITEM.get());
    }

    /**
     * Attribute values are doubles built from modifiers, so comparisons allow this tolerance
     * instead of exact equality.
     */
    private static final double EPSILON = 1.0E-4;

    /**
     * Passes when the gap is under EPSILON; the failure message carries both the expected and the
     * actual value.
     */
    private static void close(double actual, double wanted, String what, GameTestHelper helper) {
        helper.assertTrue(Math.abs(actual - wanted) < EPSILON,
                what + "：期望 " + wanted + "，实际 " + actual);
    }

    /**
     * 戴在头上：晴天 +4 攻击，雨天 +4 生命上限，雷暴两样都不给；摘下来一切还原。
     */
    @GameTest(template = "empty")
    public void theHelmetAnswersToTheSky(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // Baselines are read before the detector goes on, so every later check is relative: with a
        // base attack of 1.0, the clear-sky check expects 5.0.
        double attack = player.getAttributeValue(Attributes.ATTACK_DAMAGE);
        double health = player.getAttributeValue(Attributes.MAX_HEALTH);

        player.setItemSlot(EquipmentSlot.HEAD, detector());

        // Each call passes a mode directly, and each mode must replace whatever the previous call
        // granted.
        WeatherDetectorWearer.apply(player, WeatherDetectorBlock.Mode.CLEAR);
        close(player.getAttributeValue(Attributes.ATTACK_DAMAGE), attack + 4.0, "晴天该 +4 攻击", helper);
        close(player.getAttributeValue(Attributes.MAX_HEALTH), health, "晴天不该动生命上限", helper);

        // Going from CLEAR to RAIN must drop the attack bonus and add the health bonus in a single
        // call.
        WeatherDetectorWearer.apply(player, WeatherDetectorBlock.Mode.RAIN);
        close(player.getAttributeValue(Attributes.ATTACK_DAMAGE), attack, "雨天不该留攻击加成", helper);
        close(player.getAttributeValue(Attributes.MAX_HEALTH), health + 4.0, "雨天该 +4 生命上限", helper);
        // Also checks getMaxHealth, the cap the player's health is actually held to, not only the
        // attribute value.
        close(player.getMaxHealth(), health + 4.0, "生命上限该真的变高", helper);

        // 雷暴：上限和攻击一起不给，只剩引雷
        WeatherDetectorWearer.apply(player, WeatherDetectorBlock.Mode.THUNDER);
        // THUNDER grants neither bonus, so both values return to their baselines.
        close(player.getAttributeValue(Attributes.ATTACK_DAMAGE), attack, "雷暴只给引雷，不给攻击（三档互斥）", helper);
        close(player.getAttributeValue(Attributes.MAX_HEALTH), health, "雷暴只给引雷，不给生命上限（三档互斥）", helper);

        // 再退回雨天，把血填满到加高后的上限
        WeatherDetectorWearer.apply(player, WeatherDetectorBlock.Mode.RAIN);
        close(player.getAttributeValue(Attributes.MAX_HEALTH), health + 4.0, "先回到雨天，血才可能超上限", helper);
        // Fills health to the raised cap so the removal step can test clamping: with a baseline of
        // 20, health becomes 24 here and must fall back to 20.
        player.setHealth(player.getMaxHealth());

        // 摘下来，一切还原（包括上限——血填到了上限，摘了就不能留在上限以上）
        player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        // The slot is emptied first, so refresh must see that no detector is worn and remove every
        // bonus.
        WeatherDetectorWearer.refresh(player);
        close(player.getAttributeValue(Attributes.ATTACK_DAMAGE), attack, "摘下来该还给原样（攻击）", helper);
        close(player.getAttributeValue(Attributes.MAX_HEALTH), health, "摘下来该还给原样（生命上限）", helper);
        // Health was full, so after the cap drops it must equal the old maximum.
        close(player.getHealth(), health, "生命上限掉下来时，血不能留在上限之上", helper);

        helper.succeed();
    }

    /**
     * 板子不能右键戴上，只能手动放进头盔槽。
     */
    @GameTest(template = "empty")
    public void thePlateOnlyGoesOnByHand(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);

        ItemStack helmet = new ItemStack(RCRegistry.REDSTONE_GOGGLES.get());
        player.setItemSlot(EquipmentSlot.HEAD, helmet);
        player.setItemInHand(InteractionHand.MAIN_HAND, detector());

        // Calls use directly on the registered item. The click must not be consumed, and both the
        // goggles and the held detector must stay where they were.
        InteractionResultHolder<ItemStack> result = ((WeatherDetectorItem) RCRegistry.WEATHER_DETECTOR_ITEM.get())
                .use(level, player, InteractionHand.MAIN_HAND);

        helper.assertTrue(!result.getResult().consumesAction(), "右键不该消耗这次点击");
        helper.assertTrue(player.getItemBySlot(EquipmentSlot.HEAD).is(RCRegistry.REDSTONE_GOGGLES.get()),
                "对着空气右键绝不能把它戴上去");
        helper.assertTrue(player.getMainHandItem().is(RCRegistry.WEATHER_DETECTOR_ITEM.get()),
                "手里的东西该还在手里");

        // 头盔槽的 mayPlace 靠 canEquip 判断
        ItemStack stack = detector();
        // Checks that the head slot accepts the stack and the chest slot refuses it.
        helper.assertTrue(stack.canEquip(EquipmentSlot.HEAD, player), "头盔槽的 mayPlace 问的就是这个：它必须认领头槽");
        helper.assertTrue(!stack.canEquip(EquipmentSlot.CHEST, player), "只能戴头上，不能塞胸甲槽");

        // 手动放进头盔槽
        player.setItemSlot(EquipmentSlot.HEAD, detector());
        // A direct slot assignment is the only way to equip it, and wearing must recognise the
        // result.
        helper.assertTrue(WeatherDetectorWearer.wearing(player), "手动放进槽里之后，效果系统该认得它（戴上这条路只有这一条）");

        helper.succeed();
    }

    /**
     * 戴着它，打雷时打中目标就落雷；不打雷时不落。
     */
    @GameTest(template = "empty")
    public void theStormHitCallsLightning(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemSlot(EquipmentSlot.HEAD, detector());

        Cow cow = helper.spawn(EntityType.COW, new BlockPos(3, 1, 3));
        // The third argument is the thunder flag; with false, onHit returns false and no bolt
        // appears at the cow.
        helper.assertTrue(!WeatherDetectorWearer.onHit(player, cow, false), "不打雷的时候不该落雷");
        helper.assertEntityNotPresent(EntityType.LIGHTNING_BOLT, 3, 1, 3);

        // 打雷时打中 → 落雷
        Cow near = helper.spawn(EntityType.COW, new BlockPos(5, 1, 5));
        helper.assertTrue(WeatherDetectorWearer.onHit(player, near, true), "打雷 + 戴着头戴 = 打中就落雷");
        // Looks for a bolt within 6.0 blocks of the second cow's position.
        helper.assertEntityPresent(EntityType.LIGHTNING_BOLT, new BlockPos(5, 1, 5), 6.0);

        helper.succeed();
    }

    /**
     * 贴在墙上的那一片：放得下、晴天就亮、不是整块方块，墙拆了就跟着掉。
     */
    @GameTest(template = "empty")
    public void aWallPlateAnswersAndFallsWithItsWall(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();

        // 模板是空的，自己垫地。贴在西墙：墙在更西，面朝东。
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE.defaultBlockState());
        // A plate mounted WEST rests on its west neighbour, so the stone at (2,1,2) must be placed
        // first.
        helper.setBlock(new BlockPos(3, 1, 2), RCRegistry.WEATHER_DETECTOR.get().defaultBlockState()
                .setValue(WeatherDetectorBlock.MOUNT, Direction.WEST)
                .setValue(WeatherDetectorBlock.WEATHER, WeatherDetectorBlock.Mode.CLEAR));

        BlockPos pos = helper.absolutePos(new BlockPos(3, 1, 2));
        BlockState state = level.getBlockState(pos);

        helper.assertTrue(state.is(RCRegistry.WEATHER_DETECTOR.get()), "贴西墙的一片该放得下（西边是石头），实际 " + state);
        helper.assertTrue(state.getValue(WeatherDetectorBlock.MOUNT) == Direction.WEST, "挂载该是西");
        // Only WEATHER is set here; ACTIVE must come from the block reacting to the level's clear
        // sky.
        helper.assertTrue(state.getValue(WeatherDetectorBlock.ACTIVE), "关卡里永远是晴天，设成晴天的这一片一放下就该亮");
        helper.assertTrue(level.getSignal(pos, Direction.EAST) == 15, "亮着就该从东边答 15，实际 " + level.getSignal(pos, Direction.EAST));
        // A full-block shape would cull its neighbours' faces.
        helper.assertTrue(!Block.isShapeFullBlock(state.getShape(level, pos)), "贴片不是整块方块（不然会把邻居的面剔掉）");

        // 垫块撤了，贴片该跟着掉
        helper.startSequence()
                .thenExecute(() -> helper.setBlock(new BlockPos(2, 1, 2), Blocks.AIR.defaultBlockState()))
                .thenExecuteAfter(2, () -> helper.assertTrue(level.getBlockState(pos).isAir(), "墙没了，贴在上面的那片该跟着掉，实际 " + level.getBlockState(pos)))
                .thenSucceed();
    }
}
